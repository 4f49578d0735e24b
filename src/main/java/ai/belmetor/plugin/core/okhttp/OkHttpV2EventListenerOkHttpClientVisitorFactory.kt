/*
 * Creates the V2 event listener visitor for OkHttpClient, wrapping the next visitor in the chain.
 * The factory is used only when the V2 event listener flag reads true.
 */
package ai.belmetor.plugin.core.okhttp

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

internal class OkHttpV2EventListenerOkHttpClientVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return OkHttpV2EventListenerOkHttpClientVisitor(
            asmVersion,
            nextClassVisitor,
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.okHttpV2EventListenerEnabled.get()
    }

}
