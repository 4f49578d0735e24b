/*
 * Gradle plugin that instruments the bytecode of Android application projects. It fails the build
 * unless the Android application plugin is already applied. It then creates or reuses the plugin's
 * extension and initializes the logger from it. For each variant, it registers the class visitor
 * factory over all classes, including dependencies, and copies three extension flags into the
 * factory's parameters.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.asmTransformation.InstabugClassVisitorFactory
import ai.belmetor.plugin.logging.BelmetorPluginLogger
import ai.belmetor.plugin.newextensions.BelmetorExtension
import ai.belmetor.plugin.utilities.createBelmetorExtensionIfNotCreated
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.gradle.AppPlugin
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

@Suppress("unused")
class BelmetorPlugin : Plugin<Project> {
    override fun apply(target: Project) {

        // Check if the project is an android project or not
        val isAndroid = target.plugins.hasPlugin(AppPlugin::class.java)

        // hasPlugin sees only plugins applied earlier, so this plugin must be applied after
        // com.android.application.
        if (!isAndroid) {
            throw GradleException("'com.android.application' plugin required.")
        }

        val belmetorExtension: BelmetorExtension =
            target.createBelmetorExtensionIfNotCreated()
        BelmetorPluginLogger.init(belmetorExtension)

        // Main extension for all android build configurations
        val androidComponents =
            target.extensions.getByType(AndroidComponentsExtension::class.java)

        androidComponents.onVariants { variant ->

            variant.transformClassesWith(
                classVisitorFactoryImplClass = InstabugClassVisitorFactory::class.java,
                scope = InstrumentationScope.ALL
            ) {
                it.apmNetworkEnabled.set(belmetorExtension.apmConfigurations.networkEnabled)
                it.fragmentSpansEnabled.set(belmetorExtension.apmConfigurations.fragmentSpansEnabled)
                it.webViewTrackingEnabled.set(belmetorExtension.webViewsTrackingEnabled)
            }

            // Frames are recomputed only for classes the factory instruments, so rewritten methods
            // get valid stack map frames.
            variant.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
        }
    }
}
