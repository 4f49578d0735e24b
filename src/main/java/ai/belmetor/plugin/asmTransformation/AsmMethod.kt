/*
 * Describes a method by name, with optional access flags and descriptor.
 */
package ai.belmetor.plugin.asmTransformation

data class AsmMethod(

    val access: Int? = null,

    val name: String,

    val descriptor: String? = null
)
