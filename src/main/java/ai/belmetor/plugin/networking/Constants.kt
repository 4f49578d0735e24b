/*
 * Holds a fixed host name as a compile-time constant for the networking package.
 */
package ai.belmetor.plugin.networking

object Constants {

    const val DOMAIN = "api.crashreports.example"
}
