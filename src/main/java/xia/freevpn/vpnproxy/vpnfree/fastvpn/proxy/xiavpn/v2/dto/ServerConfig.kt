package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto

/**
 * A stored server: share links keep their address and port, CUSTOM ones a full core config.
 */
data class ServerConfig(
    val configType: EConfigType = EConfigType.CUSTOM,
    var remarks: String = "",
    var subscriptionId: String = "",
    var address: String = "",
    var port: Int = 0,
    var fullConfig: V2rayConfig? = null
) {
    /** The proxy server to reach; for CUSTOM the first outbound that names one. */
    fun proxyServer(): Pair<String, Int>? {
        if (configType != EConfigType.CUSTOM) return address to port
        val server = fullConfig?.outbounds?.firstNotNullOfOrNull {
            (it.settings?.vnext ?: it.settings?.servers)?.firstOrNull()
        } ?: return null
        return server.address.orEmpty() to (server.port ?: 0)
    }

    companion object {
        fun create(configType: EConfigType) = ServerConfig(configType)
    }
}
