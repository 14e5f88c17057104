/*
 * Tests Home's connect and disconnect for a V2Ray server under Robolectric, with the VPN service
 * run by hand. setUp puts the app where the splash leaves it. Each test then taps the status view,
 * runs the started V2RayVpnService, and follows the service's answers: broadcasts with
 * MessageUtil.ACTION_ACTIVITY whose "key" extra names the message, where key 61 carries a delay
 * test result in "content". Main-looper time is moved on through idle and TestEnv.waitFor so that
 * the delayed UI steps happen.
 */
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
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
        // As the splash leaves it: VPN consent given, configs fetched from the stubs/ server and a
        // server picked.
        ShadowVpnService.setPrepareResult(null)
        // The manager is built on a throwaway activity. Later getInstance calls return this same
        // instance.
        val manager = ServerManager.getInstance(Robolectric.buildActivity(Activity::class.java).setup().get())
        var done = false
        val callback = object : SplashActivity.ConnectionCallback {
            override fun onSuccess() { done = true }
            override fun onFailure() {}
        }
        manager.fetchConfigs(callback)
        assertTrue(TestEnv.waitFor { done })
        // The flag is reset so that the second wait needs startConnect's own onSuccess, not the
        // one from fetchConfigs.
        done = false
        manager.startConnect(callback)
        assertTrue(TestEnv.waitFor { done })
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun status() = home.statusText!!.text.toString()

    /**
     * Moves the main looper's clock on by the given number of seconds, running every task due in
     * that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Kept across runStartedService calls, so a second start within one test goes to the same
     * service instance.
     */
    private lateinit var service: ServiceController<V2RayVpnService>

    /** Takes the V2Ray service that the app starts and runs its start, as a device does. */
    private fun runStartedService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, intent.component!!.className)
        if (!::service.isInitialized) service = Robolectric.buildService(V2RayVpnService::class.java, intent).create()
        service.startCommand(0, 0)
    }

    /** Taps connect and runs the V2Ray service that it starts. */
    private fun tapConnect() {
        home.findViewById<View>(R.id.status).performClick()
        // The status switches to wait at once on the tap, before any service has run.
        assertEquals(home.getString(R.string.wait), status())
        runStartedService()
    }

    /**
     * Every broadcast the app sent to the activity side, oldest first.
     */
    private fun answers() = shadowOf(app).broadcastIntents.filter { it.action == MessageUtil.ACTION_ACTIVITY }

    /**
     * Delay results in order; for example, listOf(0, 350) is a failed test followed by a passing
     * one. A value of -1 would mean the broadcast had no content extra.
     */
    private fun tests() = answers().filter { it.getIntExtra("key", 0) == 61 }.map { it.getIntExtra("content", -1) }

    /** Waits for the [n]th delay test to pass, then for the Stop state and the Result screen. */
    private fun assertConnects(n: Int) {
        // Waits for an exact count: n is 2 when a failed test came first.
        assertTrue(TestEnv.waitFor { tests().size == n })
        // A positive delay is a pass; a failed test reports 0, as
        // deadServerGetsNextServerUntilConnected shows.
        assertTrue(tests().last() > 0)
        // The answer reaches Home on the main looper, after it is sent; Stop comes 5 s later.
        assertTrue(TestEnv.waitFor { idle(1); status() == home.getString(R.string.stop) })
        // Runs one more second of looper time before the started activities are read.
        idle(1)
        // Drains the started-activity queue until ResultActivity appears or the queue runs dry,
        // skipping any other started activities.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }
            .any { it.component?.className == ResultActivity::class.java.name })
    }

    private fun connect() {
        tapConnect()
        assertConnects(1)
        // A clean connect sends exactly two answers: 31, then the delay result 61.
        assertEquals(listOf(31, 61), answers().map { it.getIntExtra("key", 0) })
    }

    @Test
    fun connectThenDisconnectThroughDialog() {
        connect()
        // Tapping while connected opens the disconnect dialog instead of connecting again.
        home.findViewById<View>(R.id.status).performClick()
        val dc = ShadowDialog.getLatestDialog()
        assertEquals(home.getString(R.string.dc_title), dc.findViewById<TextView>(R.id.dialogTitle).text)
        // The dialog's first button is the disconnect choice; the status then goes to wait.
        dc.findViewById<ViewGroup>(R.id.dialogButtons).getChildAt(0).performClick()
        assertEquals(home.getString(R.string.wait), status())
        // The disconnect waits 8 s for an interstitial first.
        idle(8)
        assertTrue(TestEnv.waitFor { status() == home.getString(R.string.start) })
        // Key 41 is the last answer after a disconnect.
        assertEquals(41, answers().last().getIntExtra("key", 0))
    }

    @Test
    fun alarmAfterConnectStopsVpn() {
        connect()
        val alarms = shadowOf(home.getSystemService(AlarmManager::class.java))
        // single() also checks that connecting scheduled exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()
        // dcAfter is 60 minutes in the served config.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 59 * 60_000L..60 * 60_000L)
        // Fires the alarm's PendingIntent by hand, as the system would at the trigger time.
        alarm.operation!!.send()
        assertTrue(TestEnv.waitFor { status() == home.getString(R.string.start) })
        assertEquals(41, answers().last().getIntExtra("key", 0))
    }

    @Test
    fun deadServerGetsNextServerUntilConnected() {
        // The selection before the failure, compared below to show that the app moved on.
        val before = ServerManager.getInstance(home).getSelected()
        // The selected server's port is closed: its start succeeds and its delay test fails.
        val guid = MmkvManager.selectedServer()!!
        // The stored config is changed in place under the same guid, so the app starts the changed
        // entry.
        MmkvManager.encodeServerConfig(guid, MmkvManager.decodeServerConfig(guid)!!.apply {
            address = "127.0.0.1"
            // A port that was just bound and released, so nothing listens there.
            port = ServerSocket(0).use { it.localPort }
        })
        tapConnect()
        // Waits for Home's balloon to appear after the failed delay test.
        assertTrue(TestEnv.waitFor { home.balloon!!.isShowing })
        assertEquals(listOf(31, 61), answers().take(2).map { it.getIntExtra("key", 0) })
        // So far there is one delay result, and it is 0.
        assertEquals(listOf(0), tests())
        assertTrue(ServerManager.getInstance(home).getSelected() != before)
        // The status stays at wait while the next server is tried.
        assertEquals(home.getString(R.string.wait), status())
        // The next server is started and connects.
        assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
        // This reuses the same service controller as the first start.
        runStartedService()
        assertConnects(2)
    }
}
