/*
 * Rewrites call instructions as they stream through the chain. The map is checked first, and a hit
 * counts only if the call is also an INVOKEVIRTUAL owned by WebViewAsmClass. A rewritten call is
 * emitted as one INVOKESTATIC and logged with the calling class. Every other instruction is
 * forwarded with its original opcode, owner, name and descriptor.
 */
package ai.belmetor.plugin.asmTransformation.webviews.visitor

import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.BelmetorWebViewKtxAsmClass
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Replaces virtual calls on WebViewAsmClass whose name and descriptor appear in the map with
 * static calls into BelmetorWebViewKtxAsmClass.
 */
internal class WebViewMethodVisitor(
    private val callerName: String?,
    private val methodNameMap: Map<String, AsmMethod>,
    private val logger: BelmetorPluginLogger?,
    api: Int,
    nextVisitor: MethodVisitor,
) : MethodVisitor(api, nextVisitor) {

    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean,
    ) {
        // The key joins name and descriptor with a dash. For example, a call named load with
        // descriptor (I)V looks up "load-(I)V". A null name or descriptor becomes the text null in
        // the key.
        val method = methodNameMap["$name-$descriptor"]
        val methodMappedToBelmetor =
            if (method != null && isWebViewVirtualInvocation(opcode, owner)) method
            else null

        if (methodMappedToBelmetor != null) {
            // The receiver stays on the operand stack and becomes the first argument of the static
            // call, so the mapped descriptor has to take it as a leading parameter. isInterface is
            // copied from the original call.
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                BelmetorWebViewKtxAsmClass.name,
                methodMappedToBelmetor.name,
                methodMappedToBelmetor.descriptor,
                isInterface
            )
            logger?.log(
                "Wrapping $callerName.$name$descriptor inside ${methodMappedToBelmetor.name}"
            )
        } else {
            super.visitMethodInsn(
                opcode,
                owner,
                name,
                descriptor,
                isInterface
            )
        }
    }

    /**
     * Opcode and owner must both match. INVOKESPECIAL calls and calls whose owner is another class
     * name, such as a subclass, are left as they are.
     */
    private fun isWebViewVirtualInvocation(opcode: Int, owner: String?) =
        opcode == Opcodes.INVOKEVIRTUAL && owner == WebViewAsmClass.name
}
