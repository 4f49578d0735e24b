/*
 * Names the network interceptor helper class and its plugin flag field so that visitors can match
 * them.
 */
package ai.belmetor.plugin.asmTransformation.network_interception_helper

import ai.belmetor.plugin.asmTransformation.AsmClass

object NetworkInterceptionHelperAsmClass : AsmClass() {
    override val name: String = "ai/belmetor/apm/networking/ApmNetworkInterceptorHelper"

    const val IS_PLUGIN_FLAG_ENABLED_FIELD = "isPluginFlagEnabled"
}
