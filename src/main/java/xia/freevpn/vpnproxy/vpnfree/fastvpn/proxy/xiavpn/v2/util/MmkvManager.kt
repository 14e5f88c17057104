/*
 * Keeps server configs in MMKV stores opened in multi-process mode, so every process of the app
 * reads the same data. Each config is Gson JSON under its key in SERVER_CONFIG, while MAIN holds
 * the JSON array of keys and the selected key. encodeServerConfig and removeServerViaSubid keep
 * that list and the selection in step with the stored configs, and SERVER_RAW entries are removed
 * alongside them.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServerConfig

/**
 * Server configs are Gson JSON under their key in SERVER_CONFIG; MAIN holds the key list and the
 * selected key.
 */
object MmkvManager {
    const val ID_MAIN = "MAIN"
    const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    const val ID_SERVER_RAW = "SERVER_RAW"
    const val ID_SETTING = "SETTING"
    const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    const val KEY_ANG_CONFIGS = "ANG_CONFIGS"

    private val gson = Gson()
    // Opened on each use, so a store opened before MMKV.initialize is never kept.
    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val serverStorage get() = MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val serverRawStorage get() = MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE)

    fun selectedServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS)
        // A missing or blank list reads as empty, so callers can add to it directly.
        if (json.isNullOrBlank()) return mutableListOf()
        return gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        val json = serverStorage.decodeString(guid) ?: return null
        return gson.fromJson(json, ServerConfig::class.java)
    }

    /** Stores the config under guid, or under a new key when guid is empty; returns the key. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        // A new key is a random UUID with its dashes removed, 32 hex characters.
        val key = guid.ifEmpty { UUID.randomUUID().toString().replace("-", "") }
        serverStorage.encode(key, gson.toJson(config))
        val list = decodeServerList()
        if (key !in list) {
            list.add(key)
            mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(list))
        }
        // The first server stored while none is selected becomes the selection.
        if (selectedServer().isNullOrEmpty()) {
            mainStorage.encode(KEY_SELECTED_SERVER, key)
        }
        return key
    }

    fun removeServerViaSubid(subid: String) {
        val list = decodeServerList()
        // The keys to drop are filtered into a separate list first, so removing from list during
        // the loop doesn't disturb iteration. Keys whose config is missing never match.
        for (key in list.filter { decodeServerConfig(it)?.subscriptionId == subid }) {
            serverStorage.removeValueForKey(key)
            serverRawStorage.removeValueForKey(key)
            list.remove(key)
            if (selectedServer() == key) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        }
        // The list is written back even when nothing matched.
        mainStorage.encode(KEY_ANG_CONFIGS, gson.toJson(list))
    }

    fun removeAllServer() {
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        serverStorage.clearAll()
        serverRawStorage.clearAll()
    }
}
