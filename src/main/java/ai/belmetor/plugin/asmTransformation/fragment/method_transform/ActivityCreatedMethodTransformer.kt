/*
 * Edits one ASM tree method in place around its activity-created step. It finds the first
 * performActivityCreated call on the AndroidX Fragment type and walks back from it to the this and
 * mFragment loads that start that call. It then finds the first dispatchOnFragmentActivityCreated
 * call. Only after both lookups succeed does it insert the pre-event instruction list before the
 * start and the post-event list after the dispatcher call, so a miss leaves every instruction as
 * it was.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostActivityCreatedMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreActivityCreatedMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Injects pre and post activity-created events around mFragment.performActivityCreated(...) ...
 * mDispatcher.dispatchOnFragmentActivityCreated; the method is left untouched and false is
 * returned when either anchor call is missing.
 */
internal class ActivityCreatedMethodTransformer : MethodNodeTransformer {
    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming activityCreated method")
        // The array is a snapshot taken before any insertion, so both searches see only the
        // method's own instructions.
        val insArray = methodNode.instructions.toArray()

        // Only the first matching call is used, so a later performActivityCreated call in the same
        // method gets no events.
        val performActivityCreatedMethodCall =
            insArray.firstOrNull { AndroidXFragmentAsmClass.matchesMethodCall("performActivityCreated", it) }
        if (performActivityCreatedMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mFragment.performActivityCreated, skipping activityCreated")
            return false
        }

        // Inject before `this.mFragment` is loaded for the call, falling back to the call itself
        val performActivityCreatedMethodCallFirstIns =
            performActivityCreatedMethodCall.findPrev(5) {
                // The field load is searched for with a limit of 5 from the call, and the this
                // load with a limit of 1 from the field load. If either search yields null, the
                // elvis falls back to the call itself, and the pre event then runs with the call's
                // operands already pushed.
                FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it)
            }?.findPrev(1, VarInsnNode(ALOAD, 0)::matches) ?: run {
                FragmentStateManagerLogger.log("couldn't find performActivityCreated params loading instruction, injection will be done before the actual method call")
                performActivityCreatedMethodCall
            }

        val dispatchOnFragmentActivityCreated = insArray.firstOrNull {
            FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentActivityCreated", it)
        }
        if (dispatchOnFragmentActivityCreated == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentActivityCreated skipping activityCreated")
            return false
        }

        // Inserting before the this load makes the pre event run before any operand of
        // performActivityCreated is on the stack.
        methodNode.instructions.insertBefore(
            performActivityCreatedMethodCallFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreActivityCreatedMethodCallInsList(),
        )
        // insert places the post list directly after the dispatcher call, so it runs once that
        // call returns.
        methodNode.instructions.insert(
            dispatchOnFragmentActivityCreated,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostActivityCreatedMethodCallInsList(),
        )
        FragmentStateManagerLogger.log("Transforming activityCreated method complete")
        return true
    }
}
