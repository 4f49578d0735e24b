/*
 * Builds ASM instruction lists that are meant to be inserted into a FragmentStateManager lifecycle
 * method. Each list pushes that manager's fragment field onto the operand stack and then calls the
 * dispatcher method registered for a named event, so the fragment becomes the call's argument.
 * Each public builder maps to one pre or post event around attach, create, createView, view
 * creation, activityCreated, view state restore, start, resume and detach. Each call builds new
 * load and field-read nodes in a fresh list.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.VarInsnNode

/**
 * ALOAD 0 pushes this, because the injected code runs inside an instance method of the manager;
 * GETFIELD then pops it and pushes mFragment. The descriptor comes from fieldMap, and the !!
 * throws NullPointerException while the list is built if mFragment has no entry there.
 */
private fun createFragmentFieldToOperandsStackInsList() = InsnList().apply {
    add(VarInsnNode(Opcodes.ALOAD, 0))
    add(FieldInsnNode(Opcodes.GETFIELD, FragmentStateManagerAsmClass.name, FragmentStateManagerAsmClass.fragmentFieldName, FragmentStateManagerAsmClass.fieldMap[FragmentStateManagerAsmClass.fragmentFieldName]!!.descriptor))
}

/**
 * The fragment left on the stack is consumed by the dispatcher call node as its argument.
 * eventName must match a key of methodCallerNode exactly; otherwise the !! throws while the list
 * is built, so a misspelt event fails at that point.
 */
private fun createFragmentEventDispatcherCallInsList(eventName: String) = createFragmentFieldToOperandsStackInsList().apply {
    add(FragmentEventDispatcherAsmClass.methodCallerNode[eventName]!!)
}

// To create the method call instruction list the fragment field will be used as the parameter for it
// This field will be loaded int the operands stack and the call from the Fragment event is inserted into the instruction list

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreAttachMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreAttach")

/**
 * The receiver is not used; it only scopes these builders to FragmentStateManagerAsmClass call
 * sites.
 */
internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostAttachMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostAttach")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreCreateMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreCreate")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostCreateMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostCreate")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreCreateViewMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreCreateView")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostCreateViewMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostCreateView")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreViewCreatedMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreViewCreated")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostViewCreatedMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostViewCreated")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreActivityCreatedMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreActivityCreated")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostActivityCreatedMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostActivityCreated")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreViewStateRestoreMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreViewStateRestore")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostViewStateRestoreMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostViewStateRestore")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreStartMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreStart")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostStartMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostStart")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreResumeMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreResume")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostResumeMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostResume")

/**
 * Detach events use the DeAttach spelling, and this must match the dispatcher's key.
 */
internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreDeAttachMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPreDeAttach")

internal fun FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostDeAttachMethodCallInsList() = createFragmentEventDispatcherCallInsList("onFragmentPostDeAttach")
