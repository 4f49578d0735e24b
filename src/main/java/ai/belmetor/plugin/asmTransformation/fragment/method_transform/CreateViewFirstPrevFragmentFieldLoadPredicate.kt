package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Predicate for a GETFIELD of mFragment on the given state manager class, used to find where the
 * fragment is loaded before a call.
 */
private class CreateViewFirstPrevFragmentFieldLoadPredicate(
    private val stateManagerClass: FragmentStateManagerAsmClass,
) : (AbstractInsnNode) -> Boolean {
    /**
     * Only the field name mFragment is checked here; the owner comes from stateManagerClass.
     */
    override fun invoke(it: AbstractInsnNode): Boolean {
        return stateManagerClass.matchesFieldLoad("mFragment", it)
    }
}
