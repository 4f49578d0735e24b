/*
 * Creates the config-processing task for a variant and, after evaluation, makes the variant's
 * ProGuard transform task depend on it, so the config is processed before that transform runs.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.BelmetorConfigTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.utilities.findTaskOrNull

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project

/**
 * Responsible for integrating the [BelmetorConfigTask] with the Guard Square ProGuard task.
 */
internal class GuardSquareProGuardConfigParserRegistry(
    private val project: Project,
    private val variant: ApplicationVariant,
) : ConfigParserRegistry() {
    override fun registerConfigTask() {
        val configTask = createConfigParserTask(project = project, variant = variant)

        project.afterEvaluate {
            // Only one task name is tried; for example, variant "release" looks up
            // "transformClassesAndResourcesWithProguardTransformForRelease".
            findTaskOrNull(
                names = listOf(
                    "transformClassesAndResourcesWithProguardTransformFor${variant.name.capitalize()}"
                )
            )?.configure { dependsOn(configTask) }
        }
    }
}
