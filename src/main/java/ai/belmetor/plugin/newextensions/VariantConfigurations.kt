/*
 * Declares the per-variant settings: a name, a whitelist flag and a mapping file path.
 */
package ai.belmetor.plugin.newextensions

interface VariantConfigurations {
    val name: String

    fun setWhitelisted(isWhitelisted: Boolean)

    fun setCustomMappingFilePath(path: String)
}
