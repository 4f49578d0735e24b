package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.MethodInsnNode

/**
 * Responsible for creating a static method invocation instruction from a static method in a given classname.
 * @param method the [AsmMethod] represented by the MethodInsnNode
 */
fun AsmClass.createStaticMethodInvocation(method: AsmMethod) =
    MethodInsnNode(
        Opcodes.INVOKESTATIC,
        name, // class name
        method.name,
        method.descriptor,
        false,
    )
