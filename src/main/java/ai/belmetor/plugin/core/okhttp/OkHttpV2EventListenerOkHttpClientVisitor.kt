/*
 * Rewrites OkHttpClient's constructor so that the EventListener.Factory it reads from the Builder
 * passes through the library's wrapping method, and the constructor then continues with the
 * wrapped factory. The rewrite skips classes other than OkHttpClient, and skips OkHttpClient
 * classes that lack a public no-argument method returning an EventListener or its Factory.
 * performTransformations gates the class, and wrapEventListenerFactory finds the read and inserts
 * the call after it. match_getEventListenerFactory decides which instructions count as that read.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.asmTransformation.CompositeClassNode
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpClientAsmClass
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpEventListenerAsmClass
import ai.belmetor.plugin.asmTransformation.util.findNext
import ai.belmetor.plugin.asmTransformation.util.createStaticMethodInvocation
import ai.belmetor.plugin.asmTransformation.util.kotlinGetterAsmMethod
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.MethodNode

internal class OkHttpV2EventListenerOkHttpClientVisitor(
    asmVersion: Int,
    classVisitor: ClassVisitor
) : CompositeClassNode(asmVersion, classVisitor) {


    override fun performTransformations() {
        if (OkHttpClientAsmClass.name != name) {
            return
        }
        // A class without such a public method is left unchanged and nothing is logged. As an
        // example, access ACC_PUBLIC|ACC_FINAL is 0x11, and 0x11 and 0x1 gives 0x1, so that method
        // counts as public.
        if (!hasPublicAccessMethodForEventListener()) {
            return
        }

        BelmetorPluginLogger.instance?.log("Transforming ${OkHttpClientAsmClass.name}")

        // Only the first constructor that matches both name and descriptor is rewritten.
        methods.firstOrNull {
            OkHttpClientAsmClass.constructorMethodName == it.name && OkHttpClientAsmClass.CONSTRUCTOR_DESC == it.desc
        }?.let {
            wrapEventListenerFactory(it)
        }
    }

    /**
     * check for
     * eventListener method
     * eventListenerFactory method
     */
    private fun hasPublicAccessMethodForEventListener(): Boolean =
        methods.any {
            (it.desc == "()" + OkHttpEventListenerAsmClass.classDescriptor
                    || it.desc == "()" + OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor)
                    && it.access and ACC_PUBLIC == ACC_PUBLIC
        }

    private fun wrapEventListenerFactory(methodNode: MethodNode) {
        val builderConstructorFirstInstruction = methodNode.instructions.first
        // The search starts at the constructor's first instruction and yields a single node, so at
        // most one read of the factory is wrapped. With no match, the constructor stays unchanged
        // and nothing is logged.
        val match =
            builderConstructorFirstInstruction.findNext {
                match_getEventListenerFactory(OkHttpClientAsmClass.BuilderAsmClass, it)
            }
        if (match != null) {
            // pass the loaded event listener factory through Transform.wrapInBelmetorV2ListenerFactory
            val wrapFactoryMethodNode = CoreOkHttpTransformAsmClass.createStaticMethodInvocation(
                CoreOkHttpTransformAsmClass.wrapInBelmetorV2ListenerFactoryMethod
            )
            // Inserting directly after the read puts the call where the factory is on top of the
            // stack. The call consumes it and pushes a factory back, so the code that follows sees
            // the same stack shape.
            methodNode.instructions.insert(match, wrapFactoryMethodNode)
            BelmetorPluginLogger.instance?.log("Added BelmetorOkHttpEventListener")
        }
    }

    /**
     * Matches any of three ways the factory may be read: the Kotlin getter, a direct field read,
     * or the okHttp4EventListenerFactoryGetterMethod call.
     */
    private fun match_getEventListenerFactory(
        builder: OkHttpClientAsmClass.BuilderAsmClass,
        insNode: AbstractInsnNode
    ): Boolean {
        // The three checks short-circuit in order, so any one matching form is enough.
        return builder.matchesMethodCall(
            builder.eventListenerFactoryField.kotlinGetterAsmMethod(),
            insNode
        ) || builder.matchesFieldLoad(
            builder.eventListenerFactoryFieldName,
            insNode
        ) || builder.matchesMethodCall(
            builder.okHttp4EventListenerFactoryGetterMethod,
            insNode
        )
    }


}
