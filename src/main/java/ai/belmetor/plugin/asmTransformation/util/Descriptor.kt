/*
 * Builds JVM type descriptors. A class becomes L, its slash-separated name and a semicolon, e.g.
 * java.lang.String gives Ljava/lang/String;.
 */
package ai.belmetor.plugin.asmTransformation.util

import kotlin.reflect.KClass

internal fun KClass<*>.getDescriptor() = java.getDescriptor()

internal fun Class<*>.getDescriptor() = "L${name.classNameToAsmClassName()};"

internal const val BYTE_ARRAY_DESCRIPTOR = "[B"

internal const val VOID_DESCRIPTOR = "V"

internal const val BOOL_DESCRIPTOR = "Z"

internal const val INT_DESCRIPTOR = "I"

internal const val VOID_EMPTY_METHOD_DESCRIPTOR = "()$VOID_DESCRIPTOR"

internal fun String.classToDescriptor() = "L${this};"
