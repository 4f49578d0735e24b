package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.UploadProguardMappingFileTask
import ai.belmetor.plugin.crash.utilities.capitalize
import ai.belmetor.plugin.crash.utilities.hookWithAgpObfuscationTasks
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.utilities.log

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal class AgpProGuardRegistry(
    override val project: Project,
    override val variant: ApplicationVariant,
    override val extension: BelmetorExtension,
    override val fileProvider: MappingFilesProvider,
) : UploadTaskRegistry() {
    override fun registerUploadTask(): TaskProvider<UploadProguardMappingFileTask> {
        log("[BelmetorPlugin-CR] Registering AGP Proguard task")
        // The variant name is capitalized into the task name, e.g. variant "release" gives
        // "uploadBelmetorReleaseAgpProGuardMappingFile".
        return project.tasks.register(
            "uploadBelmetor${variant.name.capitalize()}AgpProGuardMappingFile",
            UploadProguardMappingFileTask::class.java,
        ) {
            // The provider runs inside the configuration block, so it is called only when Gradle
            // realizes this lazily registered task.
            mappingFiles = fileProvider(project, variant)
            baseTaskConfigurations(this)
        }.also { hookWithAgpObfuscationTasks(it, project, variant) }
    }
}
