package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto

/**
 * The part of a full core JSON config that the service reads: the outbounds' servers.
 */
data class V2rayConfig(val outbounds: List<OutboundBean>? = null) {
    data class OutboundBean(val protocol: String? = null, val settings: OutSettingsBean? = null)

    data class OutSettingsBean(val vnext: List<ServerBean>? = null, val servers: List<ServerBean>? = null)

    data class ServerBean(val address: String? = null, val port: Int? = null)
}
