/*
 * Edits one ASM tree method in place around its attach step. It finds the first
 * dispatchOnFragmentPreAttached call and walks back to the this and mDispatcher loads that start
 * it, then finds the first dispatchOnFragmentAttached call. Both lookups finish before anything is
 * inserted, so a missing call leaves the method unchanged. On success the pre-attach list goes
 * before the start of the pre-attached dispatch and the post-attach list goes right after the
 * attached dispatch.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostAttachMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreAttachMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Injects pre-attach and post-attach events around mDispatcher.dispatchOnFragmentPreAttached ...
 * mDispatcher.dispatchOnFragmentAttached; the method is left untouched and false is returned when
 * either dispatcher call is missing.
 */
internal class AttachMethodTransformer : MethodNodeTransformer {
    override fun performTransformations(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming attach method")
        val insArray = methodNode.instructions.toArray()
        // Only the first match counts; a second dispatchOnFragmentPreAttached call in the method
        // is not wrapped.
        val dispatchOnFragmentPreAttachedMethodCall =
            insArray.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentPreAttached", it) }
        if (dispatchOnFragmentPreAttachedMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentPreAttached skipping attach")
            return false
        }
        // Walk back from the call to the mDispatcher field load and the preceding `this` load
        val preAttachFirstIns =
            dispatchOnFragmentPreAttachedMethodCall.findPrev(10) {
                // The field load is searched for with a limit of 10 from the call and the this
                // load with a limit of 2 from it, wider than in the activity-created step. If
                // either search yields null, the call itself becomes the insertion point, after
                // its operands are pushed.
                FragmentStateManagerAsmClass.matchesFieldLoad("mDispatcher", it)
            }?.findPrev(2, VarInsnNode(ALOAD, 0)::matches) ?: run {
                FragmentStateManagerLogger.log("couldn't find dispatch preAttach params loading instruction, injection will be done before the actual method call")
                dispatchOnFragmentPreAttachedMethodCall
            }

        val dispatchOnFragmentAttachedMethodCall =
            insArray.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentAttached", it) }
        if (dispatchOnFragmentAttachedMethodCall == null) {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentAttached skipping attach")
            return false
        }
        // Before the this load, the pre event runs ahead of the dispatcher reference and the
        // pre-attached arguments being loaded.
        methodNode.instructions.insertBefore(
            preAttachFirstIns,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreAttachMethodCallInsList(),
        )
        // The post list sits directly after dispatchOnFragmentAttached.
        methodNode.instructions.insert(
            dispatchOnFragmentAttachedMethodCall,
            FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostAttachMethodCallInsList(),
        )
        FragmentStateManagerLogger.log("Transforming attach method complete")
        return true
    }
}
