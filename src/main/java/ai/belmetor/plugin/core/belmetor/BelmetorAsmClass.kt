/*
 * Describes a library class for bytecode rewriting by its internal name and one method. That
 * method's descriptor is built from URL and URLConnection, so it reads as taking a URL and
 * returning a URLConnection.
 */
package ai.belmetor.plugin.core.belmetor

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor
import java.net.URL
import java.net.URLConnection

internal object BelmetorAsmClass : AsmClass() {
    override val name: String = "ai/belmetor/library/Belmetor"

    val openMonitoredConnectionMethod = AsmMethod(
        name = "openMonitoredConnection",
        descriptor = "(" + URL::class.getDescriptor() + ")" + URLConnection::class.getDescriptor()
    )
    override val methods = arrayOf(
        openMonitoredConnectionMethod
    )


}
