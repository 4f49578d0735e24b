/*
 * Describes the androidx FragmentLifecycleCallbacksDispatcher class by its internal name and by
 * the dispatch methods it lists, each given as a name plus a JVM descriptor. Every descriptor
 * starts with the fragment type and ends with a boolean parameter and a void return. Between those
 * sit the step's extra arguments, such as a Context, a Bundle or a View. The methods array gathers
 * these pairs for the AsmClass base, and it relies on the private descriptors above it being
 * initialized first.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.ContextAsmClass
import ai.belmetor.plugin.asmTransformation.android.BundleAsmClass
import ai.belmetor.plugin.asmTransformation.android.ViewAsmClass

internal object FragmentLifecycleCallbacksDispatcherAsmClass : AsmClass() {
    override val name: String = "androidx/fragment/app/FragmentLifecycleCallbacksDispatcher"

    const val dispatchOnFragmentPreAttachedMethod = "dispatchOnFragmentPreAttached"

    /**
     * Z is the JVM code for boolean. PreAttached and Attached each get two forms: one without a
     * Context, and one with a Context between the fragment and the boolean. Both signatures are
     * therefore listed.
     */
    private val dispatchOnFragmentPreAttachedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}Z)V"
    private val dispatchOnFragmentPreAttachedWithContextDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}${ContextAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentAttachedMethod = "dispatchOnFragmentAttached"

    private val dispatchOnFragmentAttachedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}Z)V"
    private val dispatchOnFragmentAttachedWithContextDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}${ContextAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentPreCreatedMethod = "dispatchOnFragmentPreCreated"

    private val dispatchOnFragmentPreCreatedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}${BundleAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentCreatedMethod = "dispatchOnFragmentCreated"

    private val dispatchOnFragmentCreatedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}${BundleAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentViewCreatedMethod = "dispatchOnFragmentViewCreated"

    /**
     * The argument order is fragment, View, Bundle, then Z. The two string pieces are joined only
     * to keep the line short, and they must stay in this order because reordering them changes the
     * signature.
     */
    private val dispatchOnFragmentViewCreatedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}" +
                "${ViewAsmClass.classDescriptor}${BundleAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentActivityCreatedMethod = "dispatchOnFragmentActivityCreated"

    private val dispatchOnFragmentActivityCreatedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}${BundleAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentStartedMethod = "dispatchOnFragmentStarted"

    private val dispatchOnFragmentStartedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}Z)V"

    const val dispatchOnFragmentResumedMethod = "dispatchOnFragmentResumed"

    private val dispatchOnFragmentResumedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}Z)V"


    const val dispatchOnFragmentDetachedMethod = "dispatchOnFragmentDetached"

    private val dispatchOnFragmentDetachedDescriptor: String =
        "(${AndroidXFragmentAsmClass.classDescriptor}Z)V"


    /**
     * Eleven entries cover nine method names. The PreAttached and Attached names each appear
     * twice, once per descriptor, because the same name with a different descriptor is a distinct
     * JVM method. Object properties initialize from top to bottom, so this array must stay below
     * the descriptors it reads, or it would capture null.
     */
    override val methods: Array<AsmMethod> = arrayOf(
        AsmMethod(
            descriptor = dispatchOnFragmentPreAttachedDescriptor,
            name = dispatchOnFragmentPreAttachedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentPreAttachedWithContextDescriptor,
            name = dispatchOnFragmentPreAttachedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentAttachedDescriptor,
            name = dispatchOnFragmentAttachedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentAttachedWithContextDescriptor,
            name = dispatchOnFragmentAttachedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentPreCreatedDescriptor,
            name = dispatchOnFragmentPreCreatedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentCreatedDescriptor,
            name = dispatchOnFragmentCreatedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentViewCreatedDescriptor,
            name = dispatchOnFragmentViewCreatedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentActivityCreatedDescriptor,
            name = dispatchOnFragmentActivityCreatedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentStartedDescriptor,
            name = dispatchOnFragmentStartedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentResumedDescriptor,
            name = dispatchOnFragmentResumedMethod
        ),
        AsmMethod(
            descriptor = dispatchOnFragmentDetachedDescriptor,
            name = dispatchOnFragmentDetachedMethod
        )
    )
}
