/*
 * Each server kind with its share-link prefix; CUSTOM has an empty one.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto

enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    VLESS("vless://"),
    TROJAN("trojan://")
}
