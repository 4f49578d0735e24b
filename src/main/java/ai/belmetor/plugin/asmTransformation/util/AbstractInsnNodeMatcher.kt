/*
 * Walks ASM instruction lists. The prevExecutableInsn and nextExecutableInsn helpers skip
 * neighbours whose opcode is -1, which in ASM marks labels, line numbers and frames. find steps
 * through the list with a traverser until the matcher accepts a node, the list ends, or depth
 * reaches zero. findPrev and findNext only fix the direction of that walk. The matches helpers
 * compare field and local-variable instructions by opcode and operands.
 */
package ai.belmetor.plugin.asmTransformation.util

import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Recursion restarts from the skipped node, so a run of pseudo-nodes is passed over; reaching the
 * list's start yields null.
 */
tailrec fun AbstractInsnNode.prevExecutableInsn(): AbstractInsnNode? {
    val prev =
        this.previous?.takeIf { it.opcode != -1 }
            ?: return this.previous?.prevExecutableInsn()

    return prev
}

tailrec fun AbstractInsnNode.nextExecutableInsn(): AbstractInsnNode? {
    val next =
        this.next?.takeIf { it.opcode != -1 }
            ?: return this.next?.nextExecutableInsn()

    return next
}

private tailrec fun AbstractInsnNode.find(
    traverser: (AbstractInsnNode) -> AbstractInsnNode?,
    matcher: (AbstractInsnNode) -> Boolean,
    depth: Int? = null,
): AbstractInsnNode? {
    // A null depth never reaches zero, so the search is unbounded; with depth 2, at most two nodes
    // are tested, and pseudo-nodes count toward that limit.
    if (depth == 0) {
        return null
    }
    val traversedNode = traverser(this) ?: return null

    if (matcher(traversedNode)) {
        return traversedNode
    }

    return traversedNode.find(
        traverser = traverser,
        matcher = matcher,
        depth = depth?.minus(1),
    )
}

internal fun AbstractInsnNode.findPrev(
    depth: Int? = null,
    matcher: (AbstractInsnNode) -> Boolean,
): AbstractInsnNode? = find(
    traverser = AbstractInsnNode::getPrevious,
    matcher = matcher,
    depth = depth,
)

internal fun AbstractInsnNode.findNext(
    depth: Int? = null,
    matcher: (AbstractInsnNode) -> Boolean,
): AbstractInsnNode? = find(
    traverser = AbstractInsnNode::getNext,
    matcher = matcher,
    depth = depth,
)

/**
 * Opcode is compared too, so a GETFIELD and a PUTFIELD of the same field do not match.
 */
fun FieldInsnNode.matches(insNode: AbstractInsnNode) =
    insNode is FieldInsnNode &&
        opcode == insNode.opcode &&
        name == insNode.name &&
        owner == insNode.owner &&
        desc == insNode.desc

fun VarInsnNode.matches(insNode: AbstractInsnNode) =
    insNode is VarInsnNode &&
        opcode == insNode.opcode &&
        `var` == insNode.`var`
