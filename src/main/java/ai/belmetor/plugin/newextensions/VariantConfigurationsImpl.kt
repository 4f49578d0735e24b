/*
 * Stores the variant settings in fields the module can read but only the setters can change.
 */
package ai.belmetor.plugin.newextensions

class VariantConfigurationsImpl(override val name: String) : VariantConfigurations {

    /**
     * Defaults to true, so a variant counts as whitelisted until set otherwise.
     */
    internal var isWhitelisted = true
        private set

    internal var customMappingFilePath: String? = null
        private set

    override fun setWhitelisted(isWhitelisted: Boolean) {
        this.isWhitelisted = isWhitelisted
    }

    override fun setCustomMappingFilePath(path: String) {
        customMappingFilePath = path
    }
}
