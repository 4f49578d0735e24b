/*
 * Defines the common contract for mapping-upload registries and picks one per variant. Subclasses
 * supply the project, variant, extension and mapping file provider, and they register the task.
 * baseTaskConfigurations copies the variant and extension settings onto that task, and Factory
 * chooses a subclass from the detected minification tool.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.crash.tasks.UploadProguardMappingFileTask
import ai.belmetor.plugin.crash.utilities.getConfigurations
import ai.belmetor.plugin.crash.utilities.isAGPProGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareDexGuardMinificationEnabled
import ai.belmetor.plugin.crash.utilities.isGuardSquareProGuardMinificationEnabled
import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

internal abstract class UploadTaskRegistry {

    protected abstract val project: Project
    protected abstract val variant: ApplicationVariant
    protected abstract val extension: BelmetorExtension
    protected abstract val fileProvider: MappingFilesProvider

    abstract fun registerUploadTask(): TaskProvider<UploadProguardMappingFileTask>

    /**
     * Reads the variant's configuration when the task is configured. A custom mapping path is
     * resolved against the project directory, and customFileProvided records whether such a path
     * was given, whether or not it was.
     */
    protected val baseTaskConfigurations: (UploadProguardMappingFileTask) -> Unit = { task: UploadProguardMappingFileTask ->
        val variantConfigurations = variant.getConfigurations(extension)
        val customFilePath = variantConfigurations.customMappingFilePath
        customFilePath?.let { mappingFilePath ->
            task.customMappingFile.set(
                task.project.layout.file(
                    task.project.provider {
                        task.project.file(mappingFilePath)
                    }
                )
            )
        }
        task.customFileProvided.set(customFilePath != null)
        task.autoUploadEnabled.set(extension.crashReportingConfigurations.autoUploadEnabled)
        task.applicationToken.set(extension.crashReportingConfigurations.appToken)
        task.versionCode.set(variant.outputs.first().versionCode)
        task.versionName.set(variant.outputs.first().versionName)
        extension.crashReportingConfigurations.uploadUrl?.let { task.uploadUrl.set(it) }
    }


    object Factory {
        fun createUploadRegistry(
            project: Project,
            variant: ApplicationVariant,
            extension: BelmetorExtension
        ): UploadTaskRegistry? = when {

            variant.isGuardSquareProGuardMinificationEnabled(project) -> ProGuardRegistry(
                project,
                variant,
                extension,
                GuardSquareProguardFilesProvider
            )

            variant.isGuardSquareDexGuardMinificationEnabled(project) -> DexGuardRegistry(
                project,
                variant,
                extension,
                GuardSquareDexGuardFilesProvider
            )

            variant.isAGPProGuardMinificationEnabled(project) -> AgpProGuardRegistry(
                project,
                variant,
                extension,
                AGPProguardFilesProvider
            )

            else -> null
        }
    }
}
