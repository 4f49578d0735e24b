package ai.belmetor.plugin.asmTransformation.okhttp

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod

/**
 * Corresponds to the following class:
 *
 * #file:JvmName("OkHttpBuilderKtxKt")
 *
 * package ai.belmetor.library.util
 * fun OkHttpClient.Builder.addBelmetorApmInterceptor()
 *
 *
 * Becomes:
 *
 * public final class ai/belmetor/library/util/OkHttpBuilderKtxKt {
 *     public static final fun addBelmetorApmInterceptor ( p0: okhttp3.OkHttpClient\$Builder ): Void
 * }
 */
object InstabugApmOkHttpBuilderUtilAsmClass : AsmClass() {
    override val name: String = "ai/belmetor/library/util/OkHttpBuilderKtxKt"

    /**
     * Plain constant so the name can be referenced at compile time elsewhere; it must match the
     * Kotlin extension function name exactly or the injected call fails to link.
     */
    const val addInterceptorMethodName = "addBelmetorApmInterceptor"

    /**
     * Descriptor takes one Builder and returns void, because the extension receiver becomes the
     * single static parameter.
     */
    val addInterceptorMethod = AsmMethod(
        name = addInterceptorMethodName,
        descriptor = "(${OkHttpClientAsmClass.BuilderAsmClass.classDescriptor})V"
    )

    override val methods: Array<AsmMethod> = arrayOf(addInterceptorMethod)
}
