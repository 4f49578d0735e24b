/*
 * Contract for rewriting one ASM MethodNode, returning a Boolean result.
 */
package ai.belmetor.plugin.asmTransformation

import org.objectweb.asm.tree.MethodNode

interface MethodNodeTransformer {
    fun performTransformations(methodNode: MethodNode): Boolean
}
