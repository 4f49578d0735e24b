/*
 * Holds the names under which the Gradle plugin passes each setting to the compiler extension.
 */
package ai.belmetor.plugin.compilerextension

internal object OptionKeys {
    const val OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS = "debugLogsEnabled"
    const val OPTION_SUPPRESS_COMPATIBILITY_CHECK = "compatibilityCheckSuppressionEnabled"
    const val OPTION_ENABLED_COMPOSE_AUTO_TAGGING = "composeAutoTaggingEnabled"
}
