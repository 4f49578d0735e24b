/*
 * Holds the internal JVM name of the androidx FragmentManagerViewModel class.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object FragmentManagerViewModelAsmClass : AsmClass() {
    override val name: String = "androidx/fragment/app/FragmentManagerViewModel"
}
