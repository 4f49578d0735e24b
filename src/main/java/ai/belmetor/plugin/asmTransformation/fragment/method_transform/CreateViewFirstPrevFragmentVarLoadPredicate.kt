package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.util.matches
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * CreateViewFirst prev fragment VarInsn predicate
 *
 * Creates an Instruction predicate checking if the VarInsnNode [receiver]
 * matches the Instruction being tested
 *
 * @param receiver VarInsn Instruction
 */
private class CreateViewFirstPrevFragmentVarLoadPredicate(private val receiver: VarInsnNode) :
    (AbstractInsnNode) -> Boolean {
    /**
     * The stored receiver is the pattern; p0 is the candidate instruction being tested against it.
     */
    override fun invoke(p0: AbstractInsnNode): Boolean = receiver.matches(p0)
}
