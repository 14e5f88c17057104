// Stand-in for the OpenVPN engine's core (de.blinkt.openvpn.core), under the names the app uses:
// r_2 the status hub, d_2 the service control interface, b_2 the config parser, h_2 a log item,
// OpenCore the config decoder and OpenVPNService. The engine makes no tunnel: a session is a TCP
// connection to the profile's first remote that accepts, held open until stopped.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.BufferedReader
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import r8.b_2 as Level

class h_2(val message: String)

object r_2 {
    /** State listener. */
    interface e_2 {
        fun D0(state: String?, logmessage: String?, resid: Int, level: Level?)
        fun M0(time: String?)
    }

    /** Log listener. */
    interface d_2 {
        fun r(item: h_2?)
    }

    private val stateListeners = mutableListOf<e_2>()
    private val logListeners = mutableListOf<d_2>()
    /** The engine starts with no process running, which a new state listener hears at once. */
    private var last: (e_2) -> Unit = { l -> l.D0("NOPROCESS", null, 0, Level.LEVEL_NOTCONNECTED) }

    fun b(listener: d_2) {
        logListeners.add(listener)
    }

    /** Adds a state listener, which gets the last reported state at once. */
    fun c(listener: e_2) {
        stateListeners.add(listener)
        last(listener)
    }

    fun C(listener: d_2) {
        logListeners.remove(listener)
    }

    fun D(listener: e_2) {
        stateListeners.remove(listener)
    }

    /** Reports a state to every state listener, and its message to the log listeners, on the main thread. */
    fun update(state: String, logmessage: String?, level: Level) {
        Handler(Looper.getMainLooper()).post {
            val report = { l: e_2 -> l.D0(state, logmessage, 0, level) }
            last = report
            stateListeners.toList().forEach(report)
            if (logmessage != null) logListeners.toList().forEach { it.r(h_2(logmessage)) }
        }
    }
}

interface d_2 {
    /** Stops the session; true when one was running. */
    fun p5(replaceConnection: Boolean): Boolean
    fun h0(replaceConnection: Boolean): Boolean

    object a_2 {
        fun H(binder: IBinder?): d_2? = binder as? d_2
    }
}

class b_2 {
    private val profile = p8.a_2()

    /** Reads "remote host [port] [proto]" lines; the port defaults to 1194. */
    fun k(reader: BufferedReader) {
        reader.forEachLine { line ->
            val args = line.trim().split(Regex("\\s+"))
            if (args[0] == "remote") profile.remotes.add(args[1] to (args.getOrNull(2)?.toInt() ?: 1194))
        }
    }

    fun d(): p8.a_2 = profile
}

object OpenCore {
    fun getInstance(): OpenCore = this

    /** The stored configs are plain text here, so the bytes come back unchanged. */
    fun c(data: ByteArray, time: Long, mode: Int, context: Context): ByteArray = data
}

class OpenVPNService : Service() {
    private val binder = LocalBinder()

    private class LocalBinder : Binder(), d_2 {
        override fun p5(replaceConnection: Boolean) = stopSession()
        override fun h0(replaceConnection: Boolean) = stopSession()
    }

    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == START_SERVICE) binder else null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = r8.f_2.byUuid(intent?.getStringExtra(EXTRA_PROFILE_UUID)) ?: return START_NOT_STICKY
        U = false
        val s = Session(profile.remotes.toList())
        synchronized(Companion) {
            session?.close()
            session = s
        }
        s.start()
        return START_NOT_STICKY
    }

    /** Tries the remotes in order off the main thread; a session that is no longer current reports nothing. */
    private class Session(private val remotes: List<Pair<String, Int>>) : Thread() {
        @Volatile
        private var socket: Socket? = null

        init {
            isDaemon = true
        }

        override fun run() {
            for ((host, port) in remotes) {
                val s = Socket().also { socket = it }
                if (session !== this) return s.close()
                try {
                    s.connect(InetSocketAddress(host, port), 5000)
                    synchronized(Companion) {
                        if (session === this) return r_2.update("CONNECTED", "Connected to $host:$port", Level.LEVEL_CONNECTED)
                    }
                } catch (e: IOException) {
                }
                s.close()
            }
            synchronized(Companion) {
                if (session === this) {
                    session = null
                    r_2.update("RECONNECTING", "No remote accepted", Level.LEVEL_CONNECTING)
                }
            }
        }

        fun close() {
            socket?.close()
        }
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID"

        /** Set by the app before it stops the VPN; a new start clears it. */
        @JvmField
        var U = false

        @Volatile
        private var session: Session? = null

        /** Ends the current session and reports "NOPROCESS"; false when none was running. */
        fun stopSession(): Boolean {
            val s = synchronized(this) { session.also { session = null } } ?: return false
            s.close()
            r_2.update("NOPROCESS", null, Level.LEVEL_NOTCONNECTED)
            return true
        }
    }
}
