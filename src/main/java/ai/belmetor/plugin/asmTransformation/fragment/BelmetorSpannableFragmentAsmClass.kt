package ai.belmetor.plugin.asmTransformation.fragment

import ai.belmetor.plugin.asmTransformation.AsmClass
import ai.belmetor.plugin.asmTransformation.with_belmetor_name.WithBelmetorNameAsmClass

/**
 * The runtime library's spannable-fragment interface that fragment classes are made to implement;
 * its parent interface, WithBelmetorName, declares getBelmetorName.
 */
internal object BelmetorSpannableFragmentAsmClass : AsmClass() {
    /**
     * Internal name with slashes, as written into a class's interfaces list.
     */
    override val name: String = "ai/belmetor/apm/fragment/BelmetorSpannableFragment"

    /**
     * Exposes the parent interface, whose getBelmetorName the implementing classes must provide.
     */
    val withBelmetorNameAsmClassParent = WithBelmetorNameAsmClass
}
