/*
 * Tree-based class visitor that recognises the FragmentStateManager class in visit. For that class
 * only, performTransformations runs a per-method transformer on each matching method. visit must
 * run first, because it sets the flag and builds the transformer map that performTransformations
 * reads.
 */
package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.MethodNodeTransformer
import ai.belmetor.plugin.asmTransformation.ReversibleCompositeClassNode
import ai.belmetor.plugin.asmTransformation.util.getKey
import org.objectweb.asm.ClassVisitor

internal class FragmentStateManagerClassVisitor(api: Int, classVisitor: ClassVisitor) :
    ReversibleCompositeClassNode(api, classVisitor) {
    private var isFragmentStateManagerClass: Boolean = false
    private var methodTransformationMap: Map<String, MethodNodeTransformer>? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        super.visit(version, access, name, signature, superName, interfaces)
        if (FragmentStateManagerAsmClass.name == name) {
            isFragmentStateManagerClass = true
            methodTransformationMap = createMethodTransformationsMap()
            FragmentStateManagerLogger.log("Transforming FragmentStateManager")
        }
    }

    /**
     * Returns false on the first transformer failure and skips the remaining methods; the return
     * inside forEach exits this function because forEach is inline. Other classes, and methods
     * without a transformer, yield true.
     */
    override fun performTransformations(): Boolean {
        if (isFragmentStateManagerClass) {
            methods.forEach { method ->
                methodTransformationMap?.get(method.getKey())?.let {
                    // Return false to stop the transformation
                    if (!it.performTransformations(method)) {
                        return false
                    }
                }
            }
        }
        return true
    }
}
