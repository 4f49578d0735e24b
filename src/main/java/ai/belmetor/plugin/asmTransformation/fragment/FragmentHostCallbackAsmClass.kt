/*
 * Holds the internal JVM name of the androidx FragmentHostCallback class.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object FragmentHostCallbackAsmClass : AsmClass() {
    override val name: String = "androidx/fragment/app/FragmentHostCallback"
}
