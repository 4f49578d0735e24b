/*
 * The java.net.URLConnection class name, used to build method descriptors.
 */
package ai.belmetor.plugin.asmTransformation.url

import ai.belmetor.plugin.asmTransformation.AsmClass

internal object URLConnectionAsmClass : AsmClass() {

    override val name: String = "java/net/URLConnection"
}
