/*
 * Holds two APM switches that build scripts can set: network tracking starts on and fragment spans
 * start off.
 */
package ai.belmetor.plugin.newextensions

class APMConfigurations {
    var networkEnabled: Boolean = NETWORK_DEFAULT
    var fragmentSpansEnabled: Boolean = FRAGMENT_SPANS_DEFAULT

    internal companion object {
        internal const val NETWORK_DEFAULT = true
        internal const val FRAGMENT_SPANS_DEFAULT = false
    }
}
