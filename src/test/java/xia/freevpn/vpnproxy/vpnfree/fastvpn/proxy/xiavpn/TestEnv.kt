package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn

import android.os.Looper
import ads.AdManager
import app.servers.ServerManager
import app.servers.SingletonHolder
import configserver.ConfigServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.BindException
import java.time.Duration

/**
 * What the tests share: the stubs/ config server on this machine, the IP lookup reached through the
 * JVM's proxy setting, fresh app singletons, and waiting on the main looper.
 */
object TestEnv {
    const val PORT = 8089

    init {
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", PORT.toString())
        try {
            ConfigServer.start(PORT, File("stubs/server"))
        } catch (e: BindException) {
            // one is running on this machine already
        }
    }

    /**
     * Starts from a new process: no ServerManager or AdManager made for an earlier test's app.
     */
    fun reset() {
        for (holder in listOf<SingletonHolder<*, *>>(ServerManager, AdManager)) {
            SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
        }
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds or the time
     * is up; returns the condition.
     */
    fun waitFor(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }
}
