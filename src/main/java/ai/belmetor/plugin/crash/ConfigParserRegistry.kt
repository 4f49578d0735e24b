package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.BelmetorConfigTask

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * Responsible for registering the [BelmetorConfigTask] and connecting it to a specific obfuscation task based on the used tool.
 * Each subclass handles its own tool and integrates the same [BelmetorConfigTask].
 */
internal abstract class ConfigParserRegistry {
    /**
     * Creates a new [BelmetorConfigTask] for the given variant.
     *
     * @param project The project to create the task for.
     * @param variant The variant to create the task for.
     */
    protected fun createConfigParserTask(
        project: Project,
        variant: ApplicationVariant,
    ): TaskProvider<BelmetorConfigTask> {
        // The variant name is used as-is here, so "release" gives "processBelmetorConfigForrelease";
        // registering twice for one variant fails because task names must be unique.
        return project.tasks.register("processBelmetorConfigFor${variant.name}", BelmetorConfigTask::class.java) {
            // Values are set on lazy properties inside the configuration block, which runs only
            // when the task is realized.
            projectDir.set(project.projectDir.absolutePath)
            flavorName.set(variant.flavorName)
            buildType.set(variant.buildType)
        }
    }

    abstract fun registerConfigTask()
}
