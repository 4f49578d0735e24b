/*
 * Builds a WebViewClassVisitor in front of the given next visitor, passing it the shared
 * webViewAsmMethodMap and the ASM API version given to the factory.
 */
package ai.belmetor.plugin.asmTransformation.webviews.visitor

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import ai.belmetor.plugin.asmTransformation.webviews.webViewAsmMethodMap
import org.objectweb.asm.ClassVisitor

internal class WebViewClassVisitorFactory(private val asmVersion: Int) :
    CompositeClassVisitorFactory<WebViewClassVisitor> {

    override fun createClassVisitor(nextVisitor: ClassVisitor): WebViewClassVisitor {
        return WebViewClassVisitor(webViewAsmMethodMap, asmVersion, nextVisitor)
    }
}
