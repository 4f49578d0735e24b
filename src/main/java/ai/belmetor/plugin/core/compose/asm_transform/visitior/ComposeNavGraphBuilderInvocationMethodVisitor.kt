/*
 * Redirects static calls to the composables listed in ComposeNavGraphBuilderKtxAsmClass to the
 * replacement class, passing every other instruction through unchanged. For each method
 * instruction, the mapper proposes a new name, which is kept only when the call matches a known
 * composable by opcode, owner, name and descriptor. A matching call keeps its opcode and
 * descriptor and changes only its owner and name, then a log line records the caller class and
 * both names.
 */
package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.core.compose.asm_transform.ComposeNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.core.compose.asm_transform.InstabugNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * This visitor is used to visit the method that contains the invocation of the NavGraphBuilder.composable method.
 * It will visit the method calls and replace the NavGraphBuilder.composable method calls with
 * our own implementation of the composable method.
 * @see ai.belmetor.compose.NavGraphBuilderKtxKt
 */
@Suppress("DEPRECATION")
internal class ComposeNavGraphBuilderInvocationMethodVisitor(
    private val callerName: String?,
    private val methodNameMapper: (String?, String?) -> String?,
    private val logger: BelmetorPluginLogger?,
    api: Int,
    nextVisitor: MethodVisitor
) : MethodVisitor(api, nextVisitor) {

    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {
        // The mapper runs first. If it returns null, the match check is skipped; if it returns a
        // name, that name is dropped when the instruction is not a matching static call.
        val newName = methodNameMapper(name, descriptor)?.takeIf {
            isNavGraphBuilderComposableStaticInvocation(
                opcode,
                owner,
                name,
                descriptor
            )
        }
        if (newName != null) {
            // The descriptor is passed on unchanged, so the replacement must declare exactly the
            // same parameter list as the original or linking fails at runtime.
            super.visitMethodInsn(
                opcode,
                InstabugNavGraphBuilderKtxAsmClass.name,
                newName,
                descriptor,
                isInterface,
            )
            logger?.log(
                "Transforming NavGraphBuilder.composable method in $callerName from $name to $newName"
            )
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
    }

    private fun isNavGraphBuilderComposableStaticInvocation(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?
    ): Boolean {
        return (opcode == Opcodes.INVOKESTATIC &&
                owner == ComposeNavGraphBuilderKtxAsmClass.name &&
                ComposeNavGraphBuilderKtxAsmClass.composableMethods.map { it.name to it.descriptor }
                    .contains(name to descriptor))
    }
}
