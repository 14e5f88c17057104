// Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn.VpnProfile).
package de.blinkt.openvpn

import java.util.UUID

class VpnProfile {
    private val id = UUID.randomUUID()
    var g0 = false
    var mName = ""
    /** Host and port of each "remote" line, in config order. */
    val remotes = mutableListOf<Pair<String, Int>>()

    fun getUUID(): UUID = id
}
