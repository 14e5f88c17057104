/*
 * Tests Home with an OpenVPN server: connecting through LaunchVPN and OpenVPNService,
 * disconnecting through the dialog, and moving to the next server when the remote does not answer.
 * Robolectric neither binds services nor runs started ones, so startHome registers a binder taken
 * from a created OpenVPNService, and launch builds the LaunchVPN activity and the service by hand.
 * tearDown stops the session after each test.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.servers.ServerManager
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data.StrConfig

@RunWith(RobolectricTestRunner::class)
class HomeOpenVpnTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestEnv.reset()

    /**
     * The first Netherlands config whose decrypted text contains "BEGIN".
     */
    private fun openVpnServer() = ServerManager.getInstance(app).getParsedServers()!!.categories!!
        .first { it.name == "Netherlands" }.configs!!.first { it.decrypted!!.contains("BEGIN") }

    /** Home bound to OpenVPNService as the host binds it (Robolectric binds nothing by itself). */
    private fun startHome(): HomeActivity {
        // onBind on a created service gives the binder that Home receives from bindService.
        val binder = Robolectric.buildService(OpenVPNService::class.java).create().get()
            .onBind(Intent(OpenVPNService.START_SERVICE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, OpenVPNService::class.java), binder)
        // The built Home is also stored for tearDown.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { home = it }
    }

    private lateinit var home: HomeActivity

    /** Ends the session, as a new process starts with none. */
    @After
    fun tearDown() {
        // Relies on home having been set by startHome. The idle that follows lets the stop's
        // queued work finish.
        home.stopOpenVpn()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the LaunchVPN that Home starts, then the OpenVPNService that it starts. */
    private fun launch(home: HomeActivity) {
        var launch: Intent? = null
        assertTrue(TestEnv.waitFor {
            // Any other activities started before LaunchVPN are consumed and skipped.
            shadowOf(home).nextStartedActivity?.also { launch = it }?.component?.className == LaunchVPN::class.java.name
        })
        Robolectric.buildActivity(LaunchVPN::class.java, launch).setup()
        // the binding is recorded too, before the start
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        // Only the last recorded service intent is used, and startCommand runs the connection.
        Robolectric.buildService(OpenVPNService::class.java, start).create().startCommand(0, 0)
    }

    private fun status(home: HomeActivity) = home.findViewById<TextView>(R.id.status_text).text.toString()

    @Test
    fun openVpnServerConnectsAndDisconnects() {
        // The server is selected before Home is built, so Home opens on it.
        prepareServers().selectConfig(openVpnServer(), false)
        val home = startHome()
        home.findViewById<View>(R.id.status).performClick()
        assertEquals(home.getString(R.string.wait), status(home))
        launch(home)
        assertTrue(TestEnv.waitFor { status(home) == home.getString(R.string.stop) })

        home.findViewById<View>(R.id.status).performClick()
        // The disconnect button is found by its text, not by its position.
        val buttons = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.dialogButtons)
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }
            .first { it.text == home.getString(R.string.dc_btn) }.performClick()
        assertTrue(TestEnv.waitFor { status(home) == home.getString(R.string.start) })
    }

    @Test
    fun unansweredRemoteMovesToNextServerWhenTimerEnds() {
        val sm = prepareServers()
        val live = openVpnServer()
        // The remote is moved to port 9 on localhost, and the label is changed so the dead entry
        // can be told apart from the live one.
        val dead = live.decrypted!!.replace("localhost 8089", "localhost 9").replace("Netherlands%203", "Dead")
        sm.selectConfig(StrConfig(null, dead, null, null, "", "Netherlands", "Dead"), false)
        val home = startHome()
        home.findViewById<View>(R.id.status).performClick()
        launch(home)
        // When the connection timer runs out, Home moves to the live Netherlands 3 server.
        assertTrue(TestEnv.waitFor { home.findViewById<TextView>(R.id.countryName).text.contains("Netherlands 3") })
        // === checks that the selected entry is the parsed live object itself.
        assertTrue(sm.getSelected() === live)
        // The switch starts LaunchVPN again, which is run the same way.
        launch(home)
        assertTrue(TestEnv.waitFor { status(home) == home.getString(R.string.stop) })
    }
}
