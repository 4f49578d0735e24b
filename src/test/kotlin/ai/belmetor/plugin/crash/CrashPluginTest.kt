package ai.belmetor.plugin.crash

import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.MappingServer
import ai.belmetor.plugin.testing.appBuildGradle
import com.android.build.api.artifact.SingleArtifact
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/**
 * Both names embed the variant; the config task has the variant name in lower case.
 */
private const val UPLOAD_TASK = "uploadBelmetorReleaseAgpProGuardMappingFile"
private const val CONFIG_TASK = "processBelmetorConfigForrelease"

class CrashPluginTest {

    companion object {
        private val server = MappingServer("test-token")

        @JvmStatic
        @AfterAll
        fun stopServer() = server.close()
    }

    /**
     * The crash plugin is always applied after any extra plugins, and the crashReporting block
     * follows the other plugin settings.
     */
    private fun build(crashReporting: String, android: String = "", plugins: List<String> = emptyList(), belmetor: String = "") =
        AndroidBuild().evaluate(
            appBuildGradle(plugins + "ai.belmetor.crash", "$belmetor\ncrashReporting { $crashReporting }", android)
        )

    /**
     * Settings that let an upload reach the test server; extra is appended inside the same block.
     */
    private fun uploading(extra: String = "") =
        "appToken = '${server.token}'; autoUploadEnabled = true; uploadUrl = '${server.url}'; $extra"

    private fun AndroidBuild.task(name: String): Task = project.tasks.getByName(name)

    /**
     * True when the task's finalizedBy set resolves to a task with that name, so the named task
     * runs after this one.
     */
    private fun Task.isFinalizedBy(name: String) = finalizedBy.getDependencies(this).any { it.name == name }

    /**
     * Only dependencies declared as task providers are matched here; a dependency added by name or
     * as a Task object is not seen.
     */
    private fun Task.dependsOnTask(name: String) = dependsOn.any { (it as? TaskProvider<*>)?.name == name }

    private fun accepted() = server.lines().count { "accepted" in it }

    private fun AndroidBuild.agpMapping(text: String) =
        variants.getValue("release").artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE).get().asFile
            .apply { parentFile.mkdirs(); writeText(text) }

    @Test
    fun `upload sends the minifier's mapping, or the custom one, after minification`() {
        val build = build(uploading())
        assertTrue(build.task("minifyReleaseWithR8").isFinalizedBy(UPLOAD_TASK))
        val mapping = build.agpMapping("com.example.App -> a:\n")
        build.run(UPLOAD_TASK)
        val (fields, entries) = server.upload(accepted())
        assertEquals(mapOf("mapping.txt" to "com.example.App -> a:\n"), entries)
        assertEquals("android", fields["os"])
        assertEquals("7", fields["app_version_code"])
        assertEquals("1.7", fields["app_version_name"])
        // After the upload the mapping folder holds only mapping.txt, so the task leaves no extra
        // file beside it.
        assertEquals(listOf("mapping.txt"), mapping.parentFile.list()!!.toList())

        // A custom path replaces the AGP mapping and is sent under its own file name, and no zip
        // is left in the custom folder.
        val custom = build(uploading("variantConfigurations { it.setCustomMappingFilePath('custom/release-mapping.txt') }"))
        custom.file("custom/release-mapping.txt", "com.example.Custom -> b:\n")
        custom.run(UPLOAD_TASK)
        assertEquals(mapOf("release-mapping.txt" to "com.example.Custom -> b:\n"), server.upload(accepted()).second)
        assertFalse(File(custom.dir, "custom/belmetor-release-mapping.zip").exists())
    }

    @Test
    fun `only obfuscated whitelisted variants get an upload task`() {
        val minifiedDebug = "buildTypes { debug { minifyEnabled true } }"
        // Debug is minified too, but without whitelisting only release gets an upload task.
        val default = build(uploading(), minifiedDebug)
        assertNull(default.project.tasks.findByName("uploadBelmetorDebugAgpProGuardMappingFile"))
        assertTrue(default.project.tasks.findByName(UPLOAD_TASK) != null)

        val whitelisted = build(uploading("variantConfigurations { it.setWhitelisted(true) }"), minifiedDebug)
        assertTrue(whitelisted.project.tasks.findByName("uploadBelmetorDebugAgpProGuardMappingFile") != null)

        // With release not minified, neither the upload task nor the config task is registered.
        val notMinified = build(uploading(), "buildTypes { release { minifyEnabled false } }")
        assertNull(notMinified.project.tasks.findByName(UPLOAD_TASK))
        assertNull(notMinified.project.tasks.findByName(CONFIG_TASK))
    }

    /**
     * Columns: settings, whether a mapping is written, and the expected failure message. '' means
     * the task must succeed without any request reaching the server.
     */
    @ParameterizedTest
    @CsvSource(
        delimiter = '|',
        value = [
            "appToken = 'test-token'; autoUploadEnabled = false | true | ''",
            "autoUploadEnabled = true | true | Please add your application token to the plugin configuration.",
            "appToken = 'test-token'; autoUploadEnabled = true | false | Could not find mapping files.",
            "appToken = 'wrong-token'; autoUploadEnabled = true | true | Couldn't upload mapping files, response code: 401",
        ]
    )
    fun `upload task errors`(settings: String, withMapping: Boolean, error: String) {
        val build = build("$settings; uploadUrl = '${server.url}'")
        if (withMapping) build.agpMapping("com.example.App -> a:\n")
        // Line count before the run; with auto upload off, it must not change.
        val requests = server.lines().size
        if (error.isEmpty()) {
            build.run(UPLOAD_TASK)
            assertEquals(requests, server.lines().size)
        } else {
            val failure = assertThrows<Exception> { build.run(UPLOAD_TASK) }
            assertEquals(error, failure.message)
        }
    }

    @Test
    fun `config task reads the most specific domain before minification and the upload goes there`() {
        // Both the main and the release sources hold a config, and the release one must win; R8
        // must also wait for the config task.
        val build = AndroidBuild()
            .file("src/main/res/raw/belmetor_config.json", """{"belmetor-domain": "localhost:2"}""")
            .file("src/release/res/raw/belmetor_config.json", """{"belmetor-domain": "localhost:1"}""")
        build.evaluate(
            appBuildGradle(
                listOf("ai.belmetor.crash"),
                "setDebugLogsEnabled(true)\ncrashReporting { appToken = 'test-token'; autoUploadEnabled = true }"
            )
        )
        assertTrue(build.task("minifyReleaseWithR8").dependsOnTask(CONFIG_TASK))
        build.agpMapping("com.example.App -> a:\n")
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(printed, true))
        try {
            build.run(CONFIG_TASK)
            // The upload goes to the configured domain instead of the test server and is expected
            // to fail, but the debug log has already printed its target.
            assertThrows<Exception> { build.run(UPLOAD_TASK) }
        } finally {
            System.setOut(stdout)
        }
        // The host comes from the release config, with https and a fixed path added.
        assertTrue("Uploading to = https://localhost:1/api/web/public/mappings" in printed.toString(), printed.toString())
    }

    @ParameterizedTest
    @CsvSource(
        delimiter = '|',
        value = [
            "com.guardsquare.proguard | uploadBelmetorReleaseGuardSquareProGuardMappingFile | transformClassesAndResourcesWithProguardTransformForRelease | build/outputs/proguard/release/mapping/mapping.txt",
            "dexguard | uploadBelmetorReleaseGuardSquareDexGuardMappingFile | dexguardApkRelease | build/outputs/dexguard/mapping/bundle/release/mapping.txt",
        ]
    )
    fun `guardsquare tools get their upload task after assembly`(pluginId: String, uploadTask: String, toolTask: String, mappingPath: String) {
        val build = build(uploading("experimentalGuardSquareSupportEnabled = true"), "buildTypes { release { minifyEnabled false } }", listOf(pluginId))
        assertTrue(build.task("assembleRelease").isFinalizedBy(uploadTask))
        assertTrue(build.task(toolTask).dependsOnTask(CONFIG_TASK))
        build.file(mappingPath, "com.example.Guarded -> c:\n")
        build.run(uploadTask)
        assertEquals(mapOf("mapping.txt" to "com.example.Guarded -> c:\n"), server.upload(accepted()).second)

        // Without the experimental flag, the same plugin gets no upload task.
        val unsupported = build(uploading(), "buildTypes { release { minifyEnabled false } }", listOf(pluginId))
        assertNull(unsupported.project.tasks.findByName(uploadTask))
    }
}
