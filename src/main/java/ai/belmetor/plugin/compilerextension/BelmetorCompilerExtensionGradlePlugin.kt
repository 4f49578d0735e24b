/*
 * Connects the compiler extension to Kotlin Gradle builds. On apply it makes sure the belmetor
 * extension exists, and it enables the compiler extension for a compilation only when that
 * extension names a version. For each enabled compilation it passes three configuration flags as
 * subplugin options. isApplicable stores the version in a field that getPluginArtifact reads
 * later, so the artifact relies on isApplicable having run first. Option values are read inside a
 * provider, so they reflect the extension's settings at the time the provider is queried.
 */
package ai.belmetor.plugin.compilerextension

import ai.belmetor.plugin.compilerextension.OptionKeys.OPTION_ENABLED_COMPOSE_AUTO_TAGGING
import ai.belmetor.plugin.compilerextension.OptionKeys.OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS
import ai.belmetor.plugin.compilerextension.OptionKeys.OPTION_SUPPRESS_COMPATIBILITY_CHECK
import ai.belmetor.plugin.utilities.createBelmetorExtensionIfNotCreated
import ai.belmetor.plugin.utilities.belmetorExtension
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilerPluginSupportPlugin
import org.jetbrains.kotlin.gradle.plugin.SubpluginArtifact
import org.jetbrains.kotlin.gradle.plugin.SubpluginOption

class BelmetorCompilerExtensionGradlePlugin : KotlinCompilerPluginSupportPlugin {

    /**
     * Written by isApplicable and read by getPluginArtifact. There is one field per plugin
     * instance, shared by every compilation it sees.
     */
    private var compilerExtensionVersion: String? = null
    override fun apply(target: Project) {
        // Creating the extension on apply lets it exist before compilations are configured.
        target.createBelmetorExtensionIfNotCreated()
        super.apply(target)
    }

    override fun applyToCompilation(kotlinCompilation: KotlinCompilation<*>): Provider<List<SubpluginOption>> {
        val project = kotlinCompilation.target.project
        val belmetorExtension = project.createBelmetorExtensionIfNotCreated()

        // The three settings are read and turned into strings only when the provider is queried,
        // not when applyToCompilation returns.
        return kotlinCompilation.target.project.provider {
            buildList {
                add(
                    SubpluginOption(
                        OPTION_ENABLE_EXTENSIONS_DEBUG_LOGS,
                        belmetorExtension.compilerExtensionConfigurations.enableDebugLogs.toString()
                    )
                )
                add(
                    SubpluginOption(
                        OPTION_SUPPRESS_COMPATIBILITY_CHECK,
                        belmetorExtension.compilerExtensionConfigurations.suppressCompatibilityCheck.toString()
                    )
                )
                add(
                    SubpluginOption(
                        OPTION_ENABLED_COMPOSE_AUTO_TAGGING,
                        belmetorExtension.compilerExtensionConfigurations.enableComposeAutoTagging.toString()
                    )
                )
            }
        }
    }

    override fun getCompilerPluginId(): String {
        return "ai.belmetor.compiler-extension"
    }

    override fun getPluginArtifact(): SubpluginArtifact {
        return SubpluginArtifact(
            groupId = "ai.belmetor.library",
            artifactId = "belmetor-compiler-extension",
            version = compilerExtensionVersion.toString()
        )
    }

    override fun isApplicable(kotlinCompilation: KotlinCompilation<*>): Boolean {
        val belmetorExtension = kotlinCompilation.target.project.belmetorExtension
        compilerExtensionVersion = belmetorExtension?.compilerExtensionConfigurations?.version
        // A missing extension or a null version returns false, which keeps the compiler extension
        // out of that compilation.
        return compilerExtensionVersion != null
    }
}
