package ai.belmetor.plugin.asmTransformation

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.tree.ClassNode

/**
 * Keeps a copy of the visited class and forwards the transformed class to [classVisitor] only
 * when [performTransformations] returns true; otherwise the original, unmodified class is
 * forwarded instead.
 */
internal abstract class ReversibleCompositeClassNode(
    api: Int,
    private val classVisitor: ClassVisitor
) : ClassNode(api) {

    override fun visitEnd() {
        super.visitEnd()
        // The snapshot must be taken before performTransformations runs, because the
        // transformations change this node in place.
        val originalClassNode = ClassNode().also { accept(it) }
        // Only one of the two nodes is forwarded, so the next visitor receives the class exactly
        // once.
        if (performTransformations()) accept(classVisitor)
        else originalClassNode.accept(classVisitor)
    }

    protected abstract fun performTransformations(): Boolean
}
