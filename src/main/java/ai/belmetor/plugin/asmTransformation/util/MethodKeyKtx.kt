package ai.belmetor.plugin.asmTransformation.util

import ai.belmetor.plugin.asmTransformation.AsmMethod
import org.objectweb.asm.tree.MethodNode

/**
 * Key of a method in the lookup maps: its name and descriptor as "name-descriptor", so overloads
 * get keys of their own.
 */
fun genKey(name: String?, desc: String?) = "$name-$desc"

/**
 * Must give the same string as genKey on a call's name and desc, because lookups build keys that
 * way.
 */
fun AsmMethod.getKey() = genKey(name, descriptor)

fun MethodNode.getKey() = genKey(name, desc)

val AsmMethod.key: String
    /**
     * Without this JVM name, the getter would compile to the same static method as getKey above.
     */
    @JvmName("methodKey") get() = getKey()
