/*
 * Stand-in for GuardSquare's DexGuard Gradle plugin (id `dexguard`), which is not served here. It
 * obfuscates nothing: it only registers, for each variant of an Android application, the APK and AAB
 * tasks that the crash plugin hooks its config task to.
 */
package stubs.guardsquare

import org.gradle.api.Plugin
import org.gradle.api.Project

class DexGuardStandInPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        registerPerVariant(project, { "dexguardApk$it" }, { "dexguardAab$it" })
    }
}
