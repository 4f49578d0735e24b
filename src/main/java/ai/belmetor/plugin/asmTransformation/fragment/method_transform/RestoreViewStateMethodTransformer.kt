/*
 * Wraps the fragment's restoreViewState call inside a state manager method with two dispatcher
 * instruction lists: one before the call and one right after it. The first matching call is found
 * in an instruction snapshot. The code then walks backwards through up to two pairs of ALOAD 0 and
 * mFragment field load to find where the call's operands start being pushed. The pre list goes
 * before the earliest pair found, or directly before the call when none match.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostViewStateRestoreMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreViewStateRestoreMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall

import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

class RestoreViewStateMethodTransformer : MethodNodeTransformer {

    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming restoreViewState method")

        // The snapshot is taken before any insertion, so the searches below see only the method's
        // original instructions.
        val insArray = methodNode.instructions.toArray()

        // Only the first matching call is wrapped; later calls in the same method are left as they
        // are.
        val fragmentRestoreViewStateMethodCall = insArray.firstOrNull {
            AndroidXFragmentAsmClass.matchesMethodCall("restoreViewState", it)
        }

        if (fragmentRestoreViewStateMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mFragment.restoreViewState skipping restoreViewState")
            return false
        }

        // Nearest pair: an mFragment field load within the window passed to findPrev, then the
        // ALOAD 0 just before it, which pushes this; null if either step fails.
        val firstPrevFragmentFieldLoad = fragmentRestoreViewStateMethodCall
            .findPrev(10) {
                FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it)
            }?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)

        // Searched only from the first pair's ALOAD, so a second pair is looked for only when the
        // first exists, and within a shorter window.
        val secondPrevFragmentFieldLoad = firstPrevFragmentFieldLoad?.findPrev(3) {
            FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it)
        }?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)

        // The earlier pair wins, so the pre list comes before all operand loading: with both pairs
        // found, it lands before the second pair's ALOAD.
        val restoreViewStateFirstIns = secondPrevFragmentFieldLoad
            ?: firstPrevFragmentFieldLoad
            ?: run {
                FragmentStateManagerLogger.log("couldn't find restoreViewState params loading instruction, injection will be done before the actual method call")
                // if we couldn't find that we add OnFragmentPreViewStateRestoreMethodCallInsList before this instruction
                fragmentRestoreViewStateMethodCall
            }

        // Insert the pre view state restore dispatch before the call and its parameter loading
        methodNode.instructions.insertBefore(
            restoreViewStateFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreViewStateRestoreMethodCallInsList(),
        )

        // Insert the post view state restore dispatch right after the call
        methodNode.instructions.insert(
            fragmentRestoreViewStateMethodCall,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostViewStateRestoreMethodCallInsList(),
        )

        FragmentStateManagerLogger.log("Transforming restoreViewState method complete")
        // True tells the caller the method was changed; every false return happens before any
        // insertion.
        return true
    }
}
