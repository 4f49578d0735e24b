/*
 * Tags messages FragmentStateManager and passes them to the plugin logger, dropping them if none
 * exists.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.logging.BelmetorPluginLogger

internal class FragmentStateManagerLogger {

    companion object {
        fun log(message: String) {
            BelmetorPluginLogger.instance?.log("FragmentStateManager: $message")
        }
    }
}
