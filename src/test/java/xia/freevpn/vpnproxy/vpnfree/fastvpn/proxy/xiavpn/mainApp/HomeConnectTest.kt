package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.app.Activity
import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.servers.ServerManager
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.TestEnv
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service.V2RayVpnService
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MessageUtil
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class HomeConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        TestEnv.reset()
        // As the splash leaves it: configs fetched from the stubs/ server and a server picked.
        val manager = ServerManager.getInstance(Robolectric.buildActivity(Activity::class.java).setup().get())
        var done = false
        val callback = object : SplashActivity.ConnectionCallback {
            override fun onSuccess() { done = true }
            override fun onFailure() {}
        }
        manager.fetchConfigs(callback)
        assertTrue(TestEnv.waitFor { done })
        done = false
        manager.startConnect(callback)
        assertTrue(TestEnv.waitFor { done })
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun status() = home.statusText!!.text.toString()

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Taps connect and runs the V2Ray service that it starts. */
    private fun tapConnect() {
        home.findViewById<View>(R.id.status).performClick()
        assertEquals(home.getString(R.string.wait), status())
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component!!.className)
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 0)
    }

    private fun answers() = shadowOf(app).broadcastIntents.filter { it.action == MessageUtil.ACTION_ACTIVITY }

    private fun connect() {
        tapConnect()
        assertTrue(TestEnv.waitFor { answers().any { it.getIntExtra("key", 0) == 61 } })
        assertEquals(listOf(31, 61), answers().map { it.getIntExtra("key", 0) })
        assertTrue(answers().last().getIntExtra("content", 0) > 0)
        idle(6)
        assertEquals(home.getString(R.string.stop), status())
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }
            .any { it.component?.className == ResultActivity::class.java.name })
    }

    @Test
    fun connectThenDisconnectThroughDialog() {
        connect()
        home.findViewById<View>(R.id.status).performClick()
        val dc = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.dc_title), dc.findViewById<TextView>(R.id.dialogTitle).text)
        dc.findViewById<ViewGroup>(R.id.dialogButtons).getChildAt(0).performClick()
        assertEquals(home.getString(R.string.wait), status())
        // The disconnect waits 8 s for an interstitial first.
        idle(8)
        assertTrue(TestEnv.waitFor { status() == home.getString(R.string.start) })
        assertEquals(41, answers().last().getIntExtra("key", 0))
    }

    @Test
    fun alarmAfterConnectStopsVpn() {
        connect()
        val alarms = shadowOf(home.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        // dcAfter is 60 minutes in the served config.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        alarm.operation!!.send()
        assertTrue(TestEnv.waitFor { status() == home.getString(R.string.start) })
        assertEquals(41, answers().last().getIntExtra("key", 0))
    }

    @Test
    fun failedDelayTestTriesNextServer() {
        val before = ServerManager.getInstance(home).getSelected()
        // The server accepts the start, then goes away before the delay test.
        val server = ServerSocket(0).apply { soTimeout = 5000 }
        val guid = MmkvManager.selectedServer()!!
        MmkvManager.encodeServerConfig(guid, MmkvManager.decodeServerConfig(guid)!!.apply {
            address = "localhost"
            port = server.localPort
        })
        tapConnect()
        server.accept().close()
        server.close()
        assertTrue(TestEnv.waitFor { home.balloon!!.isShowing })
        assertEquals(0, answers().last { it.getIntExtra("key", 0) == 61 }.getIntExtra("content", -1))
        assertTrue(ServerManager.getInstance(home).getSelected() != before)
        assertEquals(home.getString(R.string.wait), status())
        // The next server is started.
        assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
    }
}
