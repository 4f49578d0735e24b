/*
 * Gives the slash-separated internal name of a handler class so the URL connection transformation
 * can skip rewriting it.
 */
package ai.belmetor.plugin.core.urlconnection

import ai.belmetor.plugin.asmTransformation.AsmClass

object IBGUrlConnectionHandlerAsmClass: AsmClass() {
    override val name: String
        get() = "ai/belmetor/library/networkinterception/urlconnection/IBGUrlConnectionHandler"
}
