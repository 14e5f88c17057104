// Stand-in for the OpenVPN engine's core (de.blinkt.openvpn.core): VpnStatus, the service control
// interface, ConfigParser, LogItem, OpenCore the config decoder and OpenVPNService. The engine makes no tunnel: a session is a TCP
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
import de.blinkt.openvpn.VpnProfile

class LogItem(val message: String)

object VpnStatus {
    /** State listener. */
    interface StateListener {
        fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?)
        fun setConnectedVPN(uuid: String?)
    }

    /** Log listener. */
    interface LogListener {
        fun newLog(logItem: LogItem?)
    }

    private val stateListeners = mutableListOf<StateListener>()
    private val logListeners = mutableListOf<LogListener>()
    /** The engine starts with no process running, which a new state listener hears at once. */
    private var last: (StateListener) -> Unit = { l -> l.updateState("NOPROCESS", null, 0, ConnectionStatus.LEVEL_NOTCONNECTED) }

    fun addLogListener(listener: LogListener) {
        logListeners.add(listener)
    }

    /** Adds a state listener, which gets the last reported state at once. */
    fun addStateListener(listener: StateListener) {
        stateListeners.add(listener)
        last(listener)
    }

    fun removeLogListener(listener: LogListener) {
        logListeners.remove(listener)
    }

    fun removeStateListener(listener: StateListener) {
        stateListeners.remove(listener)
    }

    /** Reports a state to every state listener, and its message to the log listeners, on the main thread. */
    fun update(state: String, logmessage: String?, level: ConnectionStatus) {
        Handler(Looper.getMainLooper()).post {
            val report = { l: StateListener -> l.updateState(state, logmessage, 0, level) }
            last = report
            stateListeners.toList().forEach(report)
            if (logmessage != null) logListeners.toList().forEach { it.newLog(LogItem(logmessage)) }
        }
    }
}

interface IOpenVPNServiceInternal {
    /** Stops the session; true when one was running. */
    fun p5(replaceConnection: Boolean): Boolean
    fun h0(replaceConnection: Boolean): Boolean

    object Stub {
        fun asInterface(binder: IBinder?): IOpenVPNServiceInternal? = binder as? IOpenVPNServiceInternal
    }
}

class ConfigParser {
    private val profile = VpnProfile()

    /** Reads "remote host [port] [proto]" lines; the port defaults to 1194. */
    fun parseConfig(reader: BufferedReader) {
        reader.forEachLine { line ->
            val args = line.trim().split(Regex("\\s+"))
            if (args[0] == "remote") profile.remotes.add(args[1] to (args.getOrNull(2)?.toInt() ?: 1194))
        }
    }

    fun convertProfile(): VpnProfile = profile
}

object OpenCore {
    fun getInstance(): OpenCore = this

    /** The stored configs are plain text here, so the bytes come back unchanged. */
    fun c(data: ByteArray, time: Long, mode: Int, context: Context): ByteArray = data
}

class OpenVPNService : Service() {
    private val binder = LocalBinder()

    private class LocalBinder : Binder(), IOpenVPNServiceInternal {
        override fun p5(replaceConnection: Boolean) = stopSession()
        override fun h0(replaceConnection: Boolean) = stopSession()
    }

    override fun onBind(intent: Intent?): IBinder? = if (intent?.action == START_SERVICE) binder else null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = ProfileManager.byUuid(intent?.getStringExtra(EXTRA_PROFILE_UUID)) ?: return START_NOT_STICKY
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
                        if (session === this) return VpnStatus.update("CONNECTED", "Connected to $host:$port", ConnectionStatus.LEVEL_CONNECTED)
                    }
                } catch (e: IOException) {
                }
                s.close()
            }
            synchronized(Companion) {
                if (session === this) {
                    session = null
                    VpnStatus.update("RECONNECTING", "No remote accepted", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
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
            VpnStatus.update("NOPROCESS", null, ConnectionStatus.LEVEL_NOTCONNECTED)
            return true
        }
    }
}
