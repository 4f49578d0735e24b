/*
 * Names the static replacement target that rewritten openConnection calls invoke.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object URLConnectionHandlerAsmClass : AsmClass() {

    override val name: String = "ai/belmetor/apm/networkinterception/URLConnectionHandler"
    const val OPEN_CONNECTION_METHOD = "openConnection"
    /**
     * Takes one URL and returns URLConnection, so a URL receiver can be passed directly as the
     * argument.
     */
    val OPEN_CONNECTION_METHOD_SIGNATURE = "(${URLAsmClass.classDescriptor})" +
        URLConnectionAsmClass.classDescriptor
}
