/*
 * Holds crash report upload settings and a per-variant callback that build scripts replace through
 * variantConfigurations.
 */
package ai.belmetor.plugin.newextensions

import java.util.Locale

class CrashReportingConfigurations {
    var appToken: String? = null
    var uploadUrl: String? = null
    var autoUploadEnabled: Boolean = false
    var experimentalGuardSquareSupportEnabled: Boolean = false
    /**
     * By default, a variant whose name contains debug in any case, such as freeDebug, gets
     * setWhitelisted(false); other variants are left unchanged.
     */
    internal var variantConfigurator: (VariantConfigurations) -> Unit = {
        it.takeIf { configurations ->
            configurations.name.lowercase(Locale.US).contains("debug")
        }?.setWhitelisted(false)
    }
        private set

    fun variantConfigurations(configurator: (VariantConfigurations) -> Unit) {
        this.variantConfigurator = configurator
    }
}
