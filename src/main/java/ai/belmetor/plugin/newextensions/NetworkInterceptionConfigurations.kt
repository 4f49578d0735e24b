/*
 * Holds network interception settings. The enabled flag, off by default, gates both client groups:
 * their getters return null while it is false, even though the okHttp and urlConnection blocks
 * still edit them.
 */
package ai.belmetor.plugin.newextensions

import org.gradle.api.Action

class NetworkInterceptionConfigurations {
    var enabled: Boolean = ENABLED_DEFAULT
    private var okHttpConfigurations = OkHttpInterceptionConfigurations()
    private var urlConnectionConfigurations = UrlConnectionInterceptionConfigurations()
    fun getOkHttpConfigurations() = okHttpConfigurations.takeIf { enabled }

    fun getUrlConnectionConfigurations() =
        urlConnectionConfigurations.takeIf { enabled }


    fun okHttp(actions: Action<in OkHttpInterceptionConfigurations>) {
        actions.execute(okHttpConfigurations)
    }

    fun urlConnection(actions: Action<in UrlConnectionInterceptionConfigurations>) {
        actions.execute(urlConnectionConfigurations)
    }


    companion object {
        private const val ENABLED_DEFAULT = false
    }
}
