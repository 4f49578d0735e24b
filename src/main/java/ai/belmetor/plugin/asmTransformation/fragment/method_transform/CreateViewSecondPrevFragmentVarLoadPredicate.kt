package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.util.matches
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode

private class CreateViewSecondPrevFragmentVarLoadPredicate(private val receiver: VarInsnNode) :
    (AbstractInsnNode) -> Boolean {
    /**
     * Delegates to matches with the receiver as the pattern instruction.
     */
    override fun invoke(p0: AbstractInsnNode): Boolean = receiver.matches(p0)
}
