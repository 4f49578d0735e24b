/*
 * Maps each navigation composable and dialog method, identified by name plus descriptor, to a
 * target method name, and exposes that lookup as a function of the raw name and descriptor. The
 * private map is filled once from the six AsmMethod values of ComposeNavGraphBuilderKtxAsmClass,
 * and the public mapper is the only way to read it.
 */
package ai.belmetor.plugin.core.compose.asm_transform

import ai.belmetor.plugin.asmTransformation.util.genKey
import ai.belmetor.plugin.asmTransformation.util.getKey

/**
 * Keys come from getKey on each AsmMethod, so same-named variants such as composableMethod_2_7 and
 * composableMethod_2_8 need distinct keys to both survive. With a repeated key, mapOf keeps only
 * the last pair.
 */
private val ComposableMethodNameToIBGComposableMethodNameMap = mapOf(
    ComposeNavGraphBuilderKtxAsmClass.composableMethod_2_7.getKey() to InstabugNavGraphBuilderKtxAsmClass.composableMethodName_2_7,
    ComposeNavGraphBuilderKtxAsmClass.defaultComposableMethod_2_7.getKey() to InstabugNavGraphBuilderKtxAsmClass.defaultComposableMethodName_2_7,

    ComposeNavGraphBuilderKtxAsmClass.composableMethod_2_8.getKey() to InstabugNavGraphBuilderKtxAsmClass.composableMethodName_2_8,
    ComposeNavGraphBuilderKtxAsmClass.defaultComposableMethod_2_8.getKey() to InstabugNavGraphBuilderKtxAsmClass.defaultComposableMethodName_2_8,

    ComposeNavGraphBuilderKtxAsmClass.defaultDialogMethod.getKey() to InstabugNavGraphBuilderKtxAsmClass.defaultDialogMethodName,
    ComposeNavGraphBuilderKtxAsmClass.dialogMethod.getKey() to InstabugNavGraphBuilderKtxAsmClass.dialogMethodName,
)

/**
 * Builds a key with genKey from the name and descriptor found in bytecode and returns the mapped
 * name. It returns null when the pair is not one of the six listed, and a match depends on genKey
 * and getKey building keys the same way.
 */
val ComposableMethodToIBGComposableMethodNameMapper: (name: String?, desc: String?) -> String? = { name, desc ->
    ComposableMethodNameToIBGComposableMethodNameMap[genKey(name, desc)]
}
