/*
 * Describes okhttp3.OkHttpClient and its nested Builder by JVM internal name, so bytecode
 * transformers can find the builder's event listener factory field, its getter and the client
 * constructor that takes a builder.
 */
package ai.belmetor.plugin.asmTransformation.okhttp

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmField
import ai.belmetor.plugin.asmTransformation.AsmMethod

object OkHttpClientAsmClass : AsmClass() {

    override val name = "okhttp3/OkHttpClient"

    object BuilderAsmClass : AsmClass() {

        override val name = "${OkHttpClientAsmClass.name}\$Builder"

        val eventListenerFactoryFieldName = "eventListenerFactory"
        val eventListenerFactoryField = AsmField(
            name = eventListenerFactoryFieldName,
            descriptor = OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor
        )

        /**
         * The $okhttp suffix is Kotlin's mangling of internal member names.
         */
        val okHttp4EventListenerFactoryGetterMethodName = "getEventListenerFactory\$okhttp"
        val okHttp4EventListenerFactoryGetterMethod = AsmMethod(
            name = okHttp4EventListenerFactoryGetterMethodName,
            descriptor = "()${OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor}"
        )

        override val fields = arrayOf(eventListenerFactoryField)

        override val methods = arrayOf(okHttp4EventListenerFactoryGetterMethod)
    }

    /**
     * Descriptor of a constructor that takes one Builder and returns void.
     */
    val CONSTRUCTOR_DESC = "(${BuilderAsmClass.classDescriptor})V"
}
