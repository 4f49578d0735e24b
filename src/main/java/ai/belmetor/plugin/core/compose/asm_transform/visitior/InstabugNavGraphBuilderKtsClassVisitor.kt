/*
 * Edits one method of the Instabug NavGraphBuilder class, the method whose key matches
 * composableMethod_2_7. Its call to the Compose default composable function is made to target
 * composableMethodName with the composableMethod_2_7 descriptor. transform looks for four
 * instructions by pattern: the first ACONST_NULL, which must follow ALOAD of local 7; the last
 * call matching defaultComposableMethod_2_8; the ACONST_NULL just before that call; and the BIPUSH
 * or SIPUSH just before that null. If any lookup fails, it logs the method and returns false
 * without changing anything. Otherwise it removes the three pushes and rewrites the call.
 */
package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.asmTransformation.ReversibleCompositeClassNode
import ai.belmetor.plugin.asmTransformation.util.asString
import ai.belmetor.plugin.asmTransformation.util.findPrev
import ai.belmetor.plugin.asmTransformation.util.getKey
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import ai.belmetor.plugin.asmTransformation.util.prevExecutableInsn
import ai.belmetor.plugin.core.compose.asm_transform.ComposeNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.core.compose.asm_transform.InstabugNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

internal class InstabugNavGraphBuilderKtsClassVisitor(
    api: Int,
    classVisitor: ClassVisitor,
    private val logger: BelmetorPluginLogger?
) : ReversibleCompositeClassNode(api, classVisitor) {

    override fun performTransformations(): Boolean {
        // Returns false for any class other than the target, and when no method key matches.
        return methods.takeIf { name == targetClassName }
            ?.firstOrNull { it.getKey() == InstabugNavGraphBuilderKtxAsmClass.composableMethod_2_7.getKey() }
            ?.let { transform(it) }
            ?: false
    }

    private fun transform(methodNode: MethodNode): Boolean {
        val methodInsArray = methodNode.instructions.toArray()


        // Every lookup finishes before any removal, so a failed match never leaves a half-edited
        // body.
        val loadingNullForSizeTransformInsn = getLoadingNullInsnForSizeTransformParam(methodInsArray)
            ?: run {
                logErrorWith(methodNode, "Couldn't find loadingNullForSizeTransformInsn")
                return false
            }


        val composableMethodInvocationIns = getComposableMethodStaticInvocationInsn(methodInsArray)
            ?: run {
                logErrorWith(methodNode, "Couldn't find composableMethodInvocationIns")
                return false
            }


        val loadingNullForDefaultImplObjectIns = getPreviousLoadingNullInsn(composableMethodInvocationIns)
            ?: run {
                logErrorWith(methodNode, "Couldn't find loadingNullForDefaultImplObjectIns")
                return false
            }


        val loadingConstantForDefaultImplIntInsn =
            getPreviousIntPushInsn(loadingNullForDefaultImplObjectIns)
                ?: run {
                    logErrorWith(methodNode, "Couldn't find loadingConstantForDefaultImplIntInsn")
                    return false
                }


        // Each removed instruction pushes one value. The new descriptor must therefore take three
        // fewer stack values than the old call, or the operand stack would be unbalanced.
        val instructions = methodNode.instructions
        instructions.remove(loadingNullForSizeTransformInsn)
        instructions.remove(loadingConstantForDefaultImplIntInsn)
        instructions.remove(loadingNullForDefaultImplObjectIns)
        composableMethodInvocationIns.name = ComposeNavGraphBuilderKtxAsmClass.composableMethodName
        composableMethodInvocationIns.desc = ComposeNavGraphBuilderKtxAsmClass.composableMethod_2_7.descriptor

        log("Transformation success")

        return true
    }

    private fun getLoadingNullInsnForSizeTransformParam(insns: Array<AbstractInsnNode>): AbstractInsnNode? {
        // Only the first ACONST_NULL in the method is tried. If it does not follow ALOAD 7, the
        // result is null and later nulls are never checked.
        val loadingNullInsn = insns.firstOrNull { it.opcode == Opcodes.ACONST_NULL }
            ?: return null
        return loadingNullInsn.takeIf {
            val beforeNullInsn = it.prevExecutableInsn()
            beforeNullInsn is VarInsnNode &&
                beforeNullInsn.opcode == Opcodes.ALOAD &&
                beforeNullInsn.`var` == 7
        }
    }

    private fun getComposableMethodStaticInvocationInsn(insns: Array<AbstractInsnNode>): MethodInsnNode? {
        // Searches backward from the last instruction, so the last matching call in the method is
        // the one chosen.
        return insns.last().findPrev {
            ComposeNavGraphBuilderKtxAsmClass.matchesMethodCall(
                ComposeNavGraphBuilderKtxAsmClass.defaultComposableMethod_2_8,
                it
            )
        } as? MethodInsnNode
    }

    private fun getPreviousLoadingNullInsn(insn: MethodInsnNode): AbstractInsnNode? {
        val beforeMethodIns = insn.prevExecutableInsn()
        // Only the single instruction returned by prevExecutableInsn is checked; there is no
        // further search.
        return beforeMethodIns?.takeIf { it.opcode == Opcodes.ACONST_NULL }
    }

    private fun getPreviousIntPushInsn(insn: AbstractInsnNode): AbstractInsnNode? {
        val beforeNullInsCallIns = insn.prevExecutableInsn()
        return beforeNullInsCallIns?.takeIf {
            // An int pushed by ICONST_n or LDC does not match, and the transform fails.
            it.opcode == Opcodes.SIPUSH || it.opcode == Opcodes.BIPUSH
        }
    }

    private fun log(message: String) = logger?.log("$logTag$message")

    /**
     * The failure message also holds the whole method rendered by asString.
     */
    private fun logErrorWith(methodNode: MethodNode, message: String) =
        log("Transformation failed: $message\n${methodNode.asString()}")

    companion object {
        private val targetClassName = InstabugNavGraphBuilderKtxAsmClass.name
        private const val logTag = "InstabugNavGraphBuilderTransformer: "
    }
}
