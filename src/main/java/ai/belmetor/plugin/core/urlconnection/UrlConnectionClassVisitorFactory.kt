/*
 * Builds a UrlConnectionClassVisitor for each class, passing it the handler blacklist from
 * Constants and the shared plugin logger. isInstrumentable reports whether the
 * urlConnectionInterceptorEnabled parameter turns this transformation on.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

class UrlConnectionClassVisitorFactory : IbgClassVisitorFactory {
    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
    ): UrlConnectionClassVisitor =
        UrlConnectionClassVisitor(asmVersion, nextClassVisitor, urlConnectionBlackListedClasses, BelmetorPluginLogger.instance)

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        return params.urlConnectionInterceptorEnabled.get()
    }
}
