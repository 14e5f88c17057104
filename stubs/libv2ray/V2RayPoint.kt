// Stand-in for the V2Ray core engine (libv2ray): its native library is not served here.
// start() runs only the local side and does not contact the server: it takes any server with an
// address and a port. The delay test connects to the server and times that connect.
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket

class V2RayPoint {
    @Volatile
    var isRunning = false
        private set
    private var address = ""
    private var port = 0

    fun start(address: String, port: Int): Boolean {
        this.address = address
        this.port = port
        isRunning = address.isNotEmpty() && port in 1..65535
        return isRunning
    }

    /** Connect time to the server in ms, at least 1; 0 when stopped or unreachable. */
    fun measureDelay(): Long = if (isRunning) connect() else 0

    fun stop() {
        isRunning = false
    }

    private fun connect(): Long = try {
        val begin = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
        maxOf(1, (System.nanoTime() - begin) / 1_000_000)
    } catch (e: Exception) {
        0
    }
}
