/*
 * Rewrites a fragment state manager's detach method so that a pre-detach event call runs before
 * the fragment's performDetach call and a post-detach event call runs right after
 * dispatchOnFragmentDetached. It finds both anchor instructions first, returns false if either is
 * missing, and only then inserts both generated instruction lists.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostDeAttachMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreDeAttachMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class DetachMethodTransformer : MethodNodeTransformer {

    /**
     * Returns true only when both lists were inserted; false means the instructions were left as
     * they were.
     */
    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming detach method")
        // The array is a snapshot taken before any insertion, so both searches see only the
        // method's own instructions.
        val insArray = methodNode.instructions.toArray()

        // Only the first matching performDetach call is used; any later ones are ignored.
        val performDetachMethodCall = insArray.firstOrNull {
            AndroidXFragmentAsmClass.matchesMethodCall("performDetach", it)
        }
        if (performDetachMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mFragment.performDetach, skipping detach")
            return false
        }

        // Inject before `this.mFragment` is loaded for the call, falling back to the call itself
        val performDetachMethodCallFirstIns =
            performDetachMethodCall.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
                ?.let {
                    // If the field load or the ALOAD 0 before it is not found, let yields null and
                    // the elvis fallback picks the call instruction instead.
                    it.findPrev(1, VarInsnNode(ALOAD, 0)::matches)
                } ?: run {
                FragmentStateManagerLogger.log(
                    "couldn't find performDetach params loading instruction, injection " +
                        "will be done before the actual method call"
                )
                performDetachMethodCall
            }

        val dispatchOnFragmentDetach = insArray.firstOrNull {
            FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentDetached", it)
        }
        // This check runs before any insert, so a missing dispatcher call leaves the method
        // untouched even when performDetach was found.
        if (dispatchOnFragmentDetach == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentDetached skipping create")
            return false
        }

        methodNode.instructions.insertBefore(
            performDetachMethodCallFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreDeAttachMethodCallInsList()
        )
        // insert places the list directly after the dispatch call, so the post event follows the
        // dispatcher's callbacks.
        methodNode.instructions.insert(
            dispatchOnFragmentDetach,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostDeAttachMethodCallInsList()
        )
        FragmentStateManagerLogger.log("Transforming detach method complete")
        return true
    }
}
