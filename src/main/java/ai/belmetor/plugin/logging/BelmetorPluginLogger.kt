/*
 * Prints plugin messages to the console only when debug logs are on, through one shared instance
 * that init sets and instance returns; instance is null until init runs.
 */
package ai.belmetor.plugin.logging

import ai.belmetor.plugin.newextensions.BelmetorExtension

class BelmetorPluginLogger(private val extension: BelmetorExtension) {
    companion object {
        private var belmetorPluginLogger: BelmetorPluginLogger? = null
        fun init(extension: BelmetorExtension) {
            belmetorPluginLogger = BelmetorPluginLogger(extension)
        }

        val instance: BelmetorPluginLogger?
            get() {
                return belmetorPluginLogger
            }
    }

    private val prefix: String = "BelmetorPlugin: "

    fun log(message: String) {
        // This reads the instance set by the latest init call, not this object's own extension, so
        // nothing prints before init.
        if (belmetorPluginLogger?.extension?.debugLogsEnabled == true)
            println("$prefix $message")
    }
}
