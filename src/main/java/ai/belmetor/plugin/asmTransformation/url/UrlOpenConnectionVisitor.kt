/*
 * Rewrites every call to java.net.URL's no-argument openConnection into a static call to the
 * URLConnectionHandler class's openConnection, which receives the URL. Unlike the legacy visitor,
 * it consults no ignore list, so every method of every visited class is wrapped. visit records the
 * class name only to label the log line, and it runs before visitMethod.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.commons.AdviceAdapter

class UrlOpenConnectionVisitor(private val asmVersion: Int, classVisitor: ClassVisitor) :
    ClassVisitor(
        asmVersion,
        classVisitor,
    ) {
    /**
     * Set in visit and read only when logging a rewritten call.
     */
    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<String?>?,
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<String?>?,
    ): MethodVisitor {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Wraps every method; calls that do not match go to the next visitor unchanged.
        return OpenConnectionMethodVisitor(asmVersion, methodVisitor, access, name, descriptor)
    }

    private inner class OpenConnectionMethodVisitor(
        api: Int,
        methodVisitor: MethodVisitor,
        access: Int,
        name: String,
        descriptor: String,
    ) : AdviceAdapter(api, methodVisitor, access, name, descriptor) {
        override fun visitMethodInsn(
            opcode: Int,
            owner: String,
            name: String,
            desc: String,
            itf: Boolean,
        ) {
            // Owner, name and descriptor must all match, so openConnection overloads with
            // arguments are left as they are.
            if (owner == URLAsmClass.name && name == URLAsmClass.OPEN_CONNECTION_METHOD && desc == URLAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE) {
                // The URL receiver on the stack is consumed as the static method's argument, and
                // one URLConnection is left just as the original call left it, so the following
                // instructions need no change.
                super.visitMethodInsn(
                    INVOKESTATIC,
                    URLConnectionHandlerAsmClass.name,
                    URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD,
                    URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE,
                    false
                )
                // Logs once for each rewritten call, so a class with two matching calls is logged
                // twice.
                BelmetorPluginLogger.instance?.log("HttpUrlConnection: Transformed class $className")
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            }
        }
    }
}
