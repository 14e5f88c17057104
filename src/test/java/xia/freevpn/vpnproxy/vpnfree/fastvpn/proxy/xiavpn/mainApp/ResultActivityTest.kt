/*
 * Tests the result screen shown after a connect. It covers the looked-up IP with the selected
 * server's latency and label, the back button held by a timer and then sent through an
 * interstitial, and the like and dislike buttons that decide what share opens. Each test starts
 * from cleared singletons and a server picked by ServersActivityTest's helper. result() builds a
 * fresh screen each time it is called.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import ads.AdManager
import app.servers.ServerManager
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
import org.robolectric.Shadows.shadowOf
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivityTest.Companion.fetchConfigsAndPickServer
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivityTest.Companion.text
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivityTest.Companion.up
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.TestEnv
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private lateinit var serverManager: ServerManager

    @Before
    fun setUp() {
        TestEnv.reset()
        serverManager = fetchConfigsAndPickServer()
    }

    private fun result() = Robolectric.buildActivity(ResultActivity::class.java).setup().get()

    @Test
    fun showsTheLookedUpIpAndTheLatencyAndLabelOfTheSelectedServer() {
        // A server picked as the servers screen does: its category pinged, then selected.
        val germany = serverManager.getParsedServers()!!.categories!!.first { it.name == "Germany" }
        // Pings the Germany category; the wait below ends once each of its configs has a ping.
        serverManager.pingCategories("Germany", 0)
        assertTrue(TestEnv.waitFor { germany.configs!!.all { it.ping != null } })
        serverManager.selectConfig(germany.configs!!.first { it.label == "Germany 1" }, true)

        val view = result().window.decorView
        assertTrue(TestEnv.waitFor { view.text(R.id.ip) == "127.0.0.1" })
        // The latency view shows the selected config's ping as plain text.
        assertEquals(serverManager.getSelected()!!.ping.toString(), view.text(R.id.latency))
        assertEquals("Germany 1", view.text(R.id.location))
    }

    @Test
    fun backWaitsForTheTimerThenGoesBackThroughTheInterstitial() {
        // Read before setup, so the wait below is measured from when onCreate started the timer.
        val created = SystemClock.uptimeMillis()
        val result = result()
        val ads = AdManager.getInstance(result).apply { loadInterstitial(1) }
        val backBtn = result.findViewById<View>(R.id.backBtn)
        val timerText = result.findViewById<View>(R.id.timerText)
        // setup() moves the looper's clock on a little after onCreate has started the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 4800 - SystemClock.uptimeMillis()))
        // The interstitial from loadInterstitial(1) is loaded within those 4.8 s.
        assertNotNull(ads.getInterstitialAd())
        // While the timer runs, neither the system back nor the back button finishes the screen.
        result.onBackPressed()
        backBtn.dispatchTouchEvent(up())
        assertFalse(result.isFinishing)
        assertEquals(View.VISIBLE, timerText.visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The timer is over by 5100 ms.
        assertEquals(View.GONE, timerText.visibility)
        // Back now shows the interstitial.
        backBtn.dispatchTouchEvent(up())
        // the screen stays under the ad and goes back once it is closed
        assertFalse(result.isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the ad consumes it and then finishes the screen.
        assertNull(ads.getInterstitialAd())
        assertTrue(result.isFinishing)
    }

    @Test
    fun likeThenShareOpensTheStorePageAndDislikeThenShareAMailChooser() {
        val liked = result()
        liked.findViewById<View>(R.id.shareBtn).performClick()
        // Share does nothing until like or dislike has been chosen.
        assertNull(shadowOf(liked).nextStartedActivity)
        liked.findViewById<View>(R.id.likeBtn).performClick()
        assertTrue(TestEnv.waitFor { liked.findViewById<View>(R.id.likeView).visibility == View.VISIBLE })
        liked.findViewById<View>(R.id.shareBtn).performClick()
        val store = shadowOf(liked).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // After a like, share opens the store page for this app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=${liked.packageName}", store.dataString)

        val disliked = result()
        disliked.findViewById<View>(R.id.dislikeBtn).performClick()
        assertTrue(TestEnv.waitFor { disliked.findViewById<View>(R.id.dislikeView).visibility == View.VISIBLE })
        disliked.findViewById<View>(R.id.shareBtn).performClick()
        val chooser = shadowOf(disliked).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // After a dislike, share opens a chooser wrapping a mailto view intent.
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto", mail.data?.scheme)
    }
}
