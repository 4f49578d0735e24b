/*
 * Gives Bundle's internal name, used in the fragment method descriptors.
 */
package ai.belmetor.plugin.asmTransformation.android

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object BundleAsmClass : AsmClass() {
    override val name: String
        get() = "android/os/Bundle"
}
