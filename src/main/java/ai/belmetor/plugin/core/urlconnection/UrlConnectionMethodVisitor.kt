/*
 * Rewrites call sites inside one method by replacing matching openConnection calls with a static
 * call to BelmetorAsmClass's openMonitoredConnection method. All other instructions pass through
 * unchanged. visitMethodInsn asks shouldTransform, which tests two exact opcode, owner, name and
 * descriptor patterns. The class and method names serve only the log line.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.url.URLAsmClass
import ai.belmetor.plugin.asmTransformation.url.URLConnectionHandlerAsmClass
import ai.belmetor.plugin.core.belmetor.BelmetorAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class UrlConnectionMethodVisitor(
    api: Int,
    nextVisitor: MethodVisitor,
    private val className: String?,
    private val methodName: String?,
    private val logger: BelmetorPluginLogger?,
) : MethodVisitor(api, nextVisitor) {

    override fun visitMethodInsn(opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean) {
        if (shouldTransform(opcode, owner, name, descriptor, isInterface)) {
            logger?.log("Transforming $className.$methodName replacing $owner.$name with IBGUrlConnection")
            // Only the call instruction is swapped and the operand stack is left as it was, so the
            // replacement descriptor must take and return what the replaced call did. For the
            // virtual URL call, the URL receiver becomes the static method's argument.
            super.visitMethodInsn(
                Opcodes.INVOKESTATIC,
                BelmetorAsmClass.name,
                BelmetorAsmClass.openMonitoredConnectionMethod.name,
                BelmetorAsmClass.openMonitoredConnectionMethod.descriptor,
                false,
            )
        } else {
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
        }
    }

    private fun shouldTransform(opcode: Int, owner: String?, name: String?, descriptor: String?, isInterface: Boolean): Boolean {
        return isUrl_openConnectionMethodInvocation(opcode, owner, name, descriptor, isInterface)
                || isApmUrlConnectionHandler_openConnectionMethodInvocation(opcode, owner, name, descriptor, isInterface)
    }

    private fun isUrl_openConnectionMethodInvocation(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean,
    ): Boolean {
        // The owner must equal URLAsmClass.name exactly, so calls compiled against another owner,
        // or with a different descriptor, stay unchanged.
        return opcode == Opcodes.INVOKEVIRTUAL
                && owner == URLAsmClass.name
                && name == URLAsmClass.OPEN_CONNECTION_METHOD
                && descriptor == URLAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE
                && !isInterface
    }

    private fun isApmUrlConnectionHandler_openConnectionMethodInvocation(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean,
    ): Boolean {
        // The second pattern catches static calls to the APM handler's openConnection, sending
        // that code to the same monitored entry point.
        return opcode == Opcodes.INVOKESTATIC
                && owner == URLConnectionHandlerAsmClass.name
                && name == URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD
                && descriptor == URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE
                && !isInterface
    }
}
