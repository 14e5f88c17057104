package app.servers

import android.content.Context
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the remote configs. The server's base address is the config_server setting, which the
 * system property "config.server" overrides.
 */
class ServerFetcher(context: Context) {
    private val base: String = System.getProperty("config.server") ?: context.getString(R.string.config_server)

    fun getUrl(name: String): String = base + name

    fun getFileUrl(file: String): String = base + "files/" + file

    /**
     * A GET on its own thread: the body goes to onResult, any failure or non-200 status to onError.
     */
    fun fetch(url: String, callback: ServerManager.ConfigCallback) = Thread {
        val body = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK)
                    connection.inputStream.bufferedReader().use { it.readText() }
                else null
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
        if (body != null) callback.onResult(body) else callback.onError()
    }.start()
}
