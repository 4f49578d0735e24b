/*
 * Wraps a fragment's view creation in the bytecode of an ASM MethodNode with calls to injected pre
 * and post event lists. The onCreateView pass runs first, and the viewCreated pass runs only if it
 * succeeds. Each pass finds an anchor method call and walks backwards over `aload_0; getfield
 * mFragment` pairs to the first instruction that loads the call's arguments. It inserts the pre
 * list before that instruction and the post list directly after a method call.
 */
package ai.belmetor.plugin.asmTransformation.fragment.method_transform

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.AndroidXFragmentAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentLifecycleCallbacksDispatcherAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerAsmClass
import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerLogger
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostCreateViewMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPostViewCreatedMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreCreateViewMethodCallInsList
import ai.belmetor.plugin.asmTransformation.fragment.createIBGFragmentEventDispatcherOnFragmentPreViewCreatedMethodCallInsList
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Applies two instruction-injection passes to one method node. It reports success only when both
 * anchors are found.
 */
internal class CreateViewMethodTransformer: MethodNodeTransformer {

    override fun performTransformations(methodNode: MethodNode): Boolean {
        // Because `&&` short-circuits, the viewCreated pass is skipped when onCreateView fails. If
        // onCreateView succeeds but viewCreated fails, the result is false, yet the onCreateView
        // insertions stay in the method node.
        return transformOnCreateView(methodNode) && transformOnViewCreated(methodNode)
    }

    private fun transformOnCreateView(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming onCreateView method")
        /**
         * we are inserting our methodCall before the params loading instructions of fragment.performCreateView(...),
         * found by walking back over up to two `aload_0; getfield mFragment` pairs;
         * if none are found the injection is done right before the method call
         */
        val instructions = methodNode.instructions.toArray()
        // Only the first matching performCreateView call is used as the anchor, even if the method
        // contains more than one.
        val fragmentPerformCreateViewMethodCall = instructions.firstOrNull { AndroidXFragmentAsmClass.matchesMethodCall("performCreateView", it) }
                ?: run {
                    FragmentStateManagerLogger.log("couldn't find mFragment.performCreateView skipping onCreateView")
                    // The `return` inside `run` exits transformOnCreateView itself, before
                    // anything has been inserted.
                    return false
                }

        // Each lookup starts from the node found by the previous one, so the chain stops at the
        // first null and every later value stays null.
        val prevFragmentFieldLoadOne = fragmentPerformCreateViewMethodCall.findPrev(10) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        // The ALOAD 0 is searched with a limit of 1 from the field load, so a field load is only
        // counted when it forms a pair with the `this` load.
        val prevThisVarLoadOne = prevFragmentFieldLoadOne?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)
        val prevFragmentFieldLoadTwo = prevThisVarLoadOne?.findPrev(10) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val prevThisVarLoadTwo = prevFragmentFieldLoadTwo?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)

        // The earlier pair is preferred. For example, if two pairs are found, the pre list lands
        // before both argument loads, not between them.
        val preCreateViewFirstIns = prevThisVarLoadTwo ?: prevThisVarLoadOne ?: run {
            FragmentStateManagerLogger.log("couldn't find performCreateView params loading instruction, injection will be done before the actual method call")
            fragmentPerformCreateViewMethodCall
        }
        // Inserting before the first argument load keeps the argument loads and the
        // performCreateView call together in one unbroken sequence.
        methodNode.instructions.insertBefore(
            preCreateViewFirstIns,
                FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreCreateViewMethodCallInsList()
        )
        // `insert` places the post list immediately after the call instruction, so it runs once
        // performCreateView has returned.
        methodNode.instructions.insert(
            fragmentPerformCreateViewMethodCall,
                FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostCreateViewMethodCallInsList()
        )
        FragmentStateManagerLogger.log("Transforming onCreateView method complete")
        return true
    }


    private fun transformOnViewCreated(methodNode: MethodNode): Boolean {
        FragmentStateManagerLogger.log("Transforming viewCreated method")
        // A fresh array is built because the onCreateView pass has already changed the instruction
        // list.
        val instructions = methodNode.instructions.toArray()

        // onViewCreated is looked up only when there is no performViewCreated call at all. When
        // that call exists, getPerformViewCreatedFirstIns always returns a non-null node.
        val preViewCreatedFirstIns = getPerformViewCreatedFirstIns(instructions) ?: getViewCreatedFirstIns(instructions) ?: run {
            FragmentStateManagerLogger.log("couldn't find mFragment.performViewCreated or mFragment.onViewCreatedMethod skipping viewCreated")
            return false
        }
        // The post list is anchored to the dispatcher call, not to the view-created call. A
        // missing dispatcher call aborts this pass before any insertion is made.
        val dispatchOnFragmentViewCreatedMethodCall = instructions.firstOrNull { FragmentLifecycleCallbacksDispatcherAsmClass.matchesMethodCall("dispatchOnFragmentViewCreated", it) } ?: run {
            FragmentStateManagerLogger.log("couldn't find mDispatcher.dispatchOnFragmentViewCreated skipping viewCreated")
            return false
        }

        methodNode.instructions.insertBefore(
                preViewCreatedFirstIns,
                FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPreViewCreatedMethodCallInsList()
        )
        methodNode.instructions.insert(
                dispatchOnFragmentViewCreatedMethodCall,
                FragmentStateManagerAsmClass.createIBGFragmentEventDispatcherOnFragmentPostViewCreatedMethodCallInsList()
        )
        FragmentStateManagerLogger.log("Transforming viewCreated method complete")
        return true
    }

    /**
     * Returns null only when no performViewCreated call exists. Otherwise it returns either the
     * ALOAD 0 of one preceding `mFragment` pair or the call itself.
     */
    private fun getPerformViewCreatedFirstIns(instructions: Array<AbstractInsnNode>): AbstractInsnNode? {
        val fragmentPerformViewCreatedMethodCall = instructions.firstOrNull { AndroidXFragmentAsmClass.matchesMethodCall("performViewCreated", it) } ?: return null
        // Only one pair is searched here, with a limit of 5, which is smaller than the limit of 10
        // used for performCreateView.
        val prevThisFragmentFieldLoadOne = fragmentPerformViewCreatedMethodCall.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val prevThisVarLoadOne = prevThisFragmentFieldLoadOne?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)
        return prevThisVarLoadOne ?: run {
            FragmentStateManagerLogger.log("couldn't find performViewCreated params loading instructions, injection will be done before the actual method call")
            fragmentPerformViewCreatedMethodCall
        }
    }

    /**
     * Walks back over up to three `aload_0; getfield mFragment` pairs before onViewCreated, each
     * searched with a limit of 5.
     */
    private fun getViewCreatedFirstIns(instructions: Array<AbstractInsnNode>): AbstractInsnNode? {
        val fragmentViewCreatedMethodCall = instructions.firstOrNull { AndroidXFragmentAsmClass.matchesMethodCall("onViewCreated", it) } ?: return null
        val prevThisFragmentFieldLoadOne = fragmentViewCreatedMethodCall.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val prevThisVarLoadOne = prevThisFragmentFieldLoadOne?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)
        val prevThisFragmentFieldLoadTwo = prevThisVarLoadOne?.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val prevThisVarLoadTwo = prevThisFragmentFieldLoadTwo?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)
        val prevThisFragmentFieldLoadThree = prevThisVarLoadTwo?.findPrev(5) { FragmentStateManagerAsmClass.matchesFieldLoad("mFragment", it) }
        val prevThisVarLoadThree = prevThisFragmentFieldLoadThree?.findPrev(1, VarInsnNode(ALOAD, 0)::matches)

        // The earliest pair found wins. For example, with three pairs found it returns the third
        // ALOAD 0, and with only one pair it returns prevThisVarLoadOne.
        return prevThisVarLoadThree ?: prevThisVarLoadTwo ?: prevThisVarLoadOne ?: run {
            FragmentStateManagerLogger.log("couldn't find onViewCreated params loading instruction, injection will be done before the actual method call")
            fragmentViewCreatedMethodCall
        }
    }
}
