/*
 * Rewrites a method of the fragment state manager so that calls announcing a fragment's pre-start
 * and post-start events surround its start step. performTransformations scans the method's
 * instructions for the performStart call on the fragment and for the dispatchOnFragmentStarted
 * call on the lifecycle callbacks dispatcher. If either call is missing, it changes nothing and
 * returns false. Otherwise the pre-start instructions go ahead of the code that loads
 * performStart's receiver, and the post-start instructions go right after the dispatch call.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostStartMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreStartMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

internal class StartMethodTransformer : MethodNodeTransformer {
    override fun performTransformations(methodNode: MethodNode): Boolean {
        // mFragment.performStart()

        FragmentStateManagerLogger.log("Transforming start method")
        val instructions = methodNode.instructions.toArray()

        // Only the first matching call is used; any later performStart call in the same method is
        // left alone.
        val performStartMethodCall = instructions.firstOrNull { AndroidXFragmentAsmClass.matchesMethodCall("performStart", it) }
        if (performStartMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mFragment.performStart, skipping start")
            return false
        }

        // Looks back from the call, with a limit of 5, for the mFragment field load that puts the
        // call's receiver on the stack.
        val mFragmentLoad = performStartMethodCall.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val aLoad0 = VarInsnNode(Opcodes.ALOAD, 0)
        // The instruction just before that load must be ALOAD 0, the load of this; inserting ahead
        // of it keeps the injected calls from landing between the pushed receiver and its call.
        // This is null if either lookup fails, and the insertion then falls back to the call
        // itself.
        val performStartMethodCallFirstIns = mFragmentLoad?.findPrev(1) { aLoad0.matches(it) }
        if (performStartMethodCallFirstIns == null) {
            FragmentStateManagerLogger.log("couldn't find performStart params loading instruction, injection will be done before the actual method call")
        }

        val dispatchOnFragmentStarted = instructions.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentStarted", it) }
        // This is checked before any insertion, so a method that lacks either call is returned
        // with no changes.
        if (dispatchOnFragmentStarted == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentStarted skipping create")
            return false
        }

        // inject the fragment pre-start event
        methodNode.instructions.insertBefore(performStartMethodCallFirstIns ?: performStartMethodCall, FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreStartMethodCallInsList())
        // inject the fragment post-start event
        methodNode.instructions.insert(dispatchOnFragmentStarted, FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostStartMethodCallInsList())

        FragmentStateManagerLogger.log("Transforming start method complete")
        return true
    }

}
