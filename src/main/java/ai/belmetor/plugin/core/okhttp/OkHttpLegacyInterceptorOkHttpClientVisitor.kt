/*
 * Rewrites OkHttpClient so that its constructor first passes its first argument to the library's
 * legacy interceptor hook. performTransformations selects the target class and constructor, and
 * the private helper prepends the call.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.asmTransformation.CompositeClassNode
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpClientAsmClass
import ai.belmetor.plugin.asmTransformation.util.createStaticMethodInvocation
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

internal class OkHttpLegacyInterceptorOkHttpClientVisitor(
    asmVersion: Int,
    classVisitor: ClassVisitor
) : CompositeClassNode(asmVersion, classVisitor) {

    override fun performTransformations() {
        // Every class given to this visitor reaches this check, and any class other than
        // OkHttpClient passes through unchanged.
        if (OkHttpClientAsmClass.name != name) {
            return
        }

        BelmetorPluginLogger.instance?.log("Transforming ${OkHttpClientAsmClass.name}: LegacyOkHttpInterceptor")


        // Only the first constructor that matches both name and descriptor is changed. If none
        // matches, the class is left as is, although the log line has already been written.
        methods.firstOrNull {
            OkHttpClientAsmClass.constructorMethodName == it.name && OkHttpClientAsmClass.CONSTRUCTOR_DESC == it.desc
        }?.let {
            addInstabugLegacyInterceptor(it)
        }


    }

    private fun addInstabugLegacyInterceptor(methodNode: MethodNode) {
        val instructionsList = InsnList().apply {
            // In a constructor, slot 0 holds this, so slot 1 is the first argument. It is pushed
            // as the Builder that the hook's descriptor expects.
            add(VarInsnNode(ALOAD, 1))
            add(CoreOkHttpTransformAsmClass.createStaticMethodInvocation(
                CoreOkHttpTransformAsmClass.addBelmetorLegacyInterceptorMethod
            ))
        }
        // Inserting before the first instruction makes the hook run ahead of all of the original
        // constructor code, including the superclass constructor call.
        methodNode.instructions.insertBefore(methodNode.instructions.first, instructionsList)
    }



}
