/*
 * Makes the variant's DexGuard task, for APK or AAB builds, depend on a newly created
 * config-processing task, so the config is processed before DexGuard runs.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.BelmetorConfigTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.utilities.findTaskOrNull

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project

/**
 * Responsible for integrating the [BelmetorConfigTask] with the DexGuard task.
 */
internal class DexGuardConfigParserRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
) : ConfigParserRegistry() {
    override fun registerConfigTask() {
        val configTask = createConfigParserTask(project = project, variant = variant)

        // Deferred to afterEvaluate so tasks registered during evaluation can be found; a null
        // lookup leaves nothing wired.
        project.afterEvaluate {
            findTaskOrNull(
                names = listOf(
                    "dexguardApk${variant.name.capitalize()}",
                    "dexguardAab${variant.name.capitalize()}"
                )
            )?.configure {
                dependsOn(configTask)
            }
        }
    }
}
