// Stand-in for the OpenVPN engine's profile (p8.a_2, a VPN profile), under the name the app uses.
package p8

import java.util.UUID

class a_2 {
    private val id = UUID.randomUUID()
    var g0 = false
    /** The profile's name. */
    var i = ""
    /** Host and port of each "remote" line, in config order. */
    val remotes = mutableListOf<Pair<String, Int>>()

    fun u(): UUID = id
}
