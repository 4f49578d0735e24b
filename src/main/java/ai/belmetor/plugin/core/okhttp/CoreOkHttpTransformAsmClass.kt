/*
 * Names the library's OkHttp transform class and three of its methods so that visitors can emit
 * calls to them. Two of the methods take an OkHttpClient.Builder and return void. The third takes
 * an EventListener.Factory and returns the same type, so a caller can replace a factory on the
 * operand stack without changing the stack's shape.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpClientAsmClass
import ai.belmetor.plugin.asmTransformation.okhttp.OkHttpEventListenerAsmClass

internal object CoreOkHttpTransformAsmClass : AsmClass() {
    override val name: String = "ai/belmetor/library/okhttp/Transform"


    /**
     * The property name and the string it holds differ. Emitted calls use the string, so the
     * string must match the method name the library declares.
     */
    val addBelmetorV2InterceptorMethodName = "addLuciqV2Interceptor"
    val addBelmetorV2InterceptorMethod = AsmMethod(
        null,
        name = addBelmetorV2InterceptorMethodName,
        descriptor = "(" + OkHttpClientAsmClass.BuilderAsmClass.classDescriptor + ")V"
    )

    val addBelmetorLegacyInterceptorMethodName = "addBelmetorLegacyInterceptor"
    val addBelmetorLegacyInterceptorMethod = AsmMethod(
        null,
        name = addBelmetorLegacyInterceptorMethodName,
        descriptor = "(" + OkHttpClientAsmClass.BuilderAsmClass.classDescriptor + ")V"
    )

    val wrapInBelmetorV2ListenerFactoryMethodName = "wrapInLuciqV2ListenerFactory"
    val wrapInBelmetorV2ListenerFactoryMethod = AsmMethod(
        null,
        name = wrapInBelmetorV2ListenerFactoryMethodName,
        descriptor = "(" +
                OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor +
                ")" +
                OkHttpEventListenerAsmClass.FactoryAsmClass.classDescriptor
    )

}
