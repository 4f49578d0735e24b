/*
 * Holds the on/off switches that select which instrumentations run. The plugin fills them from its
 * extension for each variant.
 */
package ai.belmetor.plugin.core

import com.android.build.api.instrumentation.InstrumentationParameters
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface InstabugClassVisitorParameters : InstrumentationParameters {

    @get:Input
    val captureComposeNavigationDestinations: Property<Boolean>

    @get:Input
    val okHttpV2InterceptorEnabled: Property<Boolean>

    @get:Input
    val okHttpV2EventListenerEnabled: Property<Boolean>

    @get:Input
    val okHttpLegacyInterceptorEnabled: Property<Boolean>

    @get:Input
    val okHttpLegacyAPMInterceptorEnabled: Property<Boolean>

    @get:Input
    val urlConnectionInterceptorEnabled: Property<Boolean>

    @get:Input
    val urlConnectionLegacyInterceptorEnabled: Property<Boolean>
}
