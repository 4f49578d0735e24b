package ai.belmetor.plugin.asmTransformation.network_interception_helper

import org.objectweb.asm.tree.FieldNode

/**
 * Matches by name and descriptor "Z", so a non-boolean field of that name is ignored.
 */
internal fun isPluginFlagEnabledField(node: FieldNode) = node.name == NetworkInterceptionHelperAsmClass.IS_PLUGIN_FLAG_ENABLED_FIELD && node.desc == "Z"
