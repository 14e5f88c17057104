/*
 * Tests Home's side menu and first-run dialogs, each Home set up after prepareServers has fetched
 * and parsed the served configs. Menu entries are fired through the NavigationView's menu, and
 * their effects are read from the intents Home starts, the dialogs it shows and the fragments it
 * adds. State the app keeps between activities, such as the chosen language and the count of opens
 * behind the tour and rate dialog, carries from one Home to the next within a test. The first-open
 * and language tests rely on this.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.servers.ServerManager
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import config.StringDecoder
import configserver.ConfigServer
import dialogs.RateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.TestEnv
import java.io.File
import java.nio.file.Files

/** As the splash does before Home: fetch the configs, then parse them and pick a server. */
internal fun prepareServers(): ServerManager {
    // Built on a throwaway activity; the singleton outlives that activity.
    val sm = ServerManager.getInstance(Robolectric.buildActivity(Activity::class.java).setup().get())
    var ready = false
    val done = object : SplashActivity.ConnectionCallback {
        override fun onSuccess() { ready = true }
        override fun onFailure() {}
    }
    // startConnect is called only from fetchConfigs' onSuccess, so it runs after the configs are
    // in. On failure, ready stays false and the wait below fails.
    sm.fetchConfigs(object : SplashActivity.ConnectionCallback {
        override fun onSuccess() = sm.startConnect(done)
        override fun onFailure() {}
    })
    // Waits up to TestEnv's default of 20 s.
    assertTrue(TestEnv.waitFor { ready })
    return sm
}

@RunWith(RobolectricTestRunner::class)
class HomeMenuTest {
    @Before
    fun setUp() = TestEnv.reset()

    private fun startHome(): HomeActivity {
        prepareServers()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Runs the handler for the item id, as a tap on that menu entry would.
     */
    private fun HomeActivity.menu(id: Int) =
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)

    /**
     * Returns null when the window has no view with that id, for example once the tour is over.
     */
    private fun HomeActivity.text(id: Int) = window.decorView.findViewById<TextView>(id)?.text?.toString()

    /**
     * Idles the main looper first so that pending fragment transactions are committed before the
     * lookup.
     */
    private fun HomeActivity.rateDialog(): Any? {
        shadowOf(Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentByTag("")
    }

    /**
     * Taps the first button in the dialog's row whose text matches; first throws when none does.
     */
    private fun Dialog.click(text: String) {
        val buttons = findViewById<LinearLayout>(R.id.dialogButtons)
        (0 until buttons.childCount).map { buttons.getChildAt(it) as Button }.first { it.text == text }.performClick()
    }

    @Test
    fun helpShowsTheThreeTourSteps() {
        val home = startHome()
        home.menu(R.id.help)
        // Each step's text is checked, then nextTarget moves on to the next step.
        for (step in listOf(R.string.tour_connect, R.string.tour_location, R.string.tour_menu)) {
            assertEquals(home.getString(step), home.text(R.id.custom_text))
            home.window.decorView.findViewById<Button>(R.id.nextTarget).performClick()
        }
        // After the third step the tour's view is gone.
        assertNull(home.text(R.id.custom_text))
    }

    @Test
    fun languagePickRestartsSplashInThatLanguage() {
        val home = startHome()
        home.menu(R.id.language)
        // Picking a language restarts the app at the splash.
        ShadowDialog.getLatestDialog().click("فارسی")
        val restart = shadowOf(home).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // Only create() is run, which is enough for the splash to set its loading text in the new
        // language.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, restart).create().get()
        assertTrue(splash.findViewById<TextView>(R.id.loadingText).text.startsWith("در حال دریافت تنظیمات"))
    }

    @Test
    fun restartWithoutServersAndRotationKeepTheProcess() {
        val empty = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // With no servers parsed, Home starts the splash instead.
        assertEquals(SplashActivity::class.java.name, shadowOf(empty.get()).nextStartedActivity.component!!.className)
        empty.destroy()
        prepareServers()
        // recreate() stands in for a rotation; the process must still be alive afterwards.
        Robolectric.buildActivity(HomeActivity::class.java).setup().recreate()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun linksShareSupportAndRate() {
        val home = startHome()
        home.menu(R.id.privacy)
        // The expected URLs are given encoded and compared through StringDecoder.decode.
        val privacy = "9EEADi^^5@4\\9@DE:?8]7=J4C:4<6E]:@^I:2\\GA?\\AC:G24J\\A@=:4J^b6b54gha\\65fc\\cafa\\3676\\7`fc3af3he27^AC:G24J"
        shadowOf(home).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(StringDecoder.decode(privacy), it.dataString)
        }
        home.menu(R.id.telegram_channel)
        assertEquals(StringDecoder.decode("9EEADi^^E]>6^I:2GA?2AA"), shadowOf(home).nextStartedActivity.dataString)

        home.menu(R.id.share)
        // The started intent carries the send intent under EXTRA_INTENT.
        val share = shadowOf(home).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The link uses the host and port of TestEnv's local server.
        assertEquals("Try this free VPN: http://localhost:8089/", share.getStringExtra(Intent.EXTRA_TEXT))
        home.menu(R.id.support)
        val mail = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertEquals("mailto", mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)

        // No rate dialog appears until the rate entry is tapped.
        assertNull(home.rateDialog())
        home.menu(R.id.rate)
        assertTrue(home.rateDialog() is RateDialog)
    }

    @Test
    fun firstOpensAskLanguageThenShowTourThenRate() {
        val first = startHome()
        // On the very first open, the language dialog is the latest dialog.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(first.getString(R.string.lang_title), dialog.findViewById<TextView>(R.id.dialogTitle).text)
        dialog.click("فارسی")
        assertEquals(SplashActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // A second Home shows the chosen language in its own texts.
        val second = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals("شروع", second.text(R.id.status_text))
        assertEquals("سرورهای سریع", second.text(R.id.pAdTitle))
        // The tour opens on the second open, starting at its connect step. waitFor is needed
        // because the tour appears only after looper time passes.
        assertTrue(TestEnv.waitFor { second.text(R.id.custom_text) == second.getString(R.string.tour_connect) })
        assertNull(second.rateDialog())

        // The rate dialog comes only on the third open.
        val third = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertTrue(third.rateDialog() is RateDialog)
    }

    /** Home on a config whose personal ad has the given field changed, served on another port. */
    private fun startHomeWithPersonalAd(field: String, value: Any): HomeActivity {
        // Works on a copy of the served files, so the shared ones stay unchanged.
        val dir = Files.createTempDirectory("config").toFile()
        File("stubs/server").copyRecursively(dir, true)
        val config = JsonParser.parseString(File(dir, "config").readText()).asJsonObject
        // value.toString() stores the field as a JSON string; for example, false becomes "false".
        config.getAsJsonObject("commonConfig").getAsJsonObject("personalAd").addProperty(field, value.toString())
        File(dir, "config").writeText(config.toString())
        // Port 0 binds a free port, and the config.server property points the app there.
        val server = ConfigServer.start(0, dir)
        System.setProperty("config.server", "http://localhost:${server.address.port}/")
        // The cleanup runs once startHome returns, after the configs have been fetched. Being in
        // finally, it also runs when the start fails.
        try {
            return startHome()
        } finally {
            System.clearProperty("config.server")
            server.stop(0)
            dir.deleteRecursively()
        }
    }

    @Test
    fun personalAdShowsOnlyWhenOnForThisVersion() {
        val home = startHome()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.personal_ad).visibility)
        assertEquals(listOf("Fast servers", "Try our new fast servers.", "Open"),
            listOf(R.id.pAdTitle, R.id.pAdDesc, R.id.pAdButton).map { home.text(it) })
        // Each case starts over: the singletons are cleared and the configs are fetched again from
        // the changed server.
        for ((field, value) in listOf("switch" to false, "lastVersion" to 304)) {
            TestEnv.reset()
            assertEquals(View.GONE, startHomeWithPersonalAd(field, value).findViewById<View>(R.id.personal_ad).visibility)
        }
    }
}
