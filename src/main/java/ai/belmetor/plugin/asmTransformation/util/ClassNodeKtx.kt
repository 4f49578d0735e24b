/*
 * Deep-copies a ClassNode by replaying it through accept into a fresh node.
 */
package ai.belmetor.plugin.asmTransformation.util

import org.objectweb.asm.tree.ClassNode

fun ClassNode.clone(): ClassNode {
    val cn = ClassNode()
    this.accept(cn)
    return cn
}
