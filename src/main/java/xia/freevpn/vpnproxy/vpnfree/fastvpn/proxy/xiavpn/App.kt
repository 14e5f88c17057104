/*
 * Initializes MMKV storage at process start and routes full-screen ad requests through AdManager.
 * showAd and showAdWithCallback share one path. Type 0 loads an ad for the Open unit on demand,
 * while other types show the interstitial that AdManager has ready and then queue the next load
 * for the same type.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn

import android.app.Activity
import android.app.Application
import ads.AdCallback
import ads.AdManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.tencent.mmkv.MMKV

class App : Application() {

    interface AdClosedCallback {
        fun onAdClosed()
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }

    /**
     * Type 0 loads and shows the open ad; any other type shows the loaded interstitial and loads
     * the next one for place `type`.
     */
    fun showAd(activity: Activity, type: Int) {
        showAdWithCallback(activity, null, type)
    }

    /**
     * The callback runs when the ad is closed, or at once when no ad can be shown.
     */
    fun showAdWithCallback(activity: Activity, callback: AdClosedCallback?, type: Int) {
        val adManager = AdManager.getInstance(activity)
        // For type 0 the callback fires right after show is called, not when the ad is dismissed,
        // and also when loading fails.
        if (type == 0) {
            val id = adManager.selectAdUnit(AdManager.AdType.Open, 0, false)?.id
            if (id == null) {
                callback?.onAdClosed()
                return
            }
            InterstitialAd.load(activity, id, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.show(activity)
                    callback?.onAdClosed()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    callback?.onAdClosed()
                }
            })
            return
        }
        val interstitial = adManager.getInterstitialAd()
        // With no ready ad, a load is started for next time and the caller is not made to wait.
        if (interstitial == null) {
            adManager.loadInterstitial(type)
            callback?.onAdClosed()
            return
        }
        // The next interstitial is loaded only after this one closes, and then the caller
        // continues.
        adManager.setCallback(object : AdCallback {
            override fun onAdClosed() {
                adManager.loadInterstitial(type)
                callback?.onAdClosed()
            }
        })
        interstitial.show(activity)
    }
}
