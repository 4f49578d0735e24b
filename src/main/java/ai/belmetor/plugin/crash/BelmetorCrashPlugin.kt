package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.utilities.getConfigurations
import ai.belmetor.plugin.crash.utilities.getUploadRegistry
import ai.belmetor.plugin.crash.utilities.isGuardSquareDexGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareProGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isMinificationEnabled
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import ai.belmetor.plugin.utilities.createBelmetorExtensionIfNotCreated
import ai.belmetor.plugin.utilities.androidExtension
import ai.belmetor.plugin.utilities.log
import org.gradle.api.Plugin
import org.gradle.api.Project

private const val ANDROID_APPLICATION_PLUGIN_NAME = "com.android.application"

internal class BelmetorCrashPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val belmetorExtension = project.createBelmetorExtensionIfNotCreated()
        // The logger is initialized before the variant callbacks are set up, so their log calls
        // run after init.
        BelmetorPluginLogger.init(belmetorExtension)
        project.run {
            // withPlugin runs the block when the application plugin is applied, whether before or
            // after this plugin, so projects without it get no crash tasks.
            pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN_NAME) {
                androidExtension?.apply {
                    onVariants {
                        val isVariantObfuscationEnabled = it.isMinificationEnabled(
                            project,
                            belmetorExtension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled
                        )
                        val isVariantWhitelisted =
                            it.getConfigurations(belmetorExtension).isWhitelisted
                        log(
                            """
                    [BelmetorPlugin-CR] Configuring variant: ${it.name}
                        ProGuard Obf. Enabled: ${it.isGuardSquareProGuardMinificationEnabled(project)}
                        DexGuard Obf. Enabled: ${it.isGuardSquareDexGuardMinificationEnabled(project)}
                        AGP Obf. Enabled: ${it.isMinifyEnabled}
                        Obf. Enabled: $isVariantObfuscationEnabled
                        Is whitelisted: $isVariantWhitelisted
                        GuardSquare support Enabled: ${belmetorExtension.crashReportingConfigurations.experimentalGuardSquareSupportEnabled}
                """.trimIndent()
                        )

                        // Both flags must hold; for example, a minified but non-whitelisted
                        // variant is logged and then skipped.
                        if (isVariantObfuscationEnabled && isVariantWhitelisted) {
                            val uploadRegistry =
                                it.getUploadRegistry(project, belmetorExtension).also { uploadRegistry ->
                                    log("[BelmetorPlugin-CR] Created Registry: $uploadRegistry")
                                }
                            // A null registry registers no upload task, but the config task below
                            // is still attempted.
                            uploadRegistry?.registerUploadTask()

                            ConfigParserRegistryFactory.getConfigParserRegistry(
                                project,
                                it,
                            )?.registerConfigTask()
                        }
                    }
                }
            }
        }
    }
}
