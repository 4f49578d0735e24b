/*
 * Plays Gradle's launcher and AGP's task runner for the sample app, and no more: evaluates its
 * build.gradle with the real Gradle and AGP, lists what the Belmetor plugins registered for each
 * variant, runs AGP's instrumentation for the release variant over the given jars or class folders,
 * and runs the release variant's config and upload tasks.
 *
 * Arguments: <copy of examples/sample-app> <jar or class folder>...
 */
package sample

import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.classesIn
import org.objectweb.asm.ClassReader
import org.objectweb.asm.util.TraceClassVisitor
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

/** A class as text, without frames and debug information, which a rewrite by ASM alone changes. */
private fun text(bytes: ByteArray) = StringWriter().also {
    // Max stack and max locals are dropped as well, so a class that ASM only read and wrote back
    // is not counted as changed.
    ClassReader(bytes).accept(TraceClassVisitor(PrintWriter(it)), ClassReader.SKIP_FRAMES or ClassReader.SKIP_DEBUG)
}.toString().lines().filterNot { "MAXSTACK" in it || "MAXLOCALS" in it }

fun main(args: Array<String>) {
    // Gradle's services keep threads alive: end the process as the launcher does, also when a step throws.
    exitProcess(runCatching { runSample(args) }.getOrElse { it.printStackTrace(); 1 })
}

private fun runSample(args: Array<String>): Int {
    val build = AndroidBuild(File(args[0])).evaluate()
    // Sorted so the output is the same from run to run.
    for (variant in build.variants.keys.sorted()) {
        println("== variant $variant")
        println("  Belmetor tasks: ${build.project.tasks.names.filter { "Belmetor" in it && it.contains(variant, ignoreCase = true) }}")
        // Gradle instantiates managed types as generated subclasses named with a _Decorated
        // suffix; stripping it prints the declared class name.
        println("  visitor factories: ${build.visitors(variant).map { it.javaClass.name.removeSuffix("_Decorated") }}")
    }

    println("== instrumentation of the release variant")
    for (input in args.drop(1).map(::File)) {
        val before = classesIn(input)
        val output = build.instrument("release", input)
        // A class with no counterpart in the input counts as changed.
        val changed = classesIn(output).filter { (name, bytes) -> before[name]?.let { text(it) != text(bytes) } ?: true }.keys
        println("  ${input.name} -> $output: ${changed.size} of ${before.size} classes changed")
        changed.sorted().forEach { println("    $it") }
    }

    println("== release config and mapping upload")
    // The upload reads the domain the config task stores, so order matters. The first failure ends
    // the list, so the upload never runs after a failed config task.
    val failure = listOf("processBelmetorConfigForrelease", "uploadBelmetorReleaseAgpProGuardMappingFile").firstNotNullOfOrNull { task ->
        runCatching { build.run(task) }.exceptionOrNull()?.let { "$task failed: ${it.message}" }
            .also { println("  $task: ${it ?: "done"}") }
    }
    return if (failure != null) 1 else 0
}
