/*
 * Lists eight androidx Fragment methods as name and descriptor pairs, so bytecode visitors can
 * match each one exactly. Each descriptor string is built from the classDescriptor of the
 * LayoutInflater, ViewGroup, View and Bundle AsmClass objects, and every listed method returns
 * void. The name constants are public, while every descriptor except restoreViewState's is private
 * and can only be reached through methods.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.AsmMethod
import ai.belmetor.plugin.asmTransformation.android.BundleAsmClass
import ai.belmetor.plugin.asmTransformation.android.LayoutInflaterAsmClass
import ai.belmetor.plugin.asmTransformation.android.ViewAsmClass
import ai.belmetor.plugin.asmTransformation.android.ViewGroupAsmClass

/**
 * Package prefix in internal slash form, used to build the Fragment name.
 */
private const val androidx_fragment_app = "androidx/fragment/app"

/**
 * ```java
 * public void performStart();
 * public void performResume();
 * public void performDetach();
 * ```
 *
 * Fragment life cycle:
 *
 * - attach
 * - create
 * - ensureInflaterViewCreated // createView, viewCreated, activityCreated
 * - start
 * - resume
 * ...
 * - pause
 * - stop
 * ...
 * - destroy
 * ...
 * - detach
 */
internal object AndroidXFragmentAsmClass : AsmClass() {

    override val name: String
        get() = "$androidx_fragment_app/Fragment"

    const val performCreateViewMethod = "performCreateView"

    /**
     * This is a val, not a const, because it interpolates classDescriptor values from other
     * objects. For performCreateView(LayoutInflater, ViewGroup, Bundle), it joins the three
     * descriptors in parameter order.
     */
    private val performCreateViewDescriptor =
        "(${LayoutInflaterAsmClass.classDescriptor}${ViewGroupAsmClass.classDescriptor}${BundleAsmClass.classDescriptor})V"

    const val performViewCreatedMethod = "performViewCreated"
    /**
     * This no-argument descriptor is a const, unlike the identical ()V strings below, which are
     * plain vals.
     */
    private const val performViewCreatedDescriptor = "()V"

    const val onViewCreatedMethod = "onViewCreated"

    private val onViewCreatedDescriptor =
        "(${ViewAsmClass.classDescriptor}${BundleAsmClass.classDescriptor})V"

    const val performActivityCreatedMethod = "performActivityCreated"

    private val performActivityCreatedDescriptor =
        "(${BundleAsmClass.classDescriptor})V"

    const val performStartMethod = "performStart"

    private val performStartDescriptor =
        "()V"

    const val performResumeMethod = "performResume"

    private val performResumeDescriptor =
        "()V"

    const val performDetachMethod = "performDetach"

    private val performDetachDescriptor =
        "()V"

    const val restoreViewStateMethod = "restoreViewState"

    /**
     * This is the only descriptor left public, so code outside this object can match
     * restoreViewState(Bundle) directly.
     */
    val restoreViewStateDescriptor =
        "(${BundleAsmClass.classDescriptor})V"

    // Declared after the descriptors so they are initialized when the array is built
    override val methods = arrayOf(
        AsmMethod(descriptor = performCreateViewDescriptor, name = performCreateViewMethod),
        AsmMethod(descriptor = onViewCreatedDescriptor, name = onViewCreatedMethod),
        AsmMethod(descriptor = performViewCreatedDescriptor, name = performViewCreatedMethod),
        AsmMethod(descriptor = performActivityCreatedDescriptor, name = performActivityCreatedMethod),
        AsmMethod(descriptor = performStartDescriptor, name = performStartMethod),
        AsmMethod(descriptor = performResumeDescriptor, name = performResumeMethod),
        AsmMethod(descriptor = performDetachDescriptor, name = performDetachMethod),
        AsmMethod(descriptor = restoreViewStateDescriptor, name = restoreViewStateMethod)
    )
}
