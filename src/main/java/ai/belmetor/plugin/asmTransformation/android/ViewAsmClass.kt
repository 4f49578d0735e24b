/*
 * Gives View's internal name, used in the onViewCreated descriptor.
 */
package ai.belmetor.plugin.asmTransformation.android

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object ViewAsmClass : AsmClass() {
    override val name: String
        get() = "android/view/View"
}
