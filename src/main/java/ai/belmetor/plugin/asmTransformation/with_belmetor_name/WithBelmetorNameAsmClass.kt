/*
 * Describes the WithBelmetorName type and its single getBelmetorName method, which takes no
 * arguments and returns a String. It can also generate a MethodNode that implements that method by
 * returning a fixed string.
 */
package ai.belmetor.plugin.asmTransformation.with_belmetor_name

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.getDescriptor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodNode

internal object WithBelmetorNameAsmClass : AsmClass() {

    override val name = "ai/belmetor/apm/util/WithBelmetorName"
    val getBelmetorNameMethod = "getBelmetorName"
    private val getBelmetorNameDescriptor =
        "()" + String::class.java.getDescriptor()

    override val methods = arrayOf(
        AsmMethod(
            null,
            getBelmetorNameMethod,
            getBelmetorNameDescriptor
        )
    )

    /**
     * Builds a public getBelmetorName() that returns the given name as a constant string.
     */
    fun createMethodNodeForGetBelmetorNameMethod(name: String): MethodNode {

        val methodNode = MethodNode(
            Opcodes.ACC_PUBLIC,
            getBelmetorNameMethod,
            getBelmetorNameDescriptor,
            null,
            null
        )

        methodNode.visitCode()

        // LDC with a String pushes that literal from the constant pool, so every call returns the
        // same text.
        methodNode.visitLdcInsn(
            name
        )
        methodNode.visitInsn(Opcodes.ARETURN)

        // Only the one constant is ever on the stack, which is why maxStack is 1.
        methodNode.visitMaxs(/* maxStack = */ 1, /* maxLocals = */ 0)
        methodNode.visitEnd()

        return methodNode
    }
}
