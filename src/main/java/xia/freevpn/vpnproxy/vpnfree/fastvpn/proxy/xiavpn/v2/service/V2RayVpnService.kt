package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import libv2ray.V2RayPoint
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MessageUtil
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MmkvManager

/**
 * Runs the selected server on the core and routes the device through a tunnel. Screens talk to it
 * by MessageUtil broadcasts: 1 gives 11/12, a start 31/32, 4 stops and gives 41, 6 gives 61 with
 * the delay in ms (0 on failure).
 */
class V2RayVpnService : VpnService() {
    private val core = V2RayPoint()
    private var tunnel: ParcelFileDescriptor? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                MessageUtil.MSG_REGISTER_CLIENT -> reply(
                    if (core.isRunning) MessageUtil.MSG_STATE_RUNNING else MessageUtil.MSG_STATE_NOT_RUNNING
                )
                MessageUtil.MSG_STATE_STOP -> stopV2Ray()
                MessageUtil.MSG_MEASURE_DELAY -> Thread {
                    reply(MessageUtil.MSG_MEASURE_DELAY_SUCCESS, core.measureDelay().toInt())
                }.start()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = MmkvManager.selectedServer()?.let { MmkvManager.decodeServerConfig(it) }
        showNotification(config?.remarks.orEmpty())
        // A core's start can take a while, so it runs off the main thread.
        Thread {
            core.stop()
            val server = config?.proxyServer()
            val started = server != null && core.start(server.first, server.second)
            if (started) establishTunnel(config!!.remarks)
            reply(if (started) MessageUtil.MSG_STATE_START_SUCCESS else MessageUtil.MSG_STATE_START_FAILURE)
        }.start()
        return START_STICKY
    }

    // Without VPN consent or a device establish() gives null; the core still runs. Addresses are
    // passed as InetAddress, which the JVM can parse too.
    private fun establishTunnel(session: String) {
        tunnel?.close()
        tunnel = Builder()
            .setMtu(1500)
            .addAddress(InetAddress.getByName(TUN_ADDRESS), 30)
            .addRoute(InetAddress.getByName(ALL_ADDRESSES), 0)
            .setSession(session)
            .establish()
    }

    private fun showNotification(title: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun stopV2Ray() {
        core.stop()
        tunnel?.close()
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        reply(MessageUtil.MSG_STATE_STOP_SUCCESS)
    }

    private fun reply(what: Int, content: Int = 0) {
        MessageUtil.sendMsg2UI(this, what, content)
    }

    override fun onRevoke() {
        stopV2Ray()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        core.stop()
        tunnel?.close()
        super.onDestroy()
    }

    companion object {
        // The tunnel interface's own address and the route that sends all traffic into it.
        private const val TUN_ADDRESS = "10.10.14.1"
        private const val ALL_ADDRESSES = "0.0.0.0"
        private const val CHANNEL_ID = "v2ray_service"
        private const val NOTIFICATION_ID = 1
    }
}
