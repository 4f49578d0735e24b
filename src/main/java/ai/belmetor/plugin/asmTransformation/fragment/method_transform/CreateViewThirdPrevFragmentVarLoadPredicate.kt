package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.util.matches
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode

private class CreateViewThirdPrevFragmentVarLoadPredicate(private val receiver: VarInsnNode) :
    (AbstractInsnNode) -> Boolean {
    /**
     * True only when the tested instruction matches the stored VarInsnNode receiver.
     */
    override fun invoke(p0: AbstractInsnNode): Boolean = receiver.matches(p0)
}
