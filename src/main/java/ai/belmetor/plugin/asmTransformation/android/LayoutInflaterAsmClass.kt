/*
 * Names android/view/LayoutInflater as an AsmClass for the ASM transformations.
 */
package ai.belmetor.plugin.asmTransformation.android

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object LayoutInflaterAsmClass : AsmClass() {
    override val name: String
        get() = "android/view/LayoutInflater"
}
