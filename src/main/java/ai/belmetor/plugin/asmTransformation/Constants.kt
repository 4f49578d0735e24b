/*
 * Holds the shared ASM API level and a list of package-name patterns held as transformation
 * ignores.
 */
package ai.belmetor.plugin.asmTransformation

import org.objectweb.asm.Opcodes

object Constants {
    // ASM API version
    const val asmApiVersion = Opcodes.ASM9

    val transformationIgnores = listOf(
        Regex("ai.belmetor.apm.networkinterception.+"),
        Regex("androidx.test.+")
    )
}
