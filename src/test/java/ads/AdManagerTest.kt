/*
 * Checks how AdManager picks an ad unit from the stored config, and how App shows an ad before
 * running a callback, under Robolectric. Each test clears the singletons with TestEnv.reset,
 * writes a config into shared preferences, and only then asks for the AdManager, so the instance
 * is built from that config. The JSON fragment in inter goes into each test's config. Its two
 * places give one switched-off interstitial slot and one switched-on slot.
 */
package ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import ads.AdManager.AdSelection
import ads.AdManager.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.App
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.TestEnv

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    /**
     * Place 0 is switched off and place 1 is on. Both prefer the good unit, so the choice turns to
     * normalAdId only through selectAdUnit's last argument.
     */
    private val inter = """"inter":{"places":[{"switch":false,"useGood":true},{"switch":true,"useGood":true}],
        "goodAdId":"good","normalAdId":"normal"}"""

    /**
     * This must run before adManager(), or getInstance would return an AdManager built from an
     * earlier test's config.
     */
    @Before
    fun setUp() = TestEnv.reset()

    /** The stored config as ServerManager reads it at start, with [versionConfig] for this build. */
    private fun adManager(versionConfig: String): AdManager {
        val app = RuntimeEnvironment.getApplication()
        // The inner config is meant to apply to this build, whose version is listed in
        // commonVersions. commit() returns only after the write, so getInstance below finds the
        // config in place.
        app.getSharedPreferences("VpnApp-Shared", Context.MODE_PRIVATE).edit()
            .putString("config", """{"commonVersions":[305],"commonConfig":$versionConfig}""").commit()
        return AdManager.getInstance(app)
    }

    @Test
    fun selectAdUnitFollowsThePlaceAndUseGood() {
        val ads = adManager("""{"switch":true,$inter}""")
        // Place 1 with a last argument of false gives the good unit, flagged true. With true it
        // gives the normal unit, flagged false.
        assertEquals(AdSelection("good", true), ads.selectAdUnit(AdType.Interstitial, 1, false))
        assertEquals(AdSelection("normal", false), ads.selectAdUnit(AdType.Interstitial, 1, true))
        // The result is null for the switched-off place 0, for place 2 (past the end of the
        // two-entry list), and for Banner, which has no entry in this config.
        assertNull(ads.selectAdUnit(AdType.Interstitial, 0, false))
        assertNull(ads.selectAdUnit(AdType.Interstitial, 2, false))
        assertNull(ads.selectAdUnit(AdType.Banner, 0, false))
    }

    @Test
    fun switchOffSelectsNoUnit() {
        // The top-level switch overrides the places: place 1, selectable in the previous test,
        // gives null here.
        assertNull(adManager("""{"switch":false,$inter}""").selectAdUnit(AdType.Interstitial, 1, false))
    }

    @Test
    fun showAdWithCallbackCallsBackAtOnceOrAfterTheShownInterstitial() {
        val ads = adManager("""{"switch":true,$inter}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var closed = 0
        val callback = object : App.AdClosedCallback {
            override fun onAdClosed() {
                closed++
            }
        }
        (activity.application as App).showAdWithCallback(activity, callback, 1)
        // No interstitial is loaded yet, so the callback runs at once, inside showAdWithCallback
        // itself.
        assertEquals(1, closed)
        // Once the main looper has run, an interstitial is available.
        shadowOf(Looper.getMainLooper()).idle()
        val loaded = ads.getInterstitialAd()
        assertNotNull(loaded)

        (activity.application as App).showAdWithCallback(activity, callback, 1)
        // With an interstitial loaded, the callback is held back and runs only when the shown ad
        // closes, which happens once the looper runs.
        assertEquals(1, closed)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, closed)
        // The shown ad is not kept: afterwards getInterstitialAd returns a different object.
        assertNotSame(loaded, ads.getInterstitialAd())
    }
}
