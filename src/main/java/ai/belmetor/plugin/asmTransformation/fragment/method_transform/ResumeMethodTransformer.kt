/*
 * Brackets a fragment resume inside a state manager method. The pre resume list goes before the
 * fragment's performResume call and the ALOAD 0 and mFragment load that push its receiver. The
 * post resume list goes after the dispatchOnFragmentResumed call, so it runs once the lifecycle
 * callbacks have been dispatched. Both calls are located in a snapshot first, and if either is
 * missing the method returns false with its instructions untouched.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostResumeMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreResumeMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall

import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class ResumeMethodTransformer : MethodNodeTransformer {

    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming resume method")

        // Searching this snapshot keeps both lookups on the original instructions, unaffected by
        // the lists inserted later.
        val insArray = methodNode.instructions.toArray()

        // Only the first performResume call is used as the anchor for the pre list.
        val fragmentResumeMethodCall = insArray.firstOrNull {
            AndroidXFragmentAsmClass.matchesMethodCall("performResume", it)
        }

        if (fragmentResumeMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mFragment.performResume, skipping resume")
            return false
        }

        // Find the ALOAD 0 that precedes the mFragment field load before fragmentResumeMethodCall
        val fragmentFieldLoad = fragmentResumeMethodCall
            .findPrev(5) {
                // Only one pair is sought here, within a window of 5, unlike restoreViewState,
                // where two pairs may precede the call.
                FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it)
            }?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)

        // Falling back to the call itself still puts the pre list ahead of performResume, but
        // after its receiver has been pushed.
        val performResumeMethodCallFirstIns = fragmentFieldLoad ?: run {
            // if we couldn't find that we add IBGFragmentEventDispatcherOnFragmentPreResumeMethodCallInsList before this instruction
            FragmentStateManagerLogger.log("couldn't find performResume params loading instruction, injection will be done before the actual method call")
            fragmentResumeMethodCall
        }

        // The whole snapshot is searched, so this match is not required to come after
        // performResume; the first one found is used.
        val dispatchOnFragmentResumed = insArray.find {
            FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentResumed", it)
        }

        // Checked before any insertion, so a missing dispatch call leaves the method unchanged
        // even though performResume was found.
        if (dispatchOnFragmentResumed == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentResumed skipping create")
            return false
        }

        // Insert the pre resume dispatch before performResume and its parameter loading
        methodNode.instructions.insertBefore(
            performResumeMethodCallFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreResumeMethodCallInsList(),
        )

        // Insert the post resume dispatch right after dispatchOnFragmentResumed
        methodNode.instructions.insert(
            dispatchOnFragmentResumed,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostResumeMethodCallInsList(),
        )

        FragmentStateManagerLogger.log("Transforming resume method complete")
        // True signals the method was rewritten with both lists.
        return true
    }
}
