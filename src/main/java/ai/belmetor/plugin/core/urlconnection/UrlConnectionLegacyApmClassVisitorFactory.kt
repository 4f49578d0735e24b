/*
 * Supplies the legacy APM variant of the URL connection transformation. createClassVisitor chains
 * a LegacyApmUrlOpenConnectionVisitor ahead of the next visitor, and isInstrumentable reads the
 * separate urlConnectionLegacyInterceptorEnabled parameter, so this path can be switched apart
 * from the non-legacy one.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.url.LegacyApmUrlOpenConnectionVisitor
import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

class UrlConnectionLegacyApmClassVisitorFactory: IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
    ): ClassVisitor {
        return LegacyApmUrlOpenConnectionVisitor(asmVersion, nextClassVisitor)
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.urlConnectionLegacyInterceptorEnabled.get()
    }
}
