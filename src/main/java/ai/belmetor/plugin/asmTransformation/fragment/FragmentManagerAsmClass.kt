/*
 * Holds the internal JVM name of the androidx FragmentManager class.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object FragmentManagerAsmClass : AsmClass() {
    override val name: String = "androidx/fragment/app/FragmentManager"
}
