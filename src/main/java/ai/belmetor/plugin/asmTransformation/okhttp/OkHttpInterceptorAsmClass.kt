/*
 * Names okhttp3.Interceptor in JVM internal form for bytecode matching.
 */
package ai.belmetor.plugin.asmTransformation.okhttp

import ai.belmetor.plugin.asmTransformation.AsmClass

object OkHttpInterceptorAsmClass : AsmClass() {

    override val name = "okhttp3/Interceptor"
}
