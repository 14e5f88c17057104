/*
 * Loads Google Mobile Ads banner, interstitial, rewarded and native ads, choosing ad unit IDs from
 * the version config that ServerManager supplies. Building the instance through the
 * SingletonHolder companion fetches that ServerManager and starts MobileAds initialization. Each
 * load path asks selectAdUnit for an AdSelection. When a banner or interstitial from the "good"
 * unit fails, it retries once with adFailed set to true, which forces the normal unit. Loaded
 * interstitial and rewarded ads stay in fields until a caller takes, replaces or clears them.
 * Dismissing an interstitial clears its field and then notifies the AdCallback set through
 * setCallback.
 */
package ads

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.servers.ServerManager
import app.servers.SingletonHolder
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

class AdManager(context: Context) {

    enum class AdType {
        Interstitial,
        Native,
        Banner,
        Rewarded,
        Open
    }

    /**
     * Pairs the chosen unit id with whether it came from the good slot. The load methods read good
     * to decide whether a failure earns a retry on the normal unit. equals and hashCode compare
     * both fields.
     */
    class AdSelection(val id: String?, val good: Boolean) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AdSelection) return false

            if (id != other.id) return false
            if (good != other.good) return false

            return true
        }

        override fun hashCode(): Int {
            var result = id?.hashCode() ?: 0
            result = 31 * result + (if (good) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "AdSelection(id=$id, good=$good)"
        }
    }
    /**
     * A non-null interstitialAd makes loadInterstitial return early, so only one interstitial is
     * held at a time.
     */
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Invoked only from interstitial dismissal and cleared right after, so each callback fires at
     * most once.
     */
    private var callback: AdCallback? = null
    private val appContext: Context = context
    private val tag = "mtestad"
    private var configManager: ServerManager? = null

    fun clearAds() {
        interstitialAd = null
        rewardedAd = null
        callback = null
    }

    /**
     * Returns null when the config's global switch is false, when the type has no unit, when
     * places is null or has fewer than index + 1 entries, or when that place's switch is not true.
     * For example, with two places, index 2 fails 2 >= 3 and gives null. At index 1 with useGood
     * true, adFailed false gives (goodAdId, true) and adFailed true gives (normalAdId, false).
     */
    fun selectAdUnit(adType: AdType, index: Int, adFailed: Boolean): AdSelection? {
        val adUnit = when (adType) {
            AdType.Interstitial -> {
                configManager?.getVersionConfig()?.inter
            }
            AdType.Banner -> {
                configManager?.getVersionConfig()?.banner
            }
            AdType.Native -> {
                configManager?.getVersionConfig()?.native
            }
            AdType.Rewarded -> {
                configManager?.getVersionConfig()?.rewarded
            }
            AdType.Open -> {
                configManager?.getVersionConfig()?.open
            }
        }

        Log.d(tag, "switch " + configManager?.getVersionConfig()?.switch)

        // Only a config that is present and whose switch is exactly false disables every type; a
        // null switch lets selection continue.
        if (configManager?.getVersionConfig() != null) {
            if (configManager?.getVersionConfig()?.switch == false) return null
        }
        return if (adUnit != null) {
            if (adUnit.places != null && adUnit.places!!.size >= index + 1) {
              // A null switch on the place counts as off, the same as false.
              if(adUnit.places!![index].switch==true){
                  Log.i(tag, "ad is on")
                  if (adUnit.places!![index].useGood == true && !adFailed) {
                      AdSelection(adUnit.goodAdId, true)
                  } else {
                      AdSelection(adUnit.normalAdId, false)
                  }
              }else{
                  null
              }
            } else {
                null
            }
        } else {
            null
        }
    }


    fun getInterstitialAd(): InterstitialAd? {
        return interstitialAd
    }

    fun getRewardedAd(): RewardedAd? {
        return rewardedAd
    }

    /**
     * When selection returns null or has a null id, the builder still gets created, with an empty
     * string as the id. The caller therefore gets a builder whether or not native ads are switched
     * on.
     */
    fun buildNativeAdLoader(index: Int, adFailed: Boolean = false): AdLoader.Builder {

        val sel = selectAdUnit(AdType.Native, index, adFailed)
        val id = sel?.id ?: ""
        Log.d(tag, "nattive called  id : $id")
        return AdLoader.Builder(appContext, id)

    }

    fun getCallback(): AdCallback? {
        return callback
    }

    fun getTag(): String {
        return tag
    }

    /**
     * The constructor reference is the factory that SingletonHolder is given, taking a Context.
     */
    companion object : SingletonHolder<AdManager, Context>(::AdManager)

    /**
     * This block runs after the property initializers above it, so appContext and tag are already
     * set. configManager is assigned here before any load method can call selectAdUnit.
     */
    init {
        Log.i(tag, "init called")
        configManager = ServerManager.getInstance(context)
        initAds()
    }

    fun initAds() {

        // Initialization is asynchronous, and its completion is routed to onMobileAdsInitialized.
        MobileAds.initialize(appContext) { initializationStatus ->
            onMobileAdsInitialized(
                initializationStatus
            )
        }
    }

    private fun onMobileAdsInitialized(initializationStatus: InitializationStatus) {

    }


    /**
     * The view is hidden before any request and is shown only in onAdLoaded, so a failed or
     * switched-off banner stays GONE.
     */
    fun loadBanner(index: Int, adView: AdView, adFailed: Boolean = false) {
        val sel = selectAdUnit(AdType.Banner, index, adFailed)
        adView.visibility = View.GONE


        if (sel?.id != null) {
            val adRequest: AdRequest = AdRequest.Builder().build()
            adView.adUnitId = sel.id
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(p0: LoadAdError) {
                    super.onAdFailedToLoad(p0)
                    // The retry passes adFailed = true, so selection returns the normal unit with
                    // good = false. A second failure therefore stops, which limits each call to
                    // two attempts.
                    if (sel.good)
                        loadBanner(index, adView, true)
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    adView.visibility = View.VISIBLE
                }
            }
            if (adView.adUnitId != null) adView.loadAd(adRequest)
        }
    }

    /**
     * The selection is computed and logged before the held-ad check, so the log appears even when
     * no load follows.
     */
    fun loadInterstitial(index: Int, adFailed: Boolean = false) {
        val sel = selectAdUnit(AdType.Interstitial, index, adFailed)
        Log.d(tag, "load inter called " + sel?.id)

        if (interstitialAd != null) {
            return
        }
        Log.d(tag, "loading inter")

        val adRequest = AdRequest.Builder().build()


        if (sel?.id != null) {
            Log.d(tag, "has adunit id")

            InterstitialAd.load(
                appContext,
                sel.id!!,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error.
                        Log.d(tag, "Inter Ad failed to load")

                        interstitialAd = null
                        // The retry on the normal unit happens only after a good-unit failure, so
                        // at most two requests go out per call.
                        if (sel.good) loadInterstitial(index, true)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        Log.d(tag, "inter ad loaded")

                        interstitialAd = ad
                        // The full-screen callback is attached at load time, so whoever shows the
                        // ad later gets dismissal handling without setting it up.
                        getInterstitialAd()?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdClicked() {
                                    // Called when a click is recorded for an ad.
                                    Log.d(tag, "Ad was clicked.")
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    // Called when ad is dismissed.
                                    Log.d(tag, "Ad dismissed fullscreen content.")
                                    // Cleared before the callback runs, so onAdClosed can call
                                    // loadInterstitial without hitting the early return.
                                    interstitialAd = null
                                    getCallback()?.onAdClosed()
                                    // Runs after onAdClosed, so a callback that onAdClosed
                                    // installs for the next ad would be cleared here as well.
                                    callback = null
                                }

                                override fun onAdImpression() {
                                    // Called when an impression is recorded for an ad.
                                    Log.d(tag, "Ad recorded an impression.")
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when ad is shown.
                                    Log.d(tag, "Ad showed fullscreen content.")
                                }
                            }
                    }
                })
        }
    }

    /**
     * Unlike loadInterstitial, there is no held-ad check and no fallback retry. A success replaces
     * any held rewarded ad, and a failure sets the field to null even if an earlier ad was held.
     */
    fun loadRewarded(index: Int, adFailed: Boolean = false) {
        val sel = selectAdUnit(AdType.Rewarded, index, adFailed)
        val adRequest = AdRequest.Builder().build()

        if (sel?.id != null) {
            RewardedAd.load(
                appContext,
                sel.id!!,
                adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error.
                        Log.d(tag, adError.toString())
                        rewardedAd = null
                    }

                    override fun onAdLoaded(ad: RewardedAd) {
                        Log.d(tag, "Ad was loaded.")
                        rewardedAd = ad
                    }
                })
        }
    }

    /**
     * The layout must contain these ids, and the casts below require ad_headline and ad_body to be
     * TextViews, ad_call_to_action a Button and ad_app_icon an ImageView. A missing body or call
     * to action turns INVISIBLE and keeps its space, while a missing icon turns GONE. setNativeAd
     * is called only after every asset view is registered and filled.
     */
    fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)


        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView?.setMediaContent(nativeAd.mediaContent)


        if (nativeAd.body == null) {
            adView.bodyView?.visibility = View.INVISIBLE
        } else {
            adView.bodyView?.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView?.visibility = View.INVISIBLE
        } else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView?.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon?.drawable
            )
            adView.iconView?.visibility = View.VISIBLE
        }
        adView.setNativeAd(nativeAd)

        val videoController = nativeAd.mediaContent?.videoController

        // Lifecycle callbacks are registered only when the media content actually carries video.
        if (videoController != null && videoController.hasVideoContent()) {

            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            videoController.setVideoLifecycleCallbacks(object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                }
            })
        }
    }

    /**
     * Passing null lets the next loadInterstitial call request a new ad instead of returning
     * early.
     */
    fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
    }

    fun setRewardedAd(ad: RewardedAd?) {
        rewardedAd = ad
    }

    /**
     * This must be set before an interstitial is shown, because dismissal reads it once and then
     * clears it.
     */
    fun setCallback(adCallback: AdCallback?) {
        callback = adCallback
    }
}
