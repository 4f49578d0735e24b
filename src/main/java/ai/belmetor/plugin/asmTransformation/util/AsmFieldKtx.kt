package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.asmTransformation.AsmField
import ai.belmetor.plugin.asmTransformation.AsmMethod

/**
 * Returns an [AsmMethod] object representing the getter of the property that is represented by the
 * current field
 */
fun AsmField.kotlinGetterAsmMethod(): AsmMethod =
    AsmMethod(
        null,
        name = "get${name.capitalize()}",
        descriptor = "()$descriptor",
    )
