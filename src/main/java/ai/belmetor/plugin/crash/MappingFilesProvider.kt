package ai.belmetor.plugin.crash

import com.android.build.api.artifact.SingleArtifact
import com.android.build.api.variant.ApplicationVariant
import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

internal fun interface MappingFilesProvider {
    operator fun invoke(project: Project, variant: ApplicationVariant): Provider<FileCollection>
}

/**
 * For variant "release" this resolves to build/outputs/proguard/release/mapping/mapping.txt; the
 * path is fixed when the provider is invoked, not when its value is read.
 */
internal val GuardSquareProguardFilesProvider = MappingFilesProvider { project, variant ->
    val mappingFile = File(
        project.buildDir,
        listOf(
            "outputs",
            "proguard",
            variant.name,
            "mapping",
            "mapping.txt"
        ).joinToString(separator = File.separator)
    )
    val fileCollection = project.files(mappingFile)
    project.provider { fileCollection }
}
internal val GuardSquareDexGuardFilesProvider = MappingFilesProvider { project, variant ->
    val guardSquarePath =
        listOf("outputs", "dexguard", "mapping").joinToString(separator = File.separator)
    // Both the APK and bundle paths go into the collection without any check of which one exists.
    val mappingFiles = listOf(
        // APK mapping file path
        File(
            project.buildDir,
            listOf(guardSquarePath, "apk", variant.name, "mapping.txt").joinToString(separator = File.separator)
        ),
        // AAB mapping file path
        File(
            project.buildDir,
            listOf(guardSquarePath, "bundle", variant.name, "mapping.txt").joinToString(separator = File.separator),
        ),
    )
    val fileCollection = project.files(*mappingFiles.toTypedArray())
    project.provider { fileCollection }
}
internal val AGPProguardFilesProvider = MappingFilesProvider { project, variant ->
    with(project) {
        provider {
            // The artifact lookup happens inside the provider, so it is deferred until the
            // provider's value is read.
            files(variant.artifacts.get(SingleArtifact.OBFUSCATION_MAPPING_FILE))
        }
    }
}
