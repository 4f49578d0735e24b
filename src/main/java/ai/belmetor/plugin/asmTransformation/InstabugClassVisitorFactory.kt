/*
 * Builds the AGP bytecode instrumentation chain for each class, where three Boolean parameters
 * decide which visitor factories join: network interception (three factories), fragment spans
 * (two) and WebView tracking (one). createClassVisitor collects the enabled factories in a fixed
 * order, reverses the list and folds it onto the next visitor. isInstrumentable reads the same
 * flags, so classes are skipped outright when no feature is on.
 */
package ai.belmetor.plugin.asmTransformation

import ai.belmetor.plugin.asmTransformation.fragment.FragmentStateManagerClassVisitorFactory
import ai.belmetor.plugin.asmTransformation.fragment.BelmetorFragmentSpanVisitorFactory
import ai.belmetor.plugin.asmTransformation.network_interception_helper.NetworkInterceptionHelperVisitorFactory
import ai.belmetor.plugin.asmTransformation.okhttp.apm.LegacyApmOkHttpVisitorFactory
import ai.belmetor.plugin.asmTransformation.url.UrlOpenConnectionVisitorFactory
import ai.belmetor.plugin.asmTransformation.webviews.visitor.WebViewClassVisitorFactory

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes

internal abstract class InstabugClassVisitorFactory :
    AsmClassVisitorFactory<InstabugClassVisitorFactory.InstabugClassVisitorParameters> {

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        val asmVersion = Opcodes.ASM9
        val classVisitorFactories = arrayListOf<CompositeClassVisitorFactory<out ClassVisitor>>()

        // Each flag is read through parameters.get() on every call. A Gradle Property with no
        // value makes get() throw, so all three flags must be set by the plugin.
        if (parameters.get().apmNetworkEnabled.get()) {
            classVisitorFactories.add(
                NetworkInterceptionHelperVisitorFactory(asmVersion)
            )
            classVisitorFactories.add(
                UrlOpenConnectionVisitorFactory(asmVersion)
            )
            classVisitorFactories.add(
                LegacyApmOkHttpVisitorFactory(asmVersion)
            )
        }

        if (parameters.get().fragmentSpansEnabled.get()) {
            classVisitorFactories.add(FragmentStateManagerClassVisitorFactory(asmVersion))
            // Unlike the other factories, this one also receives classContext, the per-class
            // context AGP hands to createClassVisitor.
            classVisitorFactories.add(
                BelmetorFragmentSpanVisitorFactory(
                    asmVersion,
                    classContext
                )
            )
        }

        // Does the same flag check through the helper. The factory lambda runs only when the flag
        // is true, so no factory is built otherwise.
        classVisitorFactories.addClassVisitorFactoryIfPossible({ it.webViewTrackingEnabled }) {
            WebViewClassVisitorFactory(asmVersion)
        }

        // For Ex: if the user adds 3 visitors to transform a method, the call model should be
        // 1-2-3, and 3 should use nextClassVisitor passed to this method
        // However, in the return statement, the last element should be the first CompositeClassVisitorFactory
        // So if the user adds 3 visitors, the call model should be: 3-2-1-BaseClassVisitor

        classVisitorFactories.reverse()

        // With all flags on, the reversed list is WebView, fragment span, fragment state, OkHttp,
        // URL, network helper. The fold gives nextClassVisitor to WebView first and the built
        // chain to the network helper last. With no flag on, the list is empty and
        // nextClassVisitor is returned unchanged.
        return createCompositeClassVisitors(classVisitorFactories, nextClassVisitor)
    }

    private inline fun ArrayList<CompositeClassVisitorFactory<out ClassVisitor>>.addClassVisitorFactoryIfPossible(
        property: (InstabugClassVisitorParameters) -> Property<Boolean>,
        factory: () -> CompositeClassVisitorFactory<out ClassVisitor>
    ) {
        if (property(parameters.get()).get()) {
            add(factory())
        }
    }

    private fun createCompositeClassVisitors(
        classVisitorFactories: ArrayList<CompositeClassVisitorFactory<out ClassVisitor>>,
        classVisitor: ClassVisitor
    ): ClassVisitor {
        return classVisitorFactories.fold(classVisitor) { accumulated, next ->
            next.createClassVisitor(accumulated)
        }
    }

    override fun isInstrumentable(classData: ClassData): Boolean {
        if (!isAtLeastOneTransformationEnabled()) return false

        // When at least one flag is on, a class is instrumented unless any entry in
        // Constants.transformationIgnores matches its className.
        return !Constants.transformationIgnores.any { it.matches(classData.className) }
    }

    private fun isAtLeastOneTransformationEnabled(): Boolean {
        return parameters.get().apmNetworkEnabled.get() ||
                parameters.get().fragmentSpansEnabled.get() ||
                parameters.get().webViewTrackingEnabled.get()
    }

    interface InstabugClassVisitorParameters : InstrumentationParameters {
        @get:Input
        val apmNetworkEnabled: Property<Boolean>

        @get:Input
        val fragmentSpansEnabled: Property<Boolean>

        @get:Input
        val webViewTrackingEnabled: Property<Boolean>
    }
}
