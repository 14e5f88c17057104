/*
 * Pairs one server config with its guid as a value object.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
