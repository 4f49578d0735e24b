/*
 * Wraps each method of a visited class in a WebViewMethodVisitor so mapped WebView calls get
 * rewritten, except in the two library classes on the ignore list. ASM calls visit before any
 * visitMethod, so the class name is recorded before visitMethod compares it with that list.
 */
package ai.belmetor.plugin.asmTransformation.webviews.visitor

import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.BelmetorWebViewKtxAsmClass
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

private const val WEBVIEW_CLASS_PATH = "ai/belmetor/library/webview/dispatch/util/WebViewDelegator"

internal class WebViewClassVisitor(
    private val asmMethodMap: Map<String, AsmMethod>,
    api: Int,
    nextVisitor: ClassVisitor,
) : ClassVisitor(api, nextVisitor) {
    /**
     * Set in visit. While it is null it is not in the ignore list, so methods would still be
     * wrapped.
     */
    private var className: String? = null

    // library classes whose methods are left untouched
    private val ignoredClasses = listOf(WEBVIEW_CLASS_PATH, BelmetorWebViewKtxAsmClass.name)

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?,
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        className = name
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?,
    ): MethodVisitor {
        // The next visitor's method visitor is obtained first, so the wrapper forwards into it and
        // ignored classes get it back unwrapped.
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        return if (!ignoredClasses.contains(className)) {
            WebViewMethodVisitor(
                className,
                asmMethodMap,
                BelmetorPluginLogger.instance,
                api,
                methodVisitor
            )
        } else {
            // don't visit the methods for the library
            methodVisitor
        }
    }
}
