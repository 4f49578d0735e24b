/*
 * Holds the ASM names for java.net.URL's no-argument openConnection call that gets matched.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object URLAsmClass : AsmClass() {

    override val name: String = "java/net/URL"
    const val OPEN_CONNECTION_METHOD = "openConnection"
    /**
     * Matches only the no-argument form that returns URLConnection.
     */
    val OPEN_CONNECTION_METHOD_SIGNATURE = "()${URLConnectionAsmClass.classDescriptor}"
}
