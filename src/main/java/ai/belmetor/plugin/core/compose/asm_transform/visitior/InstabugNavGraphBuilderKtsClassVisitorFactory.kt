/*
 * Builds the NavGraphBuilder class visitor with the given ASM version, the next visitor and the
 * shared logger instance. It is used only when captureComposeNavigationDestinations is set.
 */
package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

internal class InstabugNavGraphBuilderKtsClassVisitorFactory : IbgClassVisitorFactory {

    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return InstabugNavGraphBuilderKtsClassVisitor(
            asmVersion,
            nextClassVisitor,
            BelmetorPluginLogger.instance
        )
    }

    /**
     * The property is read with get() on each call, so its value is taken when this check runs.
     */
    override fun isInstrumentable(params: InstabugClassVisitorParameters) =
        params.captureComposeNavigationDestinations.get()
}
