/*
 * Buffers a whole class as a tree and lets subclasses rewrite it once every member is read. It
 * then replays the result to the wrapped next visitor.
 */
package ai.belmetor.plugin.asmTransformation

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.tree.ClassNode

abstract class CompositeClassNode(
    api: Int,
    private val classVisitor: ClassVisitor,
) : ClassNode(api) {
    override fun visitEnd() {
        super.visitEnd()

        performTransformations()

        // Emit class
        this.accept(classVisitor)
    }

    protected abstract fun performTransformations()
}
