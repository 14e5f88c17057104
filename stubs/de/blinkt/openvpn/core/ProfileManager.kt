// Stand-in for the OpenVPN engine's profile manager (de.blinkt.openvpn.core.ProfileManager) and
// connection level (ConnectionStatus). Profiles are kept in memory for the process.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

enum class ConnectionStatus { LEVEL_CONNECTING_NO_SERVER_REPLY_YET, LEVEL_CONNECTED, LEVEL_NOTCONNECTED }

class ProfileManager private constructor() {
    fun addProfile(profile: VpnProfile?) {
        if (profile != null) profiles[profile.getUUID().toString()] = profile
    }

    fun getProfiles(): MutableCollection<VpnProfile> = profiles.values

    /** Saves the list; the map is the store, so there is nothing more to write. */
    fun saveProfileList(context: Context) {}

    fun saveProfile(context: Context, profile: VpnProfile?) = addProfile(profile)

    fun getProfileByName(name: String?): VpnProfile? = profiles.values.firstOrNull { it.mName == name }

    companion object {
        private val profiles = LinkedHashMap<String, VpnProfile>()
        private val instance = ProfileManager()

        fun getInstance(context: Context): ProfileManager = instance

        fun byUuid(uuid: String?): VpnProfile? = profiles[uuid]

        /** Marks the connected profile as disconnected (the library's spelling): the running session ends. */
        fun setConntectedVpnProfileDisconnected(context: Context) {
            OpenVPNService.stopSession()
        }
    }
}
