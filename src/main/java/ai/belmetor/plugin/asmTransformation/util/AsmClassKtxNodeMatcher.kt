/*
 * Tests whether an instruction refers to a member of this AsmClass. It can be a call whose owner,
 * name and descriptor fit, or a GETFIELD of a known field. The name-based checks look the name up
 * in methodMap or fieldMap first, and an unknown name yields false.
 */
package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.FieldInsnNode
import org.objectweb.asm.tree.MethodInsnNode

internal fun AsmClass.matchesMethodCall(methodName: String, methodInst: AbstractInsnNode): Boolean {
    if (methodInst !is MethodInsnNode) {
        return false
    } else if (methodMap[methodName].isNullOrEmpty()) {
        return false
    } else {
        return methodInst.owner == name &&
            methodInst.name == methodName &&
            methodMap[methodName]
                ?.map { it.descriptor }
                ?.contains(methodInst.desc) ?: false
    }
}

/**
 * Checks against one given AsmMethod and never consults methodMap.
 */
internal fun AsmClass.matchesMethodCall(
    asmMethod: AsmMethod,
    methodInst: AbstractInsnNode
) = methodInst is MethodInsnNode &&
        methodInst.owner == name &&
        methodInst.name == asmMethod.name &&
        methodInst.desc == asmMethod.descriptor

internal fun AsmClass.matchesFieldLoad(fieldName: String, methodInst: AbstractInsnNode): Boolean {
    if (methodInst !is FieldInsnNode) {
        return false
    } else if (fieldMap[fieldName] == null) {
        return false
    } else {
        return methodInst.owner == name &&
            methodInst.name == fieldName &&
            fieldMap[fieldName]!!.descriptor.contains(methodInst.desc) &&
            methodInst.opcode == Opcodes.GETFIELD
    }
}
