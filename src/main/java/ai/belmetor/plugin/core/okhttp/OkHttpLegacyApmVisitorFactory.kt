/*
 * Supplies the legacy APM transformation for OkHttp, and is used only when the legacy APM flag
 * reads true. In the visitor chain it builds, LegacyApmOkHttpVisitor sees each class first, then
 * the network interception helper visitor, then the next visitor handed in by the build.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.asmTransformation.network_interception_helper.NetworkInterceptionHelperVisitorFactory
import ai.belmetor.plugin.asmTransformation.okhttp.apm.LegacyApmOkHttpVisitor
import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

internal class OkHttpLegacyApmVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return LegacyApmOkHttpVisitor(
            asmVersion,
            NetworkInterceptionHelperVisitorFactory(asmVersion).createClassVisitor(nextClassVisitor)
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.okHttpLegacyAPMInterceptorEnabled.get()
    }
}
