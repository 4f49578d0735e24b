package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.CompositeClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Creates one visitor per class; the class context lets it look up the class's superclasses.
 */
internal class BelmetorFragmentSpanVisitorFactory(
    private val asmVersion: Int,
    private val classContext: ClassContext
) : CompositeClassVisitorFactory<FragmentBelmetorSpanVisitor> {
    /**
     * Called once per class. nextVisitor is the rest of AGP's chain, and the returned visitor sits
     * in front of it.
     */
    override fun createClassVisitor(nextVisitor: ClassVisitor): FragmentBelmetorSpanVisitor {
        return FragmentBelmetorSpanVisitor(asmVersion, nextVisitor, classContext)
    }
}
