/*
 * Finds the Belmetor config JSON among the variant's source-set raw resources and puts its domain
 * into the shared BelmetorDomainProvider state. UploadProguardMappingFileTask reads that state
 * when no explicit upload URL is set, so the domain only takes effect if this task runs before the
 * upload. Candidate paths are built from the project directory, flavor and build type, then
 * checked in order. The search stops at the first file that exists.
 */
package ai.belmetor.plugin.crash.tasks

import ai.belmetor.plugin.crash.utilities.BelmetorDomainProvider
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import groovy.json.JsonSlurper
import java.io.File
import java.util.Locale
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

/**
 * Reads the domain from the first belmetor_config.json found under res/raw and stores it for the
 * mapping upload task.
 */
internal abstract class BelmetorConfigTask : DefaultTask() {
    @get:Input
    abstract val projectDir: Property<String>

    @get:Input
    abstract val flavorName: Property<String>

    @get:Input
    abstract val buildType: Property<String>

    companion object {
        private const val BELMETOR_DOMAIN_JSON_FIELD = "belmetor-domain"
        private const val JSON_FILE_NAME = "belmetor_config.json"
    }

    @TaskAction
    fun getBelmetorConfig() {
        // Only the one configured flavor is passed, so the reduce below returns that flavor name
        // unchanged.
        val possibleConfigFileLocations = getPossibleConfigLocations(
            projectDir.get(),
            buildType.get(),
            listOf(flavorName.get()),
        )
        possibleConfigFileLocations.forEach { path ->
            val configFile = File(path)

            if (configFile.exists()) {
                BelmetorPluginLogger.instance?.log("Reading config from ${configFile.absolutePath}")

                // Read errors, a root that is not a JSON object, and a non-string domain value are
                // all swallowed here, leaving the provider's domain untouched. A missing key
                // likewise sets nothing.
                runCatching {
                    val jsonSlurper = JsonSlurper()
                    val config = jsonSlurper.parse(configFile.readText(Charsets.UTF_8)
                        .toByteArray(Charsets.UTF_8)) as Map<*, *>
                    (config[BELMETOR_DOMAIN_JSON_FIELD] as String?)?.let {
                        BelmetorPluginLogger.instance?.log("setting belmetor domain to $it")
                        BelmetorDomainProvider.belmetorDomain = it
                    }
                }
                // The return sits outside runCatching, so the first existing file ends the search
                // even when it yields no domain, and lower-priority locations are never read.
                return // Will only read the first possible config file
            }
        }
    }

    /**
     * Candidate locations of the config file, from the most specific source set to main.
     */
    private fun getPossibleConfigLocations(
        projectDir: String,
        buildType: String?,
        flavorNames: List<String>?,
    ): List<String> =
        mutableListOf<String>().apply {
            // Joins flavor names in camel case, e.g. free and arm give freeArm.
            val flavor = flavorNames?.stream()?.reduce("") { f1, f2 ->
                f1 + (if (f1.isEmpty()) f2 else f2.capitalize(Locale.getDefault()))
            }
            // With flavor free and build type debug the order is src/freeDebug, src/free,
            // src/debug, src/main; distinct() drops any path that repeats.
            add("$projectDir/src/$flavor${buildType?.capitalize(Locale.getDefault())}")
            add("$projectDir/src/$flavor")
            add("$projectDir/src/$buildType")
            add("$projectDir/src/main")
        }.distinct()
            .map { "$it/res/raw/$JSON_FILE_NAME" }
            .toList()
}
