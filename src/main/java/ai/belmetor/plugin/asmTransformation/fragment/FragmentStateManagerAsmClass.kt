/*
 * Describes the AndroidX FragmentStateManager class for bytecode rewriting: its internal name, the
 * two fields that injected code reads, and the lifecycle methods to target, each given by name and
 * JVM descriptor. The method-name constants are also lookup keys elsewhere: they build the
 * transformer map and match methods in the visited class, so renaming one changes what gets
 * matched. Descriptors are assembled from the descriptors of other described classes.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmField
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.util.classToDescriptor

internal object FragmentStateManagerAsmClass : AsmClass() {

    override val name = "androidx/fragment/app/FragmentStateManager"

    const val fragmentFieldName = "mFragment"
    private val fragmentFieldDescriptor = AndroidXFragmentAsmClass.classDescriptor

    const val dispatcherFieldName = "mDispatcher"
    private val dispatcherFieldDescriptor = FragmentLifecycleCallbacksDispatcherAsmClass.name.classToDescriptor()

    const val attachMethod = "attach"
    const val createMethod = "create"
    const val createViewMethod = "createView"
    const val activityCreatedMethod = "activityCreated"
    const val restoreViewStateMethod = "restoreViewState"
    const val startMethod = "start"
    const val resumeMethod = "resume"
    const val detachMethod = "detach"

    /**
     * Descriptor of the attach overload that takes three parameters in this order and returns
     * void; the order must match the target method exactly, or that overload is not matched.
     */
    private val attachLegacyDescriptor =
        "(${FragmentHostCallbackAsmClass.classDescriptor}" +
            "${FragmentManagerAsmClass.classDescriptor}" +
            "${AndroidXFragmentAsmClass.classDescriptor})V"

    private val createViewLegacyDescriptor =
        "(${FragmentContainerAsmClass.classDescriptor})V"

    private val detachLegacyDescriptor =
        "(${FragmentManagerViewModelAsmClass.classDescriptor})V"

    /**
     * Several names appear twice, once as a no-argument void method and once with a parameterised
     * descriptor, so both overloads are described under one name.
     */
    override val methods = arrayOf(
        AsmMethod(descriptor = "()V", name = attachMethod),
        AsmMethod(descriptor = attachLegacyDescriptor, name = attachMethod),
        AsmMethod(descriptor = "()V", name = createMethod),
        AsmMethod(descriptor = "()V", name = createViewMethod),
        AsmMethod(descriptor = createViewLegacyDescriptor, name = createViewMethod),
        AsmMethod(descriptor = "()V", name = activityCreatedMethod),
        AsmMethod(descriptor = "()V", name = restoreViewStateMethod),
        AsmMethod(descriptor = "()V", name = startMethod),
        AsmMethod(descriptor = "()V", name = resumeMethod),
        AsmMethod(descriptor = "()V", name = detachMethod),
        AsmMethod(descriptor = detachLegacyDescriptor, name = detachMethod)
    )

    override val fields: Array<AsmField> = arrayOf(
        AsmField(descriptor = fragmentFieldDescriptor, name = fragmentFieldName),
        AsmField(name = dispatcherFieldName, descriptor = dispatcherFieldDescriptor)
    )
}
