package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.utilities.findTaskOrNull

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project

/**
 * Responsible for integrating the [BelmetorConfigTask] with the AGP ProGuard task.
 */
internal class AGPProGuardConfigParserRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
) : ConfigParserRegistry() {
    override fun registerConfigTask() {
        // The config task is registered eagerly so it exists before any minify task is looked up.
        val configTask = createConfigParserTask(project = project, variant = variant)

        // Minify tasks are created by the Android plugin during configuration, so the lookup waits
        // until evaluation ends; if neither name exists, nothing is wired.
        project.afterEvaluate {
            // Whichever minify task exists for the variant (R8 or ProGuard) depends on the config task.
            findTaskOrNull(
                names =
                    listOf(
                        "minify${variant.name.capitalize()}WithR8",
                        "minify${variant.name.capitalize()}WithProguard",
                    )
            )?.configure { dependsOn(configTask) }
        }
    }
}
