package ai.belmetor.plugin.asmTransformation.okhttp.apm

import ai.belmetor.plugin.asmTransformation.CompositeClassNode
import ai.belmetor.plugin.asmTransformation.okhttp.InstabugApmOkHttpBuilderUtilAsmClass
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpClientAsmClass
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpEventListenerAsmClass
import ai.belmetor.plugin.asmTransformation.util.createStaticMethodInvocation
import ai.belmetor.plugin.asmTransformation.util.findNext
import ai.belmetor.plugin.asmTransformation.util.kotlinGetterAsmMethod
import ai.belmetor.plugin.asmTransformation.util.matchesFieldLoad
import ai.belmetor.plugin.asmTransformation.util.matchesMethodCall
import ai.belmetor.plugin.logging.BelmetorPluginLogger

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.InsnList
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Corresponds to the following class:
 *
 * public class OkHttpClient implements Cloneable, Call.Factory, WebSocket.Factory {
 *
 *      [...]
 *      public EventListener.Factory getEventListenerFactory() {
 *          // or [return eventListenerFactory]
 *  	    return eventListenerFactory;
 *      }
 *      [...}
 * }
 *
 * The instumentation have two steps:
 *   1. Add the Belmetor interceptor
 *       use [addBelmetorApmInterceptor] extension-function from ai.belmetor.library.util.OkHttpBuilderKtxKt
 *   2. If there is a valid public getter to [eventListenerFactory], wrap with Belmetor base factory
 *       use [wrapInInstabugListenerFactory] extension-function from ai.belmetor.library.util.EventListenerKtxKt
 */
class LegacyApmOkHttpVisitor(
    asmVersion: Int,
    classVisitor: ClassVisitor
) : CompositeClassNode(
    api = asmVersion,
    classVisitor = classVisitor
) {

    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // Recorded here because performTransformations runs after visiting and needs the class
        // name to filter.
        className = name
        super.visit(
            version,
            access,
            name,
            signature,
            superName,
            interfaces
        )
    }

    override fun performTransformations() {
        // 'className' is set in 'visit' before the methods are visited.
        if (className != OkHttpClientAsmClass.name) return

        BelmetorPluginLogger.instance?.log(
            "Transforming ${OkHttpClientAsmClass.name}"
        )

        // Computed before changing any method, so the check sees only the class's own methods.
        val shouldWrapEventListener = hasPublicAccessMethodForEventListener()

        // Look for the constructor taking a Builder
        val methodNode = methods.firstOrNull {
            // Other constructors are left alone; if no Builder constructor exists, nothing is
            // changed, including the interceptor.
            it.name == OkHttpClientAsmClass.constructorMethodName &&
                    it.desc == OkHttpClientAsmClass.CONSTRUCTOR_DESC
        } ?: return

        addInstabugInterceptor(methodNode)
        // Without a public getter for the listener or factory, the wrapping step is skipped while
        // the interceptor is still added.
        if (shouldWrapEventListener) {
            wrapEventListenerFactory(methodNode)
        }
    }

    private fun addInstabugInterceptor(methodNode: MethodNode) {
        // Corresponds to:
        // builder.addBelmetorApmInterceptor()
        //
        // Corresponds to the following bytes:
        // aload 1 // load first param of constructor
        // invokestatic ai/belmetor/library/util/OkHttpBuilderKtxKt.addBelmetorApmInterceptor(Lokhttp3/OkHttpClient$Builder;)V
        val instructionsList = InsnList()
        // Slot 1 is the Builder parameter, since slot 0 is this in an instance constructor.
        instructionsList.add(VarInsnNode(Opcodes.ALOAD, 1))
        instructionsList.add(
            InstabugApmOkHttpBuilderUtilAsmClass.createStaticMethodInvocation(
                InstabugApmOkHttpBuilderUtilAsmClass.addInterceptorMethod
            )
        )

        // Add before first instruction to avoid issue with L-nodes
        methodNode.instructions.insertBefore(methodNode.instructions.first, instructionsList)
    }

    /**
     * Checks if there is any public method whose return type is [okhttp3.EventListener.Factory] or [okhttp3.EventListener].
     */
    private fun hasPublicAccessMethodForEventListener(): Boolean {
        // Only the no-argument signature and the public bit are checked; the method name is
        // ignored.
        return methods.any {
            (it.desc == "()${OkHttpEventListenerAsmClass.classDescriptor}" || it.desc == "()${OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor}") &&
                    (it.access and Opcodes.ACC_PUBLIC) == Opcodes.ACC_PUBLIC
        }
    }

    /**
     * Finds where the constructor reads the builder's event listener factory (through the field
     * or one of its getters) and passes the result through [wrapInInstabugListenerFactory].
     *
     * if we successfully found a getter or field in builder, wrap it with Belmetor base class factory ; otherwise exit.
     */
    private fun wrapEventListenerFactory(methodNode: MethodNode) {
        // First read of the event listener factory from the builder.
        val foundGetterOrFieldInsn = methodNode.instructions.first
            .findNext {
                // Only the first match is wrapped, so a constructor that reads the factory twice
                // gets only one wrapper.
                match_getEventListenerFactory(OkHttpClientAsmClass.BuilderAsmClass, it)
            } ?: return

        // Call the wrapper right after the factory is loaded
        val originalFactoryWrapperMethod = InstabugApmEventListenerFactoryUtilAsmClass
            .createStaticMethodInvocation(
                InstabugApmEventListenerFactoryUtilAsmClass.wrapInInstabugListenerFactoryMethod
            )
        // Inserted directly after the read, so the wrapper consumes the loaded factory and leaves
        // its result wherever the original value was used.
        methodNode.instructions.insert(foundGetterOrFieldInsn, originalFactoryWrapperMethod)

        BelmetorPluginLogger.instance?.log("Added BelmetorApmOkHttpEventListener")
    }

    /**
     * Matches the instruction that reads the builder's event listener factory:
     *
     *     getfield  #<eventListener factory field> or call #<eventListener factory getter> -> match here
     */
    private fun match_getEventListenerFactory(
        builder: OkHttpClientAsmClass.BuilderAsmClass,
        insNode: AbstractInsnNode
    ): Boolean {
        // Three read forms are accepted: the Kotlin property getter, a direct field read, and the
        // "$okhttp"-suffixed internal getter.
        return builder.matchesMethodCall(builder.eventListenerFactoryField.kotlinGetterAsmMethod(), insNode)
                || builder.matchesFieldLoad(builder.eventListenerFactoryFieldName, insNode)
                || builder.matchesMethodCall(builder.okHttp4EventListenerFactoryGetterMethod, insNode)
    }
}
