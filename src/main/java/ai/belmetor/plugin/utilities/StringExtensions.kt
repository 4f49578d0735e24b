/*
 * Forwards messages to the plugin logger; nothing is logged while its instance is null.
 */
package ai.belmetor.plugin.utilities

import ai.belmetor.plugin.logging.BelmetorPluginLogger

internal fun String.log() {
    BelmetorPluginLogger.instance?.log(this)
}

@JvmName("logMessage")
internal fun log(message: String) = message.log()
