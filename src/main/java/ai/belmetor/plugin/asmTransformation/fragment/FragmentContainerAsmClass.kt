/*
 * Names AndroidX FragmentContainer by its slash-separated JVM internal class name.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object FragmentContainerAsmClass : AsmClass() {

    override val name: String
        get() = "androidx/fragment/app/FragmentContainer"
}
