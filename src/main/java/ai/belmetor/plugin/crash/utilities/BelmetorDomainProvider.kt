package ai.belmetor.plugin.crash.utilities

/**
 * Holds the domain that the config task reads from belmetor_config.json, for the upload task that
 * runs after it.
 */
internal object BelmetorDomainProvider {
    /**
     * Stays null until the config task sets it. It is shared by every project and variant in the
     * process.
     */
    var belmetorDomain: String? = null
}
