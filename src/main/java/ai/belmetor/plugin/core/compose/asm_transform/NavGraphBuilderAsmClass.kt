/*
 * Names the navigation graph builder class whose descriptor begins every replacement signature.
 */
package ai.belmetor.plugin.core.compose.asm_transform

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object NavGraphBuilderAsmClass : AsmClass() {
    override val name: String = "androidx/navigation/NavGraphBuilder"
}
