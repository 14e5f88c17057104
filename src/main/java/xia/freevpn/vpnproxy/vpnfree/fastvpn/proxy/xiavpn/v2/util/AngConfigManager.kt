/*
 * Turns text holding one share link per line into stored servers. Each line is matched to a
 * scheme, cut down to host and port, and written through MmkvManager under a fresh key. Lines that
 * fail to parse are skipped.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util

import android.net.Uri
import com.google.gson.JsonParser
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.EConfigType
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServerConfig

object AngConfigManager {
    /**
     * Stores a ServerConfig for every share link line of text and returns how many. Without
     * append, the servers of subid are removed first.
     */
    fun importBatchConfig(text: String?, subid: String, append: Boolean): Int {
        if (text.isNullOrBlank()) return 0
        // Blank text returns before this point, but text with no valid line still wipes the
        // subscription's old servers.
        if (!append) MmkvManager.removeServerViaSubid(subid)
        var count = 0
        for (line in text.lines()) {
            val config = parseShareLink(line.trim()) ?: continue
            config.subscriptionId = subid
            // An empty guid makes a new key each time, so importing the same link twice stores it
            // twice.
            MmkvManager.encodeServerConfig("", config)
            count++
        }
        return count
    }

    private fun parseShareLink(str: String): ServerConfig? = try {
        // CUSTOM is skipped because its empty prefix would match every string.
        val type = EConfigType.entries.firstOrNull {
            it != EConfigType.CUSTOM && str.startsWith(it.protocolScheme)
        }
        // The tag after # is cut off here; withHostPort reads it back from the full link as the
        // remark.
        val body = str.substringAfter("://").substringBefore("#")
        when (type) {
            null -> null
            // vmess://base64 of a JSON object with add, port and ps
            EConfigType.VMESS -> {
                val json = JsonParser.parseString(Utils.decode(body)).asJsonObject
                ServerConfig.create(type).apply {
                    remarks = json.get("ps")?.asString.orEmpty()
                    address = json.get("add").asString
                    port = json.get("port").asInt
                }
            }
            // ss://base64(method:password)@host:port or ss://base64(method:password@host:port)
            EConfigType.SHADOWSOCKS -> withHostPort(type, if ("@" in body) body else Utils.decode(body), str)
            // vless://uuid@host:port?params, trojan://password@host:port
            else -> withHostPort(type, body.substringBefore("?").substringBefore("/"), str)
        }
    } catch (e: Exception) {
        null
    }

    private fun withHostPort(type: EConfigType, userAtHostPort: String, link: String): ServerConfig {
        // Splitting at the last @ means an @ inside the user part does no harm. For example,
        // pw@[::1]:443 gives hostPort [::1]:443, address ::1 and port 443.
        val hostPort = userAtHostPort.substringAfterLast("@")
        return ServerConfig.create(type).apply {
            remarks = Uri.decode(link.substringAfter("#", ""))
            address = hostPort.substringBeforeLast(":").removeSurrounding("[", "]")
            port = hostPort.substringAfterLast(":").trim().toInt()
        }
    }
}
