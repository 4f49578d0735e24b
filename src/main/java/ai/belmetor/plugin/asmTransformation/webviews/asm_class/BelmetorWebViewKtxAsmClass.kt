/*
 * Describes a helper class by its internal JVM name and six static methods on it, each an
 * AsmMethod built from a name and a hand-assembled method descriptor. Every descriptor repeats the
 * parameter list of the matching WebViewAsmClass descriptor with the WebView class descriptor
 * placed in front, so the two objects must be edited together. The same six AsmMethod values serve
 * as the values of webViewAsmMethodMap and fill the methods array.
 */
package ai.belmetor.plugin.asmTransformation.webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor

object BelmetorWebViewKtxAsmClass : AsmClass() {
    private val belmetorSetWebViewClientMethodName = "belmetorSetWebViewClient"
    private val belmetorLoadUrlMethodName = "belmetorLoadUrl"
    private val belmetorPostUrlMethodName = "belmetorPostUrl"
    private val belmetorLoadDataMethodName = "belmetorLoadData"
    private val belmetorLoadDataWithBaseURLMethodName = "belmetorLoadDataWithBaseURL"

    /**
     * This is a slash-separated internal name as used in bytecode, not a dotted Java name. It must
     * match the declaring class exactly.
     */
    override val name: String
        get() = "ai/belmetor/library/webview/dispatch/util/BelmetorWebViewKtxKt"

    // Static helper descriptors take the WebView receiver as their first parameter.
    private val belmetorSetWebViewClientMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}${WebViewClientAsmClass.classDescriptor})V"

    /**
     * With the WebView class descriptor written as W, this yields "(W" + String + Map + ")V": the
     * receiver, a url, a header map and a void return, mirroring WebView.loadUrl(String, Map).
     */
    private val belmetorLoadURLMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}${String::class.getDescriptor()}${Map::class.getDescriptor()})V"

    private val belmetorLoadURLOverloadMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}${String::class.getDescriptor()})V"

    /**
     * [B is the JVM descriptor for a byte array, the body that WebView.postUrl takes after the
     * url.
     */
    private val belmetorPostUrlMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}${String::class.getDescriptor()}[B)V"

    private val belmetorLoadDataMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()})V"

    /**
     * There are five String descriptors after the receiver. A wrong count or order yields a
     * descriptor that no declared method has.
     */
    private val belmetorLoadDataWithBaseURLMethodDescriptor =
            "(${WebViewAsmClass.classDescriptor}" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()})V"

    internal val belmetorSetWebViewClientAsmMethod =
            AsmMethod(name = belmetorSetWebViewClientMethodName, descriptor = belmetorSetWebViewClientMethodDescriptor)

    internal val belmetorLoadUrlAsmMethod =
            AsmMethod(name = belmetorLoadUrlMethodName, descriptor = belmetorLoadURLMethodDescriptor)

    /**
     * Same name as belmetorLoadUrlAsmMethod; only the descriptor tells the two overloads apart.
     */
    internal val belmetorLoadURLOverloadAsmMethod =
            AsmMethod(name = belmetorLoadUrlMethodName, descriptor = belmetorLoadURLOverloadMethodDescriptor)

    internal val belmetorPostUrlAsmMethod =
            AsmMethod(name = belmetorPostUrlMethodName, descriptor = belmetorPostUrlMethodDescriptor)

    internal val belmetorLoadDataAsmMethod =
        AsmMethod(name = belmetorLoadDataMethodName, descriptor = belmetorLoadDataMethodDescriptor)

    internal val belmetorLoadDataWithBaseURLAsmMethod =
        AsmMethod(name = belmetorLoadDataWithBaseURLMethodName, descriptor = belmetorLoadDataWithBaseURLMethodDescriptor)

    /**
     * Lists the same six values in the same order as WebViewAsmClass.methods.
     */
    override val methods = arrayOf(
            belmetorSetWebViewClientAsmMethod,
            belmetorLoadUrlAsmMethod,
            belmetorLoadURLOverloadAsmMethod,
            belmetorPostUrlAsmMethod,
            belmetorLoadDataAsmMethod,
            belmetorLoadDataWithBaseURLAsmMethod
    )
}
