package ai.belmetor.plugin.asmTransformation.okhttp.apm

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpEventListenerAsmClass

/**
 * Corresponds to the following class:
 *
 * #file:JvmName("EventListenerKtxKt")
 *
 * package ai.belmetor.library.util
 * fun EventListener.Factory.wrapInInstabugListenerFactory(): EventListener.Factory
 *
 *
 * Becomes:
 *
 * public final class ai/belmetor/library/util/EventListenerKtxKt {
 *     public static final fun wrapInInstabugListenerFactory ( p0: okhttp3.EventListener\$Factory ): okhttp3.EventListener\$Factory
 * }
 */
object InstabugApmEventListenerFactoryUtilAsmClass : AsmClass() {
    override val name: String = "ai/belmetor/library/util/EventListenerKtxKt"

    /**
     * Must equal the Kotlin extension function name, since the injected static call resolves by
     * name.
     */
    const val wrapMethodName = "wrapInInstabugListenerFactory"

    /**
     * Takes one Factory and returns a Factory, so the call can be placed between a load of the
     * factory and its use without changing the stack shape.
     */
    val wrapInInstabugListenerFactoryMethod = AsmMethod(
        name = wrapMethodName,
        descriptor = "(${OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor})${OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor}"
    )

    override val methods: Array<AsmMethod> = arrayOf(wrapInInstabugListenerFactoryMethod)
}
