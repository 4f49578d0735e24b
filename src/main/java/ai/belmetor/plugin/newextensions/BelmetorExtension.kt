/*
 * Serves as the root settings object for build scripts. It owns one object for each configuration
 * group and passes that object to the Gradle Action given to the matching block method, so
 * repeated blocks edit the same object and later assignments win. Flags that belong to no group
 * are plain booleans, and two of them are internal and set only through explicit setters.
 */
package ai.belmetor.plugin.newextensions

import org.gradle.api.Action

open class BelmetorExtension {

    internal val apmConfigurations = APMConfigurations()

    internal val crashReportingConfigurations = CrashReportingConfigurations()

    internal val compilerExtensionConfigurations = CompilerExtensionConfigurations()

    internal val networkInterceptionConfigurations = NetworkInterceptionConfigurations()

    /**
     * Internal, so build scripts change it only through setCaptureComposeNavigationDestinations.
     */
    internal var captureComposeNavigationDestinations: Boolean = DEFAULT_CAPTURE_COMPOSE_NAVIGATION_DESTINATION

    /**
     * Internal, so build scripts can change it only through setDebugLogsEnabled; BelmetorPluginLogger
     * reads this flag.
     */
    internal var debugLogsEnabled: Boolean = DEFAULT_DEBUG_LOG_ENABLED

    var webViewsTrackingEnabled: Boolean = DEFAULT_WEBVIEWS_TRACKING_ENABLED

    /**
     * The action runs at once against the held object, so its values are in place as soon as the
     * block returns.
     */
    fun apm(actions: Action<in APMConfigurations>) {
        actions.execute(apmConfigurations)
    }

    fun crashReporting(actions: Action<in CrashReportingConfigurations>) {
        actions.execute(crashReportingConfigurations)
    }

    fun compilerExtension(actions: Action<in CompilerExtensionConfigurations>) {
        actions.execute(compilerExtensionConfigurations)
    }

    fun networkInterception(actions: Action<in NetworkInterceptionConfigurations>) {
        actions.execute(networkInterceptionConfigurations)
    }

    fun setCaptureComposeNavigationDestinations(enabled: Boolean) {
        this.captureComposeNavigationDestinations = enabled

    }

    fun setDebugLogsEnabled(enabled: Boolean) {
        this.debugLogsEnabled = enabled
    }

    companion object {
        internal const val DEFAULT_DEBUG_LOG_ENABLED = false
        internal const val DEFAULT_WEBVIEWS_TRACKING_ENABLED = false
        internal const val DEFAULT_CAPTURE_COMPOSE_NAVIGATION_DESTINATION = false
        internal const val EXTENSION_NAME = "belmetor"
    }
}
