/*
 * Holds OkHttp interception switches, all defaulting to true, and derives internal effective flags
 * that the master enabled switch gates.
 */
package ai.belmetor.plugin.newextensions

class OkHttpInterceptionConfigurations {

    var enabled = ENABLED_DEFAULT

    var eventListenerEnabled = EVENT_LISTENER_DEFAULT

    var legacyInterceptionEnabled = LEGACY_INTERCEPTION_DEFAULT

    var legacyApmInterceptionEnabled = LEGACY_INTERCEPTION_DEFAULT

    internal val isInterceptorEnabled: Boolean
        get() = enabled

    internal val isEventListenerEnabled: Boolean
        get() = enabled && eventListenerEnabled

    internal val isLegacyInterceptionEnabled: Boolean
        get() = enabled && legacyInterceptionEnabled

    /**
     * True only when enabled, legacyInterceptionEnabled and legacyApmInterceptionEnabled are all
     * true, so turning off legacy interception also turns this off.
     */
    internal val isLegacyApmInterceptionEnabled: Boolean
        get() = isLegacyInterceptionEnabled && legacyApmInterceptionEnabled

    companion object {
        private const val ENABLED_DEFAULT = true
        private const val EVENT_LISTENER_DEFAULT = true
        private const val LEGACY_INTERCEPTION_DEFAULT = true
    }
}
