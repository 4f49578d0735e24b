/*
 * Defines one pluggable bytecode instrumentation and the fixed registry of them.
 * CoreAsmClassFactory filters the registry by the build parameters and chains the remaining
 * factories' visitors into one composite ahead of nextClassVisitor.
 */
package ai.belmetor.plugin.core

import com.android.build.api.instrumentation.ClassContext
import ai.belmetor.plugin.core.compose.asm_transform.visitior.ComposeNavGraphBuilderInvocationClassVisitorFactory
import ai.belmetor.plugin.core.compose.asm_transform.visitior.InstabugNavGraphBuilderKtsClassVisitorFactory
import ai.belmetor.plugin.core.okhttp.OkHttpLegacyApmVisitorFactory
import ai.belmetor.plugin.core.okhttp.OkHttpLegacyInterceptorOkHttpClientVisitorFactory
import ai.belmetor.plugin.core.okhttp.OkHttpV2EventListenerOkHttpClientVisitorFactory
import ai.belmetor.plugin.core.okhttp.OkHttpV2InterceptorOkHttpClientVisitorFactory
import ai.belmetor.plugin.core.urlconnection.UrlConnectionClassVisitorFactory
import ai.belmetor.plugin.core.urlconnection.UrlConnectionLegacyApmClassVisitorFactory
import org.objectweb.asm.ClassVisitor

internal interface IbgClassVisitorFactory {

    fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor

    /**
     * Decided from the parameters alone, not from the class, so it switches this instrumentation
     * on or off for the whole variant.
     */
    fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean

    companion object {
        /**
         * Built once on first access, so the same factory instances serve every class visited.
         * reversed() hands them on with the URL connection legacy APM factory first and the
         * Compose destination factory last.
         */
        val factories: List<IbgClassVisitorFactory> by lazy {
            listOf(
                ComposeNavGraphBuilderInvocationClassVisitorFactory(),
                InstabugNavGraphBuilderKtsClassVisitorFactory(),
                OkHttpV2InterceptorOkHttpClientVisitorFactory(),
                OkHttpV2EventListenerOkHttpClientVisitorFactory(),
                OkHttpLegacyInterceptorOkHttpClientVisitorFactory(),
                OkHttpLegacyApmVisitorFactory(),
                UrlConnectionClassVisitorFactory(),
                UrlConnectionLegacyApmClassVisitorFactory()
            ).reversed()
        }
    }
}
