/*
 * Gates and creates the OkHttp v2 interceptor transformation. createClassVisitor places an
 * OkHttpV2InterceptorOkHttpClientVisitor in front of the next visitor in the chain, and
 * isInstrumentable reports the okHttpV2InterceptorEnabled build parameter.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

class OkHttpV2InterceptorOkHttpClientVisitorFactory: IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return OkHttpV2InterceptorOkHttpClientVisitor(asmVersion, nextClassVisitor)
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.okHttpV2InterceptorEnabled.get()
    }
}
