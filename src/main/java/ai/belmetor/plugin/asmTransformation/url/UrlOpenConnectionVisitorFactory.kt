/*
 * Builds a UrlOpenConnectionVisitor for each class, so it can be chained in front of the next
 * visitor with the configured ASM version.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import org.objectweb.asm.ClassVisitor

internal class UrlOpenConnectionVisitorFactory(private val asmVersion: Int) :
    CompositeClassVisitorFactory<UrlOpenConnectionVisitor> {
    override fun createClassVisitor(nextVisitor: ClassVisitor): UrlOpenConnectionVisitor {
        return UrlOpenConnectionVisitor(asmVersion, nextVisitor)
    }
}
