/*
 * Names okhttp3.EventListener and its nested Factory so transformers can build their type
 * descriptors.
 */
package ai.belmetor.plugin.asmTransformation.okhttp

import ai.belmetor.plugin.asmTransformation.AsmClass

object OkHttpEventListenerAsmClass : AsmClass() {

    override val name = "okhttp3/EventListener"

    object FactoryAsmClass : AsmClass() {
        override val name = "${OkHttpEventListenerAsmClass.name}\$Factory"
    }
}
