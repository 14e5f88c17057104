/*
 * Shows a result screen with the fetched IP, the selected server's ping and label, a native ad and
 * like/dislike feedback. A 5-second ResultCountDownTimer sets timerFinished, and until then both
 * the back card's touch handler and onBackPressed ignore input. The feedback choice is kept in
 * selectedOption and decides what the share card does: 1 opens the store listing and 2 opens a
 * mail composer. Leaving the screen shows the held interstitial first, if AdManager has one.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import ads.AdCallback
import ads.AdManager
import app.servers.ServerManager
import config.StringDecoder

class ResultActivity : AppCompatActivity() {
    /**
     * Set to true only by ResultCountDownTimer.onFinish; it gates both the back card and
     * onBackPressed.
     */
    var timerFinished = false
    var likeLayout: LinearLayout? = null
        private set
    var dislikeLayout: LinearLayout? = null
        private set
    var mainLayout: RelativeLayout? = null
        private set
    private var animFrame: FrameLayout? = null
    /**
     * Stays 0 until showFeedback stores 1 (like) or 2 (dislike); while it is 0 the share card does
     * nothing.
     */
    var selectedOption = 0
    /**
     * Assigned in onCreate before the timer starts, so onBackPressed never reads it unset.
     */
    lateinit var adManager: AdManager
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        val ip = findViewById<TextView>(R.id.ip)
        val latency = findViewById<TextView>(R.id.latency)
        val selectedServerText = findViewById<TextView>(R.id.location)
        val serverManager = ServerManager.getInstance(this)
        adManager = AdManager.getInstance(this)
        likeLayout = findViewById(R.id.likeView)
        dislikeLayout = findViewById(R.id.dislikeView)
        mainLayout = findViewById(R.id.mainView)
        animFrame = findViewById(R.id.animFrame)
        // Like and dislike only swap the panels shown; the action itself waits for the share card.
        findViewById<ImageView>(R.id.likeBtn).setOnClickListener { view ->
            showFeedback(1)
        }
        findViewById<ImageView>(R.id.dislikeBtn).setOnClickListener { view ->
            showFeedback(2)
        }
        findViewById<CardView>(R.id.shareBtn).setOnClickListener { view ->
            when (selectedOption) {
                1 -> {
                    // Opening the store listing is best effort, and any exception, such as no app
                    // to handle the link, is swallowed.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn")))
                    } catch (_: Exception) {}
                }
                2 -> {
                    val emailIntent = Intent(Intent.ACTION_VIEW)
                    // Builds a mailto URI with subject REVIEW and an empty body; the recipient is
                    // decoded by StringDecoder at run time.
                    val data = "mailto:?subject=REVIEW&body=&to=${StringDecoder.decode("?@C2DFAoAC@E@?>2:=]4@>")}"
                    emailIntent.data = Uri.parse(data)
                    try {
                        // The chooser lets the user pick a mail app; only
                        // ActivityNotFoundException is caught, and it is just logged.
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                    } catch (e: ActivityNotFoundException) {
                        Log.i("mtest", "send mail error $e")
                    }
                }
            }
        }
        val timerText = findViewById<TextView>(R.id.timerText)
        val timerProg = findViewById<CircularProgressIndicator>(R.id.timerProg)
        val nativeAdFrame = findViewById<FrameLayout>(R.id.bannerContainer)
        // The IP arrives through a callback, so the view update is posted with runOnUiThread.
        serverManager.fetchIp(object : ServerManager.IpListener {
            override fun onIp(serverIp: String) {
                runOnUiThread {
                    showIp(ip, serverIp)
                }
            }
            private fun showIp(ipView: TextView?, ip: String) {
                // Fades out over 200 ms and reverses back in; the text is swapped at the repeat
                // point, when the view is fully transparent, so the change is not seen.
                val anim = AlphaAnimation(1.0f, 0.0f).apply {
                    duration = 200L
                    repeatCount = 1
                    repeatMode = Animation.REVERSE
                    setAnimationListener(object :
                        Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {
                            // no-op
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            // no-op
                        }

                        override fun onAnimationRepeat(animation: Animation?) {
                            ipView?.text = ip
                        }
                    })
                }
                ipView?.startAnimation(anim)
            }
        })
        // With no selected server the safe call gives null, so latency shows the text "null" and
        // the location label is set empty.
        latency.text = serverManager.getSelected()?.ping.toString()
        selectedServerText.text = serverManager.getSelected()?.label
        val backBtn = findViewById<CardView>(R.id.backBtn)
        // Starts in the pressed colour as a disabled look; the timer's onFinish turns it blue.
        backBtn.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
        // Five-second countdown; back navigation works only after it finishes.
        ResultCountDownTimer(backBtn, this, timerText, timerProg).start()
        // Each loaded native ad is inflated into native_big and replaces whatever the banner
        // container held.
        val nativeBuilder = adManager.buildNativeAdLoader(0)
        nativeBuilder.forNativeAd { ad ->
            Log.i("mtestad", "native loaded")
            val adView = layoutInflater.inflate(R.layout.native_big, null) as NativeAdView
            adManager.populateNativeAdView(ad, adView)
            nativeAdFrame?.let {
                it.removeAllViews()
                it.addView(adView)
            }
        }
        // Default video options, attached to the native ad request.
        val videoOptions = VideoOptions.Builder()
            .build()
        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()
        nativeBuilder.withNativeAdOptions(adOptions)
        // On failure the listener only logs, and the container is left unchanged.
        val adLoader = nativeBuilder.withAdListener(ResultNativeAdFailedListener())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        // Until the timer finishes every touch is consumed and ignored. After that, down shows the
        // pressed colour, cancel restores blue, and up restores blue and then calls onBackPressed.
        // Returning true on every event consumes it, so no click listener on the card would fire.
        backBtn.setOnTouchListener { view, event ->
            if (timerFinished) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        backBtn.setCardBackgroundColor(resources.getColor(R.color.clicked_btn))
                    }
                    MotionEvent.ACTION_CANCEL -> {
                        backBtn.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                    }
                    MotionEvent.ACTION_UP -> {
                        backBtn.setCardBackgroundColor(resources.getColor(R.color.blue_btn))
                        onBackPressed()
                    }
                }
            }
            true
        }
    }
    /**
     * Fades animFrame out and back in over 400 ms in total. At the midpoint it hides the main
     * layout, stores the option and shows the matching panel. An option other than 1 or 2 still
     * hides the main layout and is stored, but no panel is shown.
     */
    fun showFeedback(option: Int) {
        val anim = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 200L
            repeatCount = 1
            repeatMode = Animation.REVERSE
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    // no-op
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // no-op
                }

                override fun onAnimationRepeat(animation: Animation?) {

                        mainLayout?.visibility = View.GONE

                        selectedOption = option
                        when (option) {
                            1 -> likeLayout?.visibility = View.VISIBLE
                            2 -> dislikeLayout?.visibility = View.VISIBLE
                        }

                }
            })
        }
        animFrame?.startAnimation(anim)
    }
    /**
     * Does nothing until the timer finishes. If an interstitial is held, a close callback that
     * calls onBackPressed again is set before show(this), and the screen goes back once the ad is
     * closed; otherwise super.onBackPressed runs at once.
     */
    override fun onBackPressed() {
        if (timerFinished) {
            if (adManager.getInterstitialAd() != null) {
                adManager.setCallback(object : AdCallback {
                    override fun onAdClosed() {
                        this@ResultActivity.onBackPressed()
                    }
                })
                adManager.getInterstitialAd()?.show(this)
                return
            }
            super.onBackPressed()
        }
    }
}
