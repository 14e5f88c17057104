/*
 * Tests SplashActivity's startup paths under Robolectric: no network, the default stubs/ config,
 * edited copies served by a private ConfigServer, and a config server with nothing listening. Each
 * path ends in one of three ways: a dialog, checked by its title and button labels from the latest
 * ShadowDialog; a started V2RayVpnService, which the test creates and starts itself; or
 * HomeActivity started with a "connected" extra. The server address travels in the "config.server"
 * system property, which tearDown clears so it does not carry into the next test. Started intents
 * are read from the application shadow's queue in order, so each read consumes them.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.servers.ServerManager
import configserver.ConfigServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * The Robolectric application, whose shadow records every activity and service started in the
     * test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestEnv.reset()
        // notifications allowed, so the only screen started for a result is the VPN consent
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        System.clearProperty("config.server")
    }

    /**
     * setup() runs the activity through create, start and resume, so the splash begins its startup
     * at once.
     */
    private fun startSplash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Binding port 0 lets the OS pick a free port; the socket is closed on return, so nothing
     * listens there unless a server is started on it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * Starts the splash against a config server of its own, serving the stubs/ data with [file]
     * edited by [edit], then runs [block].
     */
    private fun startSplashServing(file: String, edit: (String) -> String, block: () -> Unit) {
        // The whole stubs/server tree is copied into a temporary directory, and only the named
        // file is rewritten, so every other served file stays as in stubs/.
        val dir = Files.createTempDirectory("server").toFile()
        File("stubs/server").copyRecursively(dir)
        File(dir, file).apply { writeText(edit(readText())) }
        val port = freePort()
        val server = ConfigServer.start(port, dir)
        try {
            System.setProperty("config.server", "http://localhost:$port/")
            // A null prepare result makes VpnService.prepare report consent as already given, so
            // no consent screen is started.
            ShadowVpnService.setPrepareResult(null)
            startSplash()
            block()
        } finally {
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    private fun dialogTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString()

    private fun dialogButtons(): List<Button> {
        val layout = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.dialogButtons)
        return (0 until layout.childCount).map { layout.getChildAt(it) as Button }
    }

    /**
     * Drains started intents until one for cls appears; intents for other classes are dropped on
     * the way. Gives null once the queue is empty.
     */
    private fun startedActivity(cls: Class<*>): Intent? {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component?.className == cls.name) return intent
        }
    }

    private fun assertNoNetDialog() {
        assertTrue(TestEnv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(app.getString(R.string.no_net_title), dialogTitle())
        assertEquals(listOf("Retry", "Close"), dialogButtons().map { it.text.toString() })
    }

    @Test
    fun noNetworkShowsDialogAndRetryRestartsSplash() {
        // With no active network the splash should go straight to the no-network dialog.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertNoNetDialog()

        // The first button is "Retry"; it must dismiss the dialog and start a new SplashActivity.
        dialogButtons()[0].performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(startedActivity(SplashActivity::class.java))
        // the finishing splash pauses with no configs fetched
        splash.pause()
    }

    @Test
    fun configServedImportsAndTestsPreServerThenOpensHome() {
        // toUi collects (key, content) pairs from ACTION_ACTIVITY broadcasts and toService
        // collects the keys of ACTION_SERVICE ones; any action other than ACTION_SERVICE counts as
        // toUi.
        val toUi = mutableListOf<Pair<Int, Int>>()
        val toService = mutableListOf<Int>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent) {
                val key = i.getIntExtra("key", 0)
                if (i.action == MessageUtil.ACTION_SERVICE) toService.add(key) else toUi.add(key to i.getIntExtra("content", 0))
            }
        }, IntentFilter(MessageUtil.ACTION_SERVICE).apply { addAction(MessageUtil.ACTION_ACTIVITY) }, Context.RECEIVER_NOT_EXPORTED)

        val splash = startSplash()
        // the first run asks for the VPN consent, which the user gives
        var consent: Intent? = null
        // The prepare result is left at its default here, so the splash starts the consent screen
        // for a result; the started intent is captured to answer it.
        assertTrue(TestEnv.waitFor { shadowOf(splash).nextStartedActivityForResult?.also { consent = it.intent } != null })
        // Consent is set as given before the result arrives, so the splash's next prepare check
        // passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(splash).receiveResult(consent, Activity.RESULT_OK, null)
        assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
        val manager = ServerManager.getInstance(splash)
        assertNotNull(manager.getVersionConfig())
        assertNotNull(manager.getServerConfig())
        assertNotNull(manager.getPreServerConfig())
        assertNotNull(manager.getSelected())
        // The selected server stored in MMKV must be the imported pre-list one, whose remark
        // starts with the category "Auto".
        val imported = MmkvManager.decodeServerConfig(MmkvManager.selectedServer()!!)!!
        assertTrue(imported.remarks.startsWith("Auto"))

        val service = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, service.component?.className)
        // Robolectric records the service start but does not run it, so the test builds the
        // service from the recorded intent and sends it a start command.
        Robolectric.buildService(V2RayVpnService::class.java, service).create().startCommand(0, 0)
        assertTrue(TestEnv.waitFor { toUi.any { it.first == 61 } })
        assertTrue(toUi.any { it.first == 31 })
        assertTrue(6 in toService)
        // The first key-61 broadcast must carry content above 0, unlike the dead-server test,
        // where each one carries 0.
        assertTrue(toUi.first { it.first == 61 }.second > 0)

        // the interstitial check comes 8 s after the test's answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        var home: Intent? = null
        assertTrue(TestEnv.waitFor { startedActivity(HomeActivity::class.java)?.also { home = it } != null })
        assertTrue(home!!.getBooleanExtra("connected", false))
    }

    @Test
    fun deadPreServersAreTestedFiveTimesThenHomeOpens() {
        // A pre list whose servers' ports are closed, in a category that the servers file does not
        // have, served with the rest of the stubs/ data.
        val dead = (1..2).map {
            Base64.getEncoder().encodeToString("ss://YWVzLTI1Ni1nY206c3R1Yi1wYXNz@127.0.0.1:${freePort()}#Paris%20$it".toByteArray())
        }
        startSplashServing("files/pre", {
            // The regex matches from "configs": [ up to the first ], so each configs array is
            // replaced by the two dead links, and the "Auto" category is renamed "Paris".
            it.replace(Regex("\"configs\": \\[[^\\]]*]"), "\"configs\": [\"${dead.joinToString("\", \"")}\"]")
                .replace("\"Auto\"", "\"Paris\"")
        }) {
            val tests = mutableListOf<Int>()
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent) {
                    if (i.getIntExtra("key", 0) == 61) tests.add(i.getIntExtra("content", -1))
                }
            }, IntentFilter(MessageUtil.ACTION_ACTIVITY), Context.RECEIVER_NOT_EXPORTED)
            // Each start is one V2Ray service's start command, as on a device.
            var service: ServiceController<V2RayVpnService>? = null
            // Each round waits for the next service start, builds the service only the first time
            // and reuses it, sends start command n, and waits for the nth key-61 broadcast.
            for (n in 1..5) {
                assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
                val intent = shadowOf(app).nextStartedService
                service = (service ?: Robolectric.buildService(V2RayVpnService::class.java, intent).create())
                    .apply { startCommand(0, n) }
                assertTrue(TestEnv.waitFor { tests.size == n })
            }
            // Five tests, each reporting 0, are expected before the splash gives up on the pre
            // servers.
            assertEquals(List(5) { 0 }, tests)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
            var home: Intent? = null
            assertTrue(TestEnv.waitFor { startedActivity(HomeActivity::class.java)?.also { home = it } != null })
            // The default here is true, so the assertion passes only if the splash explicitly
            // sends connected=false.
            assertFalse(home!!.getBooleanExtra("connected", true))
            // No further service start may be recorded once home opens.
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test
    fun newerVersionShowsUpdateDialogAndLaterGoesOn() {
        // The update block is flipped on with lastVersion 306, isForce false and a Google Play
        // link, which should bring up the optional update dialog.
        startSplashServing("config", {
            it.replace("\"update\": {\"switch\": false, \"lastVersion\": 305}",
                "\"update\": {\"switch\": true, \"lastVersion\": 306, \"isForce\": false, \"googlePlay\": \"http://localhost/\"}")
        }) {
            assertTrue(TestEnv.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(app.getString(R.string.update_title), dialogTitle())
            assertEquals(listOf("Google Play", "Later"), dialogButtons().map { it.text.toString() })

            // The second button is "Later"; after it the dialog must close and startup must go on
            // to start the service.
            dialogButtons()[1].performClick()
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
        }
    }

    @Test
    fun preServerIsImportedWhenTheMainPickIsOpenVpn() {
        // The servers file's default category holds only its OpenVPN server.
        startSplashServing("files/servers", {
            // Only the first configs array is replaced, and its new sole entry is the quoted
            // string that the regex finds in the same file.
            it.replaceFirst(Regex("\"configs\": \\[[^\\]]*]"), "\"configs\": [${Regex("\"Y2xpZW50[^\"]*\"").find(it)!!.value}]")
        }) {
            assertTrue(TestEnv.waitFor { shadowOf(app).peekNextStartedService() != null })
            // The main pick's type is 2, while the server imported into MMKV is still the pre
            // list's "Auto" one.
            assertEquals(2, ServerManager.getInstance(app).getVpnType())
            assertTrue(MmkvManager.decodeServerConfig(MmkvManager.selectedServer()!!)!!.remarks.startsWith("Auto"))
        }
    }

    @Test
    fun configWithoutThisVersionShowsNoNetDialog() {
        // With 305 replaced by 304 in commonVersions, the served config is not accepted and the
        // no-network dialog shows.
        startSplashServing("config", { it.replace("\"commonVersions\": [305]", "\"commonVersions\": [304]") }) {
            assertNoNetDialog()
        }
    }

    @Test
    fun configServerDownAndNothingStoredShowsNoNetDialog() {
        // The port from freePort has nothing listening and TestEnv.reset leaves nothing stored, so
        // there are no configs to fall back on.
        System.setProperty("config.server", "http://localhost:${freePort()}/")
        startSplash()
        assertNoNetDialog()
    }
}
