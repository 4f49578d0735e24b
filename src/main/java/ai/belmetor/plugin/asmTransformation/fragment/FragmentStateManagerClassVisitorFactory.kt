/*
 * Creates one FragmentStateManagerClassVisitor per call, wrapping the given next visitor and using
 * the ASM API version fixed at construction.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import org.objectweb.asm.ClassVisitor

internal class FragmentStateManagerClassVisitorFactory(
    private val asmVersion: Int
) :
    CompositeClassVisitorFactory<FragmentStateManagerClassVisitor> {
    override fun createClassVisitor(nextVisitor: ClassVisitor): FragmentStateManagerClassVisitor {
        return FragmentStateManagerClassVisitor(asmVersion, nextVisitor)
    }
}
