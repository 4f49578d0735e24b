/*
 * Redirects static calls to the dialog functions of ComposeNavGraphBuilderKtxAsmClass to
 * InstabugNavGraphBuilderKtxAsmClass, keeping the opcode, descriptor and interface flag. Each
 * method instruction passes through methodNameMapper. A call is redirected only when the mapper
 * returns a name and the call is an INVOKESTATIC on the Compose class whose name and descriptor
 * match one of its dialogMethods. All other calls go to the next visitor unchanged.
 */
package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.core.compose.asm_transform.ComposeNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.core.compose.asm_transform.InstabugNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

internal class DialogNavGraphBuilderInvocationMethodVisitor(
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
        // The mapper runs for every method instruction, before the match check. takeIf drops its
        // result when the call is not a matching dialog call.
        val transformedMethodName = methodNameMapper(name, descriptor)
            ?.takeIf { isNavGraphBuilderDialogStaticInvocation(opcode, owner, name, descriptor) }
        if (transformedMethodName == null) {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }
        // The descriptor is not changed, so the replacement name must exist on the Instabug class
        // with the same signature.
        super.visitMethodInsn(
            opcode,
            InstabugNavGraphBuilderKtxAsmClass.name,
            transformedMethodName,
            descriptor,
            isInterface
        )
        logger?.log("Transforming NavGraphBuilder.dialog method in $callerName from $name to $transformedMethodName")
    }

    private fun isNavGraphBuilderDialogStaticInvocation(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?
    ): Boolean {
        if (opcode != Opcodes.INVOKESTATIC || owner != ComposeNavGraphBuilderKtxAsmClass.name) return false
        // Pairs are compared by equality, so a call is rewritten only when both its name and its
        // descriptor match one entry.
        val dialogMethodSignatures = ComposeNavGraphBuilderKtxAsmClass.dialogMethods.map {
            it.name to it.descriptor
        }
        return name to descriptor in dialogMethodSignatures
    }
}
