// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which needs the ad service.
// Answers as the service does for a unit id that is set: a load with a non-empty id succeeds,
// an empty id fails; results come later on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

internal fun deliverAd(adUnitId: String, onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isNotEmpty()) onLoaded()
        else onFailed(LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id"))
    }
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString(): String = "{ Code: $code, Message: $message }"
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(p0: LoadAdError) {}
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

class VideoOptions private constructor() {
    class Builder {
        fun build(): VideoOptions = VideoOptions()
    }
}

class VideoController internal constructor(private val hasVideo: Boolean) {
    private var callbacks: VideoLifecycleCallbacks? = null

    fun hasVideoContent(): Boolean = hasVideo

    /**
     * Callbacks are stored but never called, unlike the real controller, which reports video
     * events such as the end of playback.
     */
    fun setVideoLifecycleCallbacks(callbacks: VideoLifecycleCallbacks?) {
        this.callbacks = callbacks
    }

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

class MediaContent internal constructor(val videoController: VideoController)

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(InitializationStatus()) }
    }
}

class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    /**
     * This view never draws anything; a load only calls the listener, unlike the real AdView,
     * which renders the loaded banner.
     */
    fun loadAd(request: AdRequest) {
        deliverAd(adUnitId ?: "", { adListener?.onAdLoaded() }, { adListener?.onAdFailedToLoad(it) })
    }
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        deliverAd(adUnitId, {
            val ad = NativeAd("Fast VPN", "An ad from unit $adUnitId", "Open", null,
                MediaContent(VideoController(false)))
            nativeListener?.onNativeAdLoaded(ad)
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        private var options: NativeAdOptions? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { nativeListener = listener }
        /**
         * The options are stored but never passed to the loader, unlike the real builder, which
         * applies them to the ads it loads.
         */
        fun withNativeAdOptions(options: NativeAdOptions): Builder = apply { this.options = options }
        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }
        fun build(): AdLoader = AdLoader(adUnitId, nativeListener, adListener)
    }
}
