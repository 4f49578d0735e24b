/*
 * Produces a new NetworkInterceptionHelperVisitor for each chained visitor. Every visitor it
 * creates uses the ASM API version given to the factory at construction.
 */
package ai.belmetor.plugin.asmTransformation.network_interception_helper

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import org.objectweb.asm.ClassVisitor

class NetworkInterceptionHelperVisitorFactory(private val asmVersion: Int) : CompositeClassVisitorFactory<NetworkInterceptionHelperVisitor> {
    override fun createClassVisitor(nextVisitor: ClassVisitor): NetworkInterceptionHelperVisitor {
        return NetworkInterceptionHelperVisitor(asmVersion, nextVisitor)
    }
}
