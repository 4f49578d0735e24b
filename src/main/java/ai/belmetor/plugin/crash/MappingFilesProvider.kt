package ai.belmetor.plugin.crash

import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

/**
 * Returns a provider so the mapping file set is resolved lazily at task execution rather than at
 * configuration time.
 */
internal fun interface MappingFilesProvider {
    operator fun invoke(project: Project, variant: ApplicationVariant): Provider<FileCollection>
}
