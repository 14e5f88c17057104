package app.util

import java.net.InetSocketAddress
import java.net.Socket

/**
 * Latencies in ms, measured as the time a TCP connection takes; -1 when the host is unreachable.
 */
object PingUtil {
    private const val TIMEOUT_MS = 3000

    fun tcpPing(host: String, port: Int): Long {
        val start = System.currentTimeMillis()
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Reachability of the host by ICMP echo or, where that is not allowed, its TCP echo port.
     */
    fun ping(host: String): Long {
        val start = System.currentTimeMillis()
        return try {
            if (java.net.InetAddress.getByName(host).isReachable(TIMEOUT_MS)) System.currentTimeMillis() - start else -1
        } catch (e: Exception) {
            -1
        }
    }
}
