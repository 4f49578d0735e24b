package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Predicate for a GETFIELD of the state manager's mFragment field; it uses the
 * FragmentStateManagerAsmClass object directly rather than a passed-in instance.
 */
private object CreateViewThirdPrevFragmentFieldLoadPredicate : (AbstractInsnNode) -> Boolean {
    override fun invoke(it: AbstractInsnNode): Boolean {
        return FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it)
    }
}
