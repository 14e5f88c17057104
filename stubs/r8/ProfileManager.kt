// Stand-in for the OpenVPN engine's profile manager (r8.f_2) and connection level (r8.b_2),
// under the names the app uses. Profiles are kept in memory for the process.
package r8

import android.content.Context
import de.blinkt.openvpn.core.OpenVPNService
import p8.a_2

enum class b_2 { LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED }

class f_2 private constructor() {
    fun a(profile: a_2?) {
        if (profile != null) profiles[profile.u().toString()] = profile
    }

    fun k(): MutableCollection<a_2> = profiles.values

    /** Saves the list; the map is the store, so there is nothing more to write. */
    fun q(context: Context) {}

    fun o(context: Context, profile: a_2?) = a(profile)

    fun j(name: String?): a_2? = profiles.values.firstOrNull { it.i == name }

    companion object {
        private val profiles = LinkedHashMap<String, a_2>()
        private val instance = f_2()

        fun g(context: Context): f_2 = instance

        fun byUuid(uuid: String?): a_2? = profiles[uuid]

        /** Marks the connected profile as disconnected: the running session ends. */
        fun s(context: Context) {
            OpenVPNService.stopSession()
        }
    }
}
