package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.CompositeClassNode
import ai.belmetor.plugin.asmTransformation.util.asmClassNameToClassName
import ai.belmetor.plugin.asmTransformation.util.matches
import ai.belmetor.plugin.logging.BelmetorPluginLogger

import com.android.build.api.instrumentation.ClassContext

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Opcodes.ACC_ABSTRACT
import org.objectweb.asm.tree.MethodNode

/**
 * a class visitor that transforms androidx fragment classes to implement BelmetorSpannableFragment.
 *
 *
 * visitor implementation steps:
 *
 *  1. add [BelmetorSpannableFragmentAsmClass] to interfaces of direct androidx fragment subclasses.
 *  2. adds a `getBelmetorName` method, built from the fragment class name, to non-abstract fragment classes.
 */
internal class FragmentBelmetorSpanVisitor(
    api: Int,
    classVisitor: ClassVisitor,
    private val classContext: ClassContext
) : CompositeClassNode(api, classVisitor) {
    /**
     * Applies only to androidx fragments; other classes pass through with no change.
     */
    override fun performTransformations() {
        // indexOf gives the position of androidx Fragment in the superclass list. 0 means a direct
        // subclass, -1 means not a fragment, and null means no class data.
        val fragmentLevel =
            classContext.currentClassData?.superClasses?.indexOf(AndroidXFragmentAsmClass.name.asmClassNameToClassName())
        // without class data the class is treated as a fragment
        val isFragmentXChild = fragmentLevel == null || fragmentLevel != -1
        if (isFragmentXChild) {
            log("transforming fragment: $name")
            // Only direct subclasses get the interface, since deeper subclasses inherit it from
            // their parent. With no class data the level is unknown, so the interface is not
            // added.
            val isFragmentXDirectChild = fragmentLevel != null && fragmentLevel == 0
            if (isFragmentXDirectChild) {
                // Checked first so the interface name is never listed twice, which would make the
                // class file invalid.
                if (doesNotImplementBelmetorSpannableFragment()) {
                    interfaces.add(BelmetorSpannableFragmentAsmClass.name)
                    log("Added BelmetorSpannableFragment to interfaces")
                }
            }

            // Abstract classes are skipped because each concrete class gets a name built from its
            // own class name, for example a class name com/app/HomeFragment gives
            // com.app.HomeFragment.
            val isNotAbstract = access and ACC_ABSTRACT == 0
            if (isNotAbstract) {
                val getBelmetorNameMethodNode =
                    BelmetorSpannableFragmentAsmClass.withBelmetorNameAsmClassParent
                        .createMethodNodeForGetBelmetorNameMethod(name.asmClassNameToClassName())
                // A method the class already declares is kept, so a hand-written getBelmetorName wins
                // over the generated one.
                addMethodIfItDoesNotExist(getBelmetorNameMethodNode)
            }
            log("transforming fragment: $name complete")
        }
    }

    /**
     * Matching is done by matches against the existing methods, so adding twice would produce a
     * duplicate method, which the JVM rejects.
     */
    private fun addMethodIfItDoesNotExist(methodNode: MethodNode) {
        methods.firstOrNull {
            methodNode.matches(it)
        }.run {
            if (this == null) {
                methods.add(methodNode)
                log("Added getBelmetorName method")
            }
        }
    }

    private fun doesNotImplementBelmetorSpannableFragment() =
        !interfaces.contains(BelmetorSpannableFragmentAsmClass.name)

    fun log(message: String) {
        // Logging is skipped silently when no logger instance exists.
        BelmetorPluginLogger.instance?.log("BelmetorSpannableFragment: $message")
    }
}
