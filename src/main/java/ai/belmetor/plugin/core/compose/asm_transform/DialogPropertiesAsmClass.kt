/*
 * Names the DialogProperties class so its descriptor can be placed inside the dialog method
 * descriptors.
 */
package ai.belmetor.plugin.core.compose.asm_transform

import ai.belmetor.plugin.asmTransformation.AsmClass

object DialogPropertiesAsmClass : AsmClass() {

    override val name: String
        get() = "androidx/compose/ui/window/DialogProperties"
}
