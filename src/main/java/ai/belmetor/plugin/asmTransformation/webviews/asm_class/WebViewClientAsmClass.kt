/*
 * Names android.webkit.WebViewClient so that descriptors elsewhere can reference its type.
 */
package ai.belmetor.plugin.asmTransformation.webviews.asm_class

import ai.belmetor.plugin.asmTransformation.AsmClass

object WebViewClientAsmClass : AsmClass() {
    override val name: String
        get() = "android/webkit/WebViewClient"
}
