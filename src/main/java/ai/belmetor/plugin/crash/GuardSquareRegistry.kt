/*
 * Base for GuardSquare-based registries. It registers one mapping-upload task per variant, fills
 * the task's mapping files from the given provider, applies the shared task settings and hooks the
 * task to the assemble tasks; subclasses supply only guardType.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.UploadProguardMappingFileTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.crash.utilities.hookWithAssembleTasks
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.utilities.log
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal abstract class GuardSquareRegistry(
    override val project: Project,
    override val variant: ApplicationVariant,
    override val extension: BelmetorExtension,
    override val fileProvider: MappingFilesProvider
) : UploadTaskRegistry() {
    abstract val guardType: String

    override fun registerUploadTask(): TaskProvider<UploadProguardMappingFileTask> {
        log("[BelmetorPlugin-CR] Registering GuardSquare ${guardType}Guard task")
        // register is lazy, so the block below runs only when Gradle realizes the task; with
        // guardType "Pro" the name ends in "GuardSquareProGuardMappingFile".
        return project.tasks
            .register(
                "uploadBelmetor${variant.name.capitalize()}GuardSquare${guardType}GuardMappingFile",
                UploadProguardMappingFileTask::class.java
            ) {
                mappingFiles = fileProvider(project, variant)
                baseTaskConfigurations(this)
            }.also { registeredTask ->
                registeredTask.hookWithAssembleTasks(project, variant)
            }
    }
}
