/*
 * Evaluates an Android app build that applies the Kotlin Android plugin and four plugins under
 * test, then inspects every Kotlin compile task and the compiler plugin classpath configurations.
 * The compilerExtension block in the generated build.gradle drives each case. A version turns the
 * extension on, and enableDebugLogs both sets a compiler option and decides whether log lines
 * reach the console while the build evaluates.
 */
package ai.belmetor.plugin.compilerextension

import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.appBuildGradle
import org.jetbrains.kotlin.gradle.tasks.AbstractKotlinCompile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

private val plugins = listOf(
    "org.jetbrains.kotlin.android", "ai.belmetor.library", "ai.belmetor.apm", "ai.belmetor.crash", "ai.belmetor.compiler-extension"
)

class KotlinBuildTest {

    // Collects Kotlin compile tasks of any concrete class, so debug and release compilations are
    // both covered.
    private fun AndroidBuild.kotlinCompileTasks() = project.tasks.withType(AbstractKotlinCompile::class.java).toList()

    @Test
    fun `every kotlin compilation gets the compiler extension with its options and artifact`() {
        val build = AndroidBuild().evaluate(appBuildGradle(plugins, "compilerExtension { version = '1.2.3'; enableDebugLogs = true }"))
        val tasks = build.kotlinCompileTasks()
        assertTrue(tasks.map { it.name }.containsAll(listOf("compileDebugKotlin", "compileReleaseKotlin")), tasks.toString())
        for (task in tasks) {
            // Keeps only the options filed under the extension's plugin id; orEmpty turns a task
            // with no such entry into an empty list, so the map comparison fails instead of
            // throwing.
            val options = task.pluginOptions.get().flatMap { it.allOptions()["ai.belmetor.compiler-extension"].orEmpty() }
            assertEquals(
                mapOf("debugLogsEnabled" to "true", "compatibilityCheckSuppressionEnabled" to "false", "composeAutoTaggingEnabled" to "true"),
                options.associate { it.key to it.value },
                task.name
            )
        }
        // Flattens every compiler plugin classpath configuration into "configuration
        // group:name:version" strings, so one membership check covers both the configuration and
        // the artifact.
        val artifacts = build.project.configurations.filter { it.name.startsWith("kotlinCompilerPluginClasspath") }
            .flatMap { configuration -> configuration.dependencies.map { "${configuration.name} ${it.group}:${it.name}:${it.version}" } }
        for (compilation in listOf("Debug", "Release")) {
            assertTrue("kotlinCompilerPluginClasspath$compilation ai.belmetor.library:belmetor-compiler-extension:1.2.3" in artifacts, artifacts.toString())
        }
    }

    @Test
    fun `without a version no compilation gets the compiler extension`() {
        // The block has settings but no version, so no compile task may carry any option under the
        // extension's id.
        val build = AndroidBuild().evaluate(appBuildGradle(plugins, "compilerExtension { enableDebugLogs = true }"))
        for (task in build.kotlinCompileTasks()) {
            assertTrue(task.pluginOptions.get().none { "ai.belmetor.compiler-extension" in it.allOptions() }, task.name)
        }
    }

    // Swaps System.out for an in-memory stream while the build evaluates, and restores it in
    // finally so a failing evaluation does not leave later tests printing into the buffer.
    private fun printedWhileEvaluating(belmetor: String): String {
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        try {
            AndroidBuild().evaluate(appBuildGradle(plugins, belmetor))
        } finally {
            System.setOut(stdout)
        }
        return printed.toString()
    }

    @Test
    fun `debug logs are printed only when enabled`() {
        val logs = printedWhileEvaluating("setDebugLogsEnabled(true)")
        assertTrue("BelmetorPlugin:  [BelmetorPlugin-CR] Configuring variant: release" in logs, logs)
        // An empty block leaves debug logs off, so not even the log prefix may appear.
        assertFalse("BelmetorPlugin: " in printedWhileEvaluating(""))
    }
}
