/*
 * Creates the legacy interceptor visitor for OkHttpClient, wrapping the next visitor in the chain.
 * The factory is used only when the legacy interceptor flag reads true.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

internal class OkHttpLegacyInterceptorOkHttpClientVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return OkHttpLegacyInterceptorOkHttpClientVisitor(
            asmVersion,
            nextClassVisitor,
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.okHttpLegacyInterceptorEnabled.get()
    }

}
