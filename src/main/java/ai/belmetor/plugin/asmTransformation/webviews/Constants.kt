/*
 * Links each WebView method described on WebViewAsmClass to the matching static helper on
 * BelmetorWebViewKtxAsmClass, so a lookup by the WebView method's key yields the helper's name and
 * descriptor.
 */
package ai.belmetor.plugin.asmTransformation.webviews

import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.key
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.BelmetorWebViewKtxAsmClass
import ai.belmetor.plugin.asmTransformation.webviews.asm_class.WebViewAsmClass

/**
 * There are six pairs, one per WebView method. The two loadUrl overloads share a name, so their
 * keys must differ; otherwise mapOf keeps only the later pair.
 */
val webViewAsmMethodMap: Map<String, AsmMethod> = mapOf(
        WebViewAsmClass.setWebViewClientAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorSetWebViewClientAsmMethod,
        WebViewAsmClass.loadUrlAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorLoadUrlAsmMethod,
        WebViewAsmClass.loadURLOverloadAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorLoadURLOverloadAsmMethod,
        WebViewAsmClass.postUrlAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorPostUrlAsmMethod,
        WebViewAsmClass.loadDataAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorLoadDataAsmMethod,
        WebViewAsmClass.loadDataWithBaseURLAsmMethod.key to BelmetorWebViewKtxAsmClass.belmetorLoadDataWithBaseURLAsmMethod
)
