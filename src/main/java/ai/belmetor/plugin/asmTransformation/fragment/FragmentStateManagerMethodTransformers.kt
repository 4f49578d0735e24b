/*
 * Builds the lookup table the FragmentStateManager visitor uses to pick a transformer for each
 * method. It is keyed by the same getKey form that the visitor computes from visited methods.
 * Eight method names are registered, each with a new transformer instance.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.ActivityCreatedMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.AttachMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.CreateMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.CreateViewMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.DetachMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.RestoreViewStateMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.ResumeMethodTransformer
import ai.belmetor.plugin.asmTransformation.fragment.method_transform.StartMethodTransformer
import ai.belmetor.plugin.asmTransformation.util.getKey

internal fun createMethodTransformationsMap(): Map<String, MethodNodeTransformer> =
    HashMap<String, MethodNodeTransformer>().apply {
        addMethodTransformer(FragmentStateManagerAsmClass.attachMethod, AttachMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.createMethod, CreateMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.createViewMethod, CreateViewMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.activityCreatedMethod, ActivityCreatedMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.startMethod, StartMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.resumeMethod, ResumeMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.detachMethod, DetachMethodTransformer())
        addMethodTransformer(FragmentStateManagerAsmClass.restoreViewStateMethod, RestoreViewStateMethodTransformer())
    }

/**
 * Binds every overload that methodMap lists for the name to the one transformer instance. For
 * attach, the no-argument and three-parameter versions share a single AttachMethodTransformer. A
 * name absent from methodMap adds nothing, and a key already present is overwritten by the later
 * call.
 */
private fun HashMap<String, MethodNodeTransformer>.addMethodTransformer(methodName: String, transformer: MethodNodeTransformer) {
    FragmentStateManagerAsmClass.methodMap[methodName]?.forEach {
        this[it.getKey()] = transformer
    }
}
