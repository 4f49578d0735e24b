package ai.belmetor.plugin.crash.utilities

import ai.belmetor.plugin.crash.UploadTaskRegistry
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.newextensions.VariantConfigurationsImpl
import ai.belmetor.plugin.utilities.findTaskOrNull
import ai.belmetor.plugin.utilities.findTasks
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * Plugin ids checked with hasPlugin on the project.
 */
private const val GUARD_SQUARE_PROGUARD_PLUGIN_ID = "com.guardsquare.proguard"
private const val GUARD_SQUARE_DEXGUARD_PLUGIN_ID = "dexguard"

/**
 * The variant's settings after the build script's `variantConfigurations` rule has run on them.
 */
internal fun ApplicationVariant.getConfigurations(extension: BelmetorExtension) =
    VariantConfigurationsImpl(name).also(extension.crashReportingConfigurations.variantConfigurator)

internal fun ApplicationVariant.getUploadRegistry(project: Project, extension: BelmetorExtension) =
    UploadTaskRegistry.Factory.createUploadRegistry(project, this, extension)

/**
 * AGP's own minification counts always; the GuardSquare tools only when their support is enabled.
 */
internal fun ApplicationVariant.isMinificationEnabled(project: Project, guardSquareSupportEnabled: Boolean) =
    isAGPProGuardMinificationEnabled(project) || (guardSquareSupportEnabled &&
        (isGuardSquareProGuardMinificationEnabled(project) || isGuardSquareDexGuardMinificationEnabled(project)))

@Suppress("UNUSED_PARAMETER")
internal fun ApplicationVariant.isAGPProGuardMinificationEnabled(project: Project) = isMinifyEnabled

/**
 * Project-wide: true for every variant once the plugin is applied, whatever the build type.
 */
internal fun ApplicationVariant.isGuardSquareProGuardMinificationEnabled(project: Project) =
    project.pluginManager.hasPlugin(GUARD_SQUARE_PROGUARD_PLUGIN_ID)

internal fun ApplicationVariant.isGuardSquareDexGuardMinificationEnabled(project: Project) =
    project.pluginManager.hasPlugin(GUARD_SQUARE_DEXGUARD_PLUGIN_ID)

/**
 * The upload runs once the variant's R8 or ProGuard task has written the mapping file.
 */
internal fun hookWithAgpObfuscationTasks(task: TaskProvider<out Task>, project: Project, variant: ApplicationVariant) {
    // Looked up after evaluation, when the variant's tasks exist. If neither name is found,
    // nothing is hooked here.
    project.afterEvaluate {
        findTaskOrNull(
            listOf("minify${variant.name.capitalize()}WithR8", "minify${variant.name.capitalize()}WithProguard")
        )?.configure { finalizedBy(task) }
    }
}

/**
 * The upload runs once the variant's APK or bundle has been built, when the GuardSquare tool has
 * written its mapping file.
 */
internal fun TaskProvider<out Task>.hookWithAssembleTasks(project: Project, variant: ApplicationVariant) {
    project.afterEvaluate {
        // For variant release this hooks assembleRelease and bundleRelease. finalizedBy runs the
        // upload only when the hooked task is in the build, and also when that task fails.
        findTasks(listOf("assemble${variant.name.capitalize()}", "bundle${variant.name.capitalize()}"))
            .forEach { it.configure { finalizedBy(this@hookWithAssembleTasks) } }
    }
}
