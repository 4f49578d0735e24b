package ai.belmetor.plugin.asmTransformation.util

/**
 * Example: "a.b.C" becomes "a/b/C", the internal form ASM uses.
 */
internal fun String.classNameToAsmClassName(): String = replace('.', '/')

internal fun String.asmClassNameToClassName(): String = replace('/', '.')

/**
 * Creates a method name that is expected as the synthetic wrapper method of a
 * method that has default arguments in Kotlin
 */
fun String.methodNameToDefault() = this + "\$default"
