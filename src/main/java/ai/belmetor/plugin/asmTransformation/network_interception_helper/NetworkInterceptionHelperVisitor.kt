/*
 * When the visited class is the interceptor helper, turns its boolean plugin flag field on by
 * giving it a constant value of 1. Any other class, or a helper class without a matching field,
 * passes through with its fields untouched.
 */
package ai.belmetor.plugin.asmTransformation.network_interception_helper

import ai.belmetor.plugin.asmTransformation.CompositeClassNode
import ai.belmetor.plugin.asmTransformation.util.BOOL_DESCRIPTOR
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.tree.FieldNode

class NetworkInterceptionHelperVisitor(asmVersion: Int, classVisitor: ClassVisitor) : CompositeClassNode(asmVersion, classVisitor) {
    override fun performTransformations() {
        fields.takeIf { name == NetworkInterceptionHelperAsmClass.name }
                ?.firstOrNull { isPluginFlagEnabledField(it) }
                ?.also {
                    BelmetorPluginLogger.instance?.log("transforming the value of ApmNetworkInterceptorHelper.${NetworkInterceptionHelperAsmClass.IS_PLUGIN_FLAG_ENABLED_FIELD}")
                    // Class files store boolean constants as ints, so 1 stands for true.
                    it.value = 1
                }
    }
}

/**
 * A field with this name but any other descriptor is ignored.
 */
internal fun isPluginFlagEnabledField(node: FieldNode) = node.name == NetworkInterceptionHelperAsmClass.IS_PLUGIN_FLAG_ENABLED_FIELD && node.desc == BOOL_DESCRIPTOR
