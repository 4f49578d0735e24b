/*
 * A GuardSquare registry whose guardType "Pro" puts "GuardSquareProGuard" into its upload task
 * name, using whichever mapping file provider it is given.
 */
package ai.belmetor.plugin.crash

import ai.belmetor.plugin.newextensions.BelmetorExtension
import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

internal class ProGuardRegistry(
    project: Project,
    variant: ApplicationVariant,
    extension: BelmetorExtension,
    fileProvider: MappingFilesProvider
) : GuardSquareRegistry(project, variant, extension, fileProvider) {

    override val guardType: String
        get() = "Pro"
}
