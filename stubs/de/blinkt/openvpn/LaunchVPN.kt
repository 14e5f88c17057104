// Stand-in for the OpenVPN engine's launch activity (de.blinkt.openvpn.LaunchVPN): starts
// OpenVPNService for the profile whose UUID is in the shortcut extra, then finishes.
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent.getStringExtra(EXTRA_KEY)
        if (ProfileManager.byUuid(uuid) != null) {
            VpnStatus.update("CONNECTING", null, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
            startService(
                Intent(this, OpenVPNService::class.java)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, uuid)
            )
        }
        finish()
    }

    companion object {
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"
    }
}
