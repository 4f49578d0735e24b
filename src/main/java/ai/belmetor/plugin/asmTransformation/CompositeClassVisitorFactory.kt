/*
 * Contract for building a class visitor that forwards to the given next visitor.
 */
package ai.belmetor.plugin.asmTransformation

import org.objectweb.asm.ClassVisitor

interface CompositeClassVisitorFactory<Type : ClassVisitor> {
    fun createClassVisitor(nextVisitor: ClassVisitor): Type
}
