package ai.belmetor.plugin.core

import ai.belmetor.plugin.logging.BelmetorPluginLogger
import ai.belmetor.plugin.utilities.createBelmetorExtensionIfNotCreated
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppPlugin
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project

class BelmetorPlugin : Plugin<Project> {

    override fun apply(target: Project) {
        // Validate that the plugin is only applied if the com.android.application plugin is presented
        val isAndroid = target.plugins.hasPlugin(AppPlugin::class.java)
        // Fails configuration immediately for library or non-Android modules instead of silently
        // skipping instrumentation.
        if (!isAndroid) throw GradleException("'com.android.application' plugin required.")
        // Get (or create) the Gradle extension of the plugin set by the end-user.
        val belmetorExtension = target.createBelmetorExtensionIfNotCreated()
        // The logger reads the extension, so it is initialised before any variant callback may
        // log.
        BelmetorPluginLogger.init(belmetorExtension)
        // Fetch AndroidComponentsExtension from the target extensions to configure the classes transformation
        target.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variant ->
            // Configure the transformation of classes using CoreAsmClassFactory to all classes of all libraries
            // in the module dependency tree
            variant.transformClassesWith(
                classVisitorFactoryImplClass = CoreAsmClassFactory::class.java,
                scope = InstrumentationScope.ALL
            ) { params ->
                // Pass parameters to the visitor factory as it's instantiated by Gradle
                params.captureComposeNavigationDestinations.set(belmetorExtension.captureComposeNavigationDestinations)
                // Missing OkHttp configuration counts as disabled; each flag defaults to false
                // rather than staying unset, which would make the @Input property fail at
                // execution.
                params.okHttpV2InterceptorEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getOkHttpConfigurations()?.isInterceptorEnabled ?: false)
                params.okHttpV2EventListenerEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getOkHttpConfigurations()?.isEventListenerEnabled ?: false)
                params.okHttpLegacyInterceptorEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getOkHttpConfigurations()?.isLegacyInterceptionEnabled ?: false)
                params.okHttpLegacyAPMInterceptorEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getOkHttpConfigurations()?.isLegacyApmInterceptionEnabled ?: false)
                // Same rule for URLConnection: an absent configuration block turns both
                // interceptors off.
                params.urlConnectionInterceptorEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getUrlConnectionConfigurations()?.isInterceptorEnabled ?: false)
                params.urlConnectionLegacyInterceptorEnabled
                    .set(belmetorExtension.networkInterceptionConfigurations.getUrlConnectionConfigurations()?.isLegacyInterceptionEnabled ?: false)

            }
            // Compute the frames of instrumented classes as they are written, instead of copying the stack map frames
            // from the existing class file
            variant.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
        }
    }
}
