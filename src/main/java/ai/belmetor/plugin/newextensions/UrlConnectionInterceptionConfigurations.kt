/*
 * Holds URLConnection interception switches, both defaulting to true; the effective legacy flag
 * also needs the master enabled switch.
 */
package ai.belmetor.plugin.newextensions

class UrlConnectionInterceptionConfigurations {

    var enabled = ENABLED_DEFAULT

    var legacyInterceptionEnabled = LEGACY_INTERCEPTION_DEFAULT

    internal val isInterceptorEnabled: Boolean
        get() = enabled

    internal val isLegacyInterceptionEnabled: Boolean
        get() = enabled && legacyInterceptionEnabled

    companion object {
        private const val ENABLED_DEFAULT = true
        private const val LEGACY_INTERCEPTION_DEFAULT = true
    }
}
