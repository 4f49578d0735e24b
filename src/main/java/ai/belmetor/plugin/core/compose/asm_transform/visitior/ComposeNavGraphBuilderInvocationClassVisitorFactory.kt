/*
 * Plugs the NavGraphBuilder call-site rewrite into Android instrumentation. It creates a new class
 * visitor for each class, passing the composable name mapper, and takes part only when capture of
 * compose navigation destinations is switched on.
 */
package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.core.IbgClassVisitorFactory
import ai.belmetor.plugin.core.InstabugClassVisitorParameters
import ai.belmetor.plugin.core.compose.asm_transform.ComposableMethodToIBGComposableMethodNameMapper
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

internal class ComposeNavGraphBuilderInvocationClassVisitorFactory : IbgClassVisitorFactory {

    override fun createClassVisitor(
        asmVersion: Int,
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return ComposeNavGraphBuilderInvocationClassVisitor(
            ComposableMethodToIBGComposableMethodNameMapper,
            asmVersion,
            nextClassVisitor
        )
    }

    override fun isInstrumentable(params: InstabugClassVisitorParameters): Boolean {
        // The flag's value alone decides the result; nothing about the class itself is checked.
        return params.captureComposeNavigationDestinations.get()
    }
}
