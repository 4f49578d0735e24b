/*
 * Describes android.webkit.WebView as an AsmClass with its internal name and six of its instance
 * methods, each an AsmMethod holding a name and a JVM descriptor. The descriptors list only the
 * declared parameters, because an instance method's descriptor leaves out the receiver.
 * BelmetorWebViewKtxAsmClass builds its helper descriptors from the same String, Map and
 * byte-array pieces plus a leading WebView. Two entries share the name loadUrl and differ only in
 * descriptor.
 */
package ai.belmetor.plugin.asmTransformation.webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor

object WebViewAsmClass : AsmClass() {
    private val setWebViewClientMethodName = "setWebViewClient"
    private val loadUrlMethodName = "loadUrl"
    private val postUrlMethodName = "postUrl"
    private val loadDataMethodName = "loadData"
    private val loadDataWithBaseURLMethodName = "loadDataWithBaseURL"

    override val name: String
        get() = "android/webkit/WebView"

    /**
     * setWebViewClient takes one WebViewClient and returns void. Its type comes from
     * WebViewClientAsmClass rather than a literal string.
     */
    private val setWebViewClientMethodDescriptor =
            "(${WebViewClientAsmClass.classDescriptor})V"

    private val loadUrlMethodDescriptor =
            "(${String::class.getDescriptor()}${Map::class.getDescriptor()})V"

    private val loadUrlOverloadMethodDescriptor =
            "(${String::class.getDescriptor()})V"

    /**
     * Matches WebView.postUrl(String, byte[]); [B stands for the byte array.
     */
    private val postUrlMethodDescriptor =
            "(${String::class.getDescriptor()}[B)V"

    private val loadDataMethodDescriptor =
            "(" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()})V"

    /**
     * Matches loadDataWithBaseURL's five String parameters: base url, data, mime type, encoding
     * and history url.
     */
    private val loadDataWithBaseURLMethodDescriptor =
            "(" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()}${String::class.getDescriptor()}" +
            "${String::class.getDescriptor()})V"

    internal val setWebViewClientAsmMethod =
            AsmMethod(name = setWebViewClientMethodName, descriptor = setWebViewClientMethodDescriptor)

    internal val loadUrlAsmMethod =
            AsmMethod(name = loadUrlMethodName, descriptor = loadUrlMethodDescriptor)

    internal val loadURLOverloadAsmMethod =
            AsmMethod(name = loadUrlMethodName, descriptor = loadUrlOverloadMethodDescriptor)

    internal val postUrlAsmMethod =
            AsmMethod(name = postUrlMethodName, descriptor = postUrlMethodDescriptor)

    internal val loadDataAsmMethod =
        AsmMethod(name = loadDataMethodName, descriptor = loadDataMethodDescriptor)

    internal val loadDataWithBaseURLAsmMethod =
        AsmMethod(name = loadDataWithBaseURLMethodName, descriptor = loadDataWithBaseURLMethodDescriptor)

    /**
     * Holds six methods, in the order that BelmetorWebViewKtxAsmClass.methods repeats.
     */
    override val methods = arrayOf(
            setWebViewClientAsmMethod,
            loadUrlAsmMethod,
            loadURLOverloadAsmMethod,
            postUrlAsmMethod,
            loadDataAsmMethod,
            loadDataWithBaseURLAsmMethod
    )
}
