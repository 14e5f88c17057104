/*
 * Tests the share-link importer, the lenient Base64 decoder and MMKV server storage under
 * Robolectric. Each test checks its results by reading back through MmkvManager: stored configs,
 * the server list's order and the selected key.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.EConfigType
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServerConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.AngConfigManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MmkvManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.Utils

@RunWith(RobolectricTestRunner::class)
class V2RulesTest {
    /**
     * Uses standard Base64 with padding.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun importBatchConfigStoresEachSchemesServer() {
        // The batch has one line per scheme, with ss in both forms: only "method:password"
        // encoded, or the whole "method:password@host:port" encoded. The last line is not a share
        // link.
        val text = listOf(
            "vmess://" + b64("""{"v":"2","ps":"Vm 1","add":"localhost","port":"8089","id":"x"}"""),
            "vless://b672d6e5@localhost:8090?encryption=none&type=tcp#Vl%201",
            "ss://" + b64("aes-256-gcm:pass") + "@localhost:8091#Ss%201",
            "ss://" + b64("aes-256-gcm:pass@localhost:8092") + "#Ss%202",
            "trojan://pass@localhost:8093#Tr%201",
            "http://localhost:1#not a share link"
        ).joinToString("\n")
        // A count of 5 means the http line is skipped and each of the other five is stored.
        assertEquals(5, AngConfigManager.importBatchConfig(text, "sub", true))
        // Servers come back in import order, with the remark from vmess "ps" or from the
        // percent-decoded fragment ("Vl%201" gives "Vl 1").
        assertEquals(
            listOf(
                listOf(EConfigType.VMESS, "localhost", 8089, "Vm 1"),
                listOf(EConfigType.VLESS, "localhost", 8090, "Vl 1"),
                listOf(EConfigType.SHADOWSOCKS, "localhost", 8091, "Ss 1"),
                listOf(EConfigType.SHADOWSOCKS, "localhost", 8092, "Ss 2"),
                listOf(EConfigType.TROJAN, "localhost", 8093, "Tr 1")
            ),
            MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
                .map { listOf(it.configType, it.address, it.port, it.remarks) }
        )
    }

    @Test
    fun decodeTakesPaddedUnpaddedAndUrlSafeBase64() {
        // The same bytes in padded, unpadded and URL-safe ('-' and '_' for '+' and '/') forms must
        // all decode alike.
        for (encoded in listOf("w7w+Pj4/fg==", "w7w+Pj4/fg", "w7w-Pj4_fg")) {
            assertEquals("ü>>>?~", Utils.decode(encoded))
        }
        // Input that is not Base64 gives an empty string rather than an exception.
        assertEquals("", Utils.decode("not base64!"))
    }

    @Test
    fun encodeServerConfigKeysAndSelection() {
        // An empty key makes MMKV store a new server under a newly generated key; the first one
        // stored becomes selected because none was before.
        val first = MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.VMESS))
        val second = MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.TROJAN))
        assertNotEquals(first, second)
        assertEquals(first, MmkvManager.selectedServer())
        // Encoding under an existing key overwrites that entry and returns the same key, without
        // adding to or reordering the list.
        assertEquals(second, MmkvManager.encodeServerConfig(second, ServerConfig(EConfigType.VLESS, "v")))
        assertEquals("v", MmkvManager.decodeServerConfig(second)!!.remarks)
        assertEquals(listOf(first, second), MmkvManager.decodeServerList())

        // Removing all servers also clears the selection, so the next new server becomes selected
        // again.
        MmkvManager.removeAllServer()
        assertNull(MmkvManager.selectedServer())
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList())
        val third = MmkvManager.encodeServerConfig("", ServerConfig.create(EConfigType.SHADOWSOCKS))
        assertEquals(third, MmkvManager.selectedServer())
    }
}
