/*
 * Checks how the ai.belmetor.library and ai.belmetor.apm plugins set themselves up in an evaluated
 * Android build. Both plugins refuse to apply without the application plugin, and each registers
 * exactly one visitor factory per variant. The factory's parameters mirror the build script's
 * settings. isInstrumentable turns false when every feature flag is off and, for the apm plugin,
 * for androidx.test classes.
 */
package ai.belmetor.plugin

import ai.belmetor.plugin.asmTransformation.InstabugClassVisitorFactory
import ai.belmetor.plugin.core.CoreAsmClassFactory
import ai.belmetor.plugin.testing.AndroidBuild
import ai.belmetor.plugin.testing.appBuildGradle
import com.android.build.api.instrumentation.ClassData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

class PluginSetupTest {

    /**
     * A ClassData stub that varies only in name, extending Object with no annotations or
     * interfaces, so isInstrumentable's answer rests on the name and the factory's flags.
     */
    private fun classData(name: String) = object : ClassData {
        override val className = name
        override val classAnnotations = emptyList<String>()
        override val interfaces = emptyList<String>()
        override val superClasses = listOf("java.lang.Object")
    }

    @ParameterizedTest
    @ValueSource(strings = ["ai.belmetor.library", "ai.belmetor.apm"])
    fun `an instrumentation plugin needs the application plugin`(pluginId: String) {
        // Only the instrumentation plugin is applied, with no com.android.application before it.
        val failure = assertThrows<Exception> { AndroidBuild().evaluate("apply plugin: '$pluginId'") }
        // Walks the whole cause chain, since the expected message may sit on a wrapped cause, and
        // compares messages exactly.
        val messages = generateSequence<Throwable>(failure) { it.cause }.map { it.message }.toList()
        assertTrue("'com.android.application' plugin required." in messages, messages.toString())
    }

    @Test
    fun `core plugin registers its factory for every variant with the extension's flags`() {
        // Setting eventListenerEnabled to false should show only as okHttpV2EventListenerEnabled,
        // and legacyInterceptionEnabled false only as urlConnectionLegacyInterceptorEnabled; every
        // other flag is expected true.
        val build = AndroidBuild().evaluate(
            appBuildGradle(
                listOf("ai.belmetor.library"),
                """
                setCaptureComposeNavigationDestinations(true)
                networkInterception {
                    enabled = true
                    okHttp { it.eventListenerEnabled = false }
                    urlConnection { it.legacyInterceptionEnabled = false }
                }
                """
            )
        )
        // debug and release are the only variants the build has.
        assertEquals(setOf("debug", "release"), build.variants.keys)
        for (variant in build.variants.keys) {
            // single also asserts that no other visitor factory is registered for the variant.
            val factory = build.visitors(variant).single() as CoreAsmClassFactory
            with(factory.parameters.get()) {
                assertTrue(captureComposeNavigationDestinations.get())
                assertTrue(okHttpV2InterceptorEnabled.get())
                assertFalse(okHttpV2EventListenerEnabled.get())
                assertTrue(okHttpLegacyInterceptorEnabled.get())
                assertTrue(okHttpLegacyAPMInterceptorEnabled.get())
                assertTrue(urlConnectionInterceptorEnabled.get())
                assertFalse(urlConnectionLegacyInterceptorEnabled.get())
            }
            assertTrue(factory.isInstrumentable(classData("com.example.Caller")))
        }
    }

    @Test
    fun `core plugin instruments nothing with every flag off`() {
        // With no settings given, every core flag stays off.
        val build = AndroidBuild().evaluate(appBuildGradle(listOf("ai.belmetor.library")))
        val factory = build.visitors("release").single() as CoreAsmClassFactory
        assertFalse(factory.isInstrumentable(classData("com.example.Caller")))
    }

    @Test
    fun `apm plugin registers its factory for every variant with the extension's flags`() {
        val build = AndroidBuild().evaluate(
            appBuildGradle(
                listOf("ai.belmetor.apm"),
                """
                webViewsTrackingEnabled = true
                apm { fragmentSpansEnabled = true; networkEnabled = false }
                """
            )
        )
        for (variant in listOf("debug", "release")) {
            val factory = build.visitors(variant).single() as InstabugClassVisitorFactory
            with(factory.parameters.get()) {
                assertFalse(apmNetworkEnabled.get())
                assertTrue(fragmentSpansEnabled.get())
                assertTrue(webViewTrackingEnabled.get())
            }
            assertTrue(factory.isInstrumentable(classData("com.example.Caller")))
            // androidx.test classes are excluded even with features on.
            assertFalse(factory.isInstrumentable(classData("androidx.test.runner.Runner")))
        }
    }

    @Test
    fun `apm plugin instruments nothing with every flag off`() {
        // Network instrumentation is on by default, as the network test passes no settings, so
        // turning it off leaves every apm feature off.
        val build = AndroidBuild().evaluate(appBuildGradle(listOf("ai.belmetor.apm"), "apm { networkEnabled = false }"))
        val factory = build.visitors("release").single() as InstabugClassVisitorFactory
        assertFalse(factory.isInstrumentable(classData("com.example.Caller")))
    }
}
