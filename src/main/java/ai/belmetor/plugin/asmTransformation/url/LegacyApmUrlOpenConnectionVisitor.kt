/*
 * Rewrites bytecode so that calls to java.net.URL's no-argument openConnection become static calls
 * to the URLConnectionHandler class's openConnection, which takes the URL as its argument. ASM
 * calls visit before visitMethod, so visit decides once per class, from
 * Constants.transformationIgnores, whether its methods get wrapped. Classes that are not wrapped
 * pass through unchanged. In wrapped methods, OpenConnectionMethodVisitor swaps only the matching
 * call and forwards every other instruction.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.Constants
import ai.belmetor.plugin.asmTransformation.util.asmClassNameToClassName
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.commons.AdviceAdapter

internal class LegacyApmUrlOpenConnectionVisitor(private val asmVersion: Int, classVisitor: ClassVisitor) :
    ClassVisitor(asmVersion, classVisitor) {
    /**
     * Internal name of the visited class, used only in the log message.
     */
    private var className: String? = null
    /**
     * Reset by each visit call and read by visitMethod; it stays true unless an ignore entry
     * matches.
     */
    private var shouldTransform = true
    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<String?>?,
    ) {
        className = name
        val kotlinClassName = name?.asmClassNameToClassName()
        // A null name gives true, so that class is transformed; otherwise any ignore entry that
        // matches the converted name turns transformation off.
        shouldTransform = kotlinClassName?.let {
            Constants.transformationIgnores.none { it.matches(kotlinClassName) }
        } ?: true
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
        return if (shouldTransform) {
            OpenConnectionMethodVisitor(asmVersion, methodVisitor, access, name, descriptor)
        } else {
            methodVisitor
        }
    }

    inner class OpenConnectionMethodVisitor(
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
            // The descriptor must match exactly, so other overloads such as openConnection taking
            // a Proxy are not rewritten.
            if (owner == URLAsmClass.name && name == URLAsmClass.OPEN_CONNECTION_METHOD && desc == URLAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE) {
                // The URL receiver already on the stack becomes the static method's single
                // argument, and both calls leave one URLConnection, so the stack stays balanced.
                // The original opcode and itf flag are replaced.
                super.visitMethodInsn(
                    INVOKESTATIC,
                    URLConnectionHandlerAsmClass.name,
                    URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD,
                    URLConnectionHandlerAsmClass.OPEN_CONNECTION_METHOD_SIGNATURE,
                    false
                )
                BelmetorPluginLogger.instance?.log("LegacyApmUrlOpenConnection: Transformed class $className")
            } else {
                super.visitMethodInsn(opcode, owner, name, desc, itf)
            }
        }
    }
}
