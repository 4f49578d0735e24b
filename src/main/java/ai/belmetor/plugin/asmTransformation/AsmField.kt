/*
 * Describes a field by name and JVM descriptor, with optional access flags.
 */
package ai.belmetor.plugin.asmTransformation

data class AsmField(

    val access: Int? = null,

    val name: String,

    val descriptor: String,
)
