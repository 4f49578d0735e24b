package ai.belmetor.plugin.core.compose.asm_transform.visitior

import ai.belmetor.plugin.core.compose.asm_transform.InstabugNavGraphBuilderKtxAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * This visitor is used to visit the class that contains the invocation of the NavGraphBuilder.composable method.
 * It will visit all the method calls in the class and replace the NavGraphBuilder.composable method calls with
 * our own implementation of the composable method.
 * @see ai.belmetor.compose.NavGraphBuilderKtxKt
 */
@Suppress("DEPRECATION")
internal class ComposeNavGraphBuilderInvocationClassVisitor (
    private val methodNameMapper: (String?, String?) -> String?,
    api: Int,
    nextVisitor: ClassVisitor
) : ClassVisitor(api, nextVisitor) {

    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        // Recorded here because visitMethod runs after visit, and shouldTransformClass needs the
        // name of the class being processed.
        className = name
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor {
        // The downstream visitor is obtained first so that, when no transformation applies,
        // methods pass through unchanged.
        val nextVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        return if (shouldTransformClass()) {
                val logger = BelmetorPluginLogger.instance
                // Two visitors are chained: composable calls are rewritten here, then dialog calls
                // in the inner visitor, before reaching the downstream writer.
                ComposeNavGraphBuilderInvocationMethodVisitor(
                    className,
                    methodNameMapper,
                    logger,
                    api,
                    DialogNavGraphBuilderInvocationMethodVisitor(
                        className,
                        methodNameMapper,
                        logger,
                        api,
                        nextVisitor
                    ),
                )
            } else {
                nextVisitor
            }
    }


    /**
     * A null className is not excluded, so such a class is still transformed.
     */
    private fun shouldTransformClass(): Boolean {
        // we don't want to transform our own class
        if (className == InstabugNavGraphBuilderKtxAsmClass.name) {
            // Rewriting the replacement class would point its own delegating calls back at itself.
            return false
        }
        // we don't want to transform the androidx classes
        if (className?.startsWith("androidx/") == true) {
            // Library navigation code is left untouched; only app call sites are redirected.
            return false
        }
        return true
    }
}
