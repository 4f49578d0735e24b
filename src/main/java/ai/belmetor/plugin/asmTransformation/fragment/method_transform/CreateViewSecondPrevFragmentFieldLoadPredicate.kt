package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Same check as the first predicate: a load of mFragment on the given state manager class.
 */
private class CreateViewSecondPrevFragmentFieldLoadPredicate(
    private val stateManagerClass: FragmentStateManagerAsmClass,
) : (AbstractInsnNode) -> Boolean {
    override fun invoke(it: AbstractInsnNode): Boolean {
        return stateManagerClass.matchesFieldLoad("mFragment", it)
    }
}
