/*
 * Rewrites the bytecode of a fragment state manager's create method so that the pre-create and
 * post-create instruction lists run around the framework's own lifecycle dispatch calls. It finds
 * the first dispatchOnFragmentPreCreated and dispatchOnFragmentCreated calls and puts the
 * pre-create list ahead of the first call's argument setup. The post-create list goes directly
 * after the second call. If either call is missing, it returns false and leaves the method
 * untouched.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostCreateMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreCreateMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

internal class CreateMethodTransformer : MethodNodeTransformer {
    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming create method")
        // This snapshot is taken before any insertion, so both searches see only the method's
        // original instructions.
        val insArray = methodNode.instructions.toArray()
        val dispatchOnFragmentPreCreatedMethodCall =
            insArray.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentPreCreated", it) }
        if (dispatchOnFragmentPreCreatedMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentPreCreated skipping create")
            return false
        }
        // Walk back from the call to the mDispatcher field load and the preceding `this` load
        val dispatchOnFragmentPreCreatedMethodParamLoad1 =
            dispatchOnFragmentPreCreatedMethodCall.findPrev(10) {
                FragmentStateManagerAsmClass.matchesFieldLoad("mDispatcher", it)
            }?.findPrev(2, VarInsnNode(ALOAD, 0)::matches)
        // Starting at the `this` load places injected code before the whole argument setup instead
        // of between the pushed arguments and the call.
        val preCreateFirstIns =
            if (dispatchOnFragmentPreCreatedMethodParamLoad1 == null) {
                FragmentStateManagerLogger.log("couldn't find dispatch preCreate params loading instruction, injection will be done before the actual method call")
                dispatchOnFragmentPreCreatedMethodCall
            } else {
                dispatchOnFragmentPreCreatedMethodParamLoad1
            }

        val dispatchOnFragmentCreatedMethodCall =
            insArray.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentCreated", it) }
        // Both calls are resolved before anything is inserted, so an early return here never
        // leaves a half-transformed method.
        if (dispatchOnFragmentCreatedMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentCreated skipping create")
            return false
        }
        methodNode.instructions.insertBefore(
            preCreateFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreCreateMethodCallInsList(),
        )
        // insert places the list after the given node, so post-create code runs once
        // dispatchOnFragmentCreated returns.
        methodNode.instructions.insert(
            dispatchOnFragmentCreatedMethodCall,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostCreateMethodCallInsList(),
        )
        FragmentStateManagerLogger.log("Transforming create method complete")
        return true
    }
}
