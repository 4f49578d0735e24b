package ai.belmetor.plugin.asmTransformation.util

import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.util.Textifier
import org.objectweb.asm.util.TraceMethodVisitor

/**
 * Copies by replaying this method into a fresh MethodNode that has the same access, name,
 * descriptor, signature and exceptions.
 */
fun MethodNode.clone(): MethodNode {
    val mn = MethodNode(access, name, desc, signature, exceptions.toTypedArray())
    this.accept(mn)
    return mn
}

/**
 * Renders the method's instructions as readable text for logging.
 */
fun MethodNode.asString(): String {
    val printer = Textifier()
    val methodPrinter = TraceMethodVisitor(printer)
    this.accept(methodPrinter)
    return printer.text.toString()
}

/**
 * Compares only name, descriptor and generic signature, never the bodies.
 */
fun MethodNode.matches(methodNode: MethodNode) : Boolean {
    return this.name == methodNode.name &&
            this.desc == methodNode.desc &&
            this.signature == methodNode.signature
}
