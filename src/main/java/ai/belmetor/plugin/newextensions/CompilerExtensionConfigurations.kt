/*
 * Holds compiler extension options; version stays null until a build script sets it. The private
 * deprecated defaults repeat the initial values, but the properties do not read them.
 */
package ai.belmetor.plugin.newextensions

class CompilerExtensionConfigurations {
    var version: String? = null
    var enableDebugLogs: Boolean = false
    var suppressCompatibilityCheck: Boolean = false
    var enableComposeAutoTagging: Boolean = true

    private companion object {
        @Deprecated("")
        internal const val DebugLogsDefault = false

        @Deprecated("")
        internal const val CompatibilityCheckSuppressionDefault = false

        @Deprecated("")
        internal const val ComposeAutoTaggingDefault = true
    }
}
