/*
 * Registers DexGuard mapping-file uploads for a variant through the shared GuardSquareRegistry
 * logic, differing only in its guard type.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.newextensions.BelmetorExtension

import com.android.build.api.variant.ApplicationVariant

import org.gradle.api.Project

internal class DexGuardRegistry(
    project: Project,
    variant: ApplicationVariant,
    extension: BelmetorExtension,
    fileProvider: MappingFilesProvider,
) : GuardSquareRegistry(
    project = project,
    variant = variant,
    extension = extension,
    fileProvider = fileProvider
) {
    override val guardType: String = "Dex"
}
