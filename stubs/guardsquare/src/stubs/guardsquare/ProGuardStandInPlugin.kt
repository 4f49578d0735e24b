/*
 * Stand-in for GuardSquare's ProGuard Gradle plugin (id `com.guardsquare.proguard`), whose real
 * plugin needs AGP's removed Transform API and cannot run on AGP 8 here. It obfuscates nothing: it
 * only registers, for each variant of an Android application, the task that the crash plugin hooks
 * its config task to.
 */
package stubs.guardsquare

import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

class ProGuardStandInPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        registerPerVariant(project, { "transformClassesAndResourcesWithProguardTransformFor$it" })
    }
}

/** Registers one plain task per variant of the application, named by [taskName] from the capitalized variant name. */
internal fun registerPerVariant(project: Project, vararg taskName: (String) -> String) {
    project.pluginManager.withPlugin("com.android.application") {
        project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java).onVariants { variant ->
            val capitalized = variant.name.replaceFirstChar { it.uppercase() }
            taskName.forEach { project.tasks.register(it(capitalized)) }
        }
    }
}
