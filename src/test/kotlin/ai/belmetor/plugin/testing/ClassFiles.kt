package ai.belmetor.plugin.testing

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.MethodInsnNode
import org.objectweb.asm.tree.MethodNode
import org.objectweb.asm.tree.analysis.Analyzer
import org.objectweb.asm.tree.analysis.BasicVerifier
import org.objectweb.asm.util.CheckClassAdapter
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.URLClassLoader
import java.util.zip.ZipFile

/** The class files of a jar or a class folder, by internal name. */
fun classesIn(file: File): Map<String, ByteArray> =
    if (file.isDirectory) {
        // Relative paths give internal names: com/x/A.class under the folder becomes com/x/A.
        file.walk().filter { it.name.endsWith(".class") }
            .associate { it.relativeTo(file).path.removeSuffix(".class") to it.readBytes() }
    } else {
        // associate reads every entry before use closes the zip.
        ZipFile(file).use { zip ->
            zip.entries().asSequence().filter { it.name.endsWith(".class") }
                .associate { it.name.removeSuffix(".class") to zip.getInputStream(it).readBytes() }
        }
    }

fun ByteArray.classNode() = ClassNode().also { ClassReader(this).accept(it, 0) }

/**
 * Overloads share a name, so the descriptor is needed; throws unless exactly one method matches.
 */
fun ClassNode.method(name: String, desc: String): MethodNode = methods.single { it.name == name && it.desc == desc }

/** The method's calls, in order, as "owner.name descriptor". */
fun MethodNode.calls() = instructions.filterIsInstance<MethodInsnNode>().map { "${it.owner}.${it.name}${it.desc}" }

/**
 * What ASM's verifier finds wrong with each class, types resolved from [classpath]; a class whose
 * types are not all there gets the checks that need no types.
 */
fun verifyClasses(classes: Map<String, ByteArray>, classpath: List<File> = emptyList()): Map<String, String> {
    // The parent is the test's loader, so JDK and test-classpath types resolve without being
    // listed.
    val loader = URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ClassFiles::class.java.classLoader)
    return classes.mapValues { (_, bytes) ->
        val report = try {
            // With dump off only problems are printed; an empty report means the class passed.
            StringWriter().also { CheckClassAdapter.verify(ClassReader(bytes), loader, false, PrintWriter(it)) }.toString()
        } catch (missingType: NoClassDefFoundError) {
            null
        }
        // ClassNotFoundException in the report means a type was missing, so the type-free check
        // replaces it.
        if (report != null && "ClassNotFoundException" !in report) report else basicVerify(bytes.classNode())
    }.filterValues { it.isNotEmpty() }
}

/** Checks the stack and local types of every method without loading the types it names. */
private fun basicVerify(node: ClassNode) = node.methods.mapNotNull { method ->
    runCatching { Analyzer(BasicVerifier()).analyze(node.name, method) }.exceptionOrNull()?.let { "${method.name}: $it" }
}.joinToString("\n")

private object ClassFiles

/** Writes a class made with ASM into [dir]; [body] adds its members. */
fun writeClass(
    dir: File,
    name: String,
    superName: String = "java/lang/Object",
    access: Int = Opcodes.ACC_PUBLIC,
    body: ClassVisitor.() -> Unit = {},
): File {
    // Computes maximum stack and locals but no frames, so methods must not branch.
    val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
    writer.visit(Opcodes.V1_8, access or Opcodes.ACC_SUPER, name, null, superName, null)
    writer.body()
    writer.visitEnd()
    return File(dir, "$name.class").apply { parentFile.mkdirs(); writeBytes(writer.toByteArray()) }
}

/** Adds a method with a straight-line [code] (no frames needed). */
fun ClassVisitor.method(name: String, desc: String, access: Int = Opcodes.ACC_PUBLIC or Opcodes.ACC_STATIC, code: MethodVisitor.() -> Unit) {
    visitMethod(access, name, desc, null, null).apply {
        visitCode()
        code()
        // Zeros are placeholders that writeClass's writer recomputes.
        visitMaxs(0, 0)
        visitEnd()
    }
}
