/*
 * Runs the home screen that starts and stops a VPN through one of two engines, chosen by the
 * server manager's VPN type. Mode 1 drives V2Ray through a service that reports integer status
 * codes by broadcast. Mode 2 drives OpenVPN through a bound service and VpnStatus listeners. Taps
 * reach onConnectClick and toggleConnection, and status reports from either engine funnel into
 * updateConnectionState, which reads and resets the shared flags waitingForConnect, stateChanging
 * and connectRequested. loadSelectedServer calls updateMode to attach the right engine before it
 * imports the chosen server, and the screen also hosts ads, a guided tour, and language and rating
 * dialogs.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import ads.AdCallback
import ads.AdManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.MutableLiveData
import base.BaseActivity
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.gson.Gson
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import com.takusemba.spotlight.OnSpotlightListener
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.RoundedRectangle
import com.tencent.mmkv.MMKV
import app.servers.ServerManager
import config.StringDecoder
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.LogItem
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import dialogs.CustomDialog
import dialogs.RateDialog
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.TimeUnit
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.EConfigType
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServerConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServersCache
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.V2rayConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service.V2RayServiceManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.AngConfigManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MessageUtil
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MmkvManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.Utils

class HomeActivity : BaseActivity(),
    VpnStatus.StateListener,
    VpnStatus.LogListener {
    /**
     * Set by openVpnConnection once the OpenVPN bind succeeds and cleared on disconnect. It stays
     * null in V2Ray mode or when binding fails, and stopOpenVpn then skips its remote calls.
     */
    private var vpnService: IOpenVPNServiceInternal? = null
    private var alarm: Alarm? = null
    /**
     * True while a connect attempt is in flight. In mode 1, updateConnectionState uses it to
     * restart V2Ray when a non-stoppable state arrives. onBackPressed shows a warning while it is
     * set, and shutdown tears down even a Connected session while it is set.
     */
    private var waitingForConnect = false
    var statusImage: ImageView? = null
        private set
    var progressIndicator: CircularProgressIndicator? = null
        private set
    var statusText: TextView? = null
        private set
    var connectCard: CardView? = null
        private set
    var serversCard: CardView? = null
        private set
    private var countryImage: ImageView? = null
    private var countryName: TextView? = null
    var connectIcon: ImageView? = null
        private set
    var connectLayout: FrameLayout? = null
        private set
    private var configManager: ServerManager? = null
    var balloon: Balloon? = null
        private set
    var menuButton: ImageView? = null
        private set
    private var drawerLayout: DrawerLayout? = null
    private var adManager: AdManager? = null
    private var shareButton: ImageView? = null
    private var spotlight: Spotlight? = null
    private lateinit var imageBtn: ImageView
    private var nativeAdFrame: FrameLayout? = null
    private var personalAdImage: ImageView? = null
    private var personalAdTitle: TextView? = null
    private var personalAdDesc: TextView? = null
    private var personalAdButton: TextView? = null
    private var personalAdCard: CardView? = null
    private var statusCard: CardView? = null
    private var dialog: CustomDialog? = null
    private var configParser: ConfigParser? = null
    private var profile: VpnProfile? = null
    private var profileManager: ProfileManager? = null
    /**
     * Null until updateMode first runs, then 1 for V2Ray or 2 for OpenVPN, matching
     * configManager.getVpnType(). loadSelectedServer treats null as the first load and never
     * auto-reconnects on it.
     */
    private var mode: Int? = null
    /**
     * Runs for nextTimeout() ms after each OpenVPN start. On finish it retries through
     * configManager if still not Connected; openResult and shutdown cancel it.
     */
    private var connectTimer: CountDownTimer? = null
    /**
     * Delay before the connected UI appears: 5 s when an ad and alarm are due, 0 s otherwise. See
     * setConnectedState.
     */
    private var adTimer: CountDownTimer? = null
    /**
     * Makes sure message code 6 goes to the V2Ray service only once per Connected phase.
     * setConnectedState clears it when the connected UI is shown.
     */
    var messageSent = false
    /**
     * Set while ServersActivity is in front so onPause does not stop V2Ray; cleared when its
     * result arrives.
     */
    private var serversOpened = false
    /**
     * When set, shutdown stops the engine but skips killing the process, because SplashActivity
     * has already been started.
     */
    var changingLanguage = false
    /**
     * Comes from the "connected" launch extra and marks a V2Ray session that predates this screen.
     * The first connect tap, a server pick, or 30 s without Connected stops that session.
     */
    private var connectedOnLaunch = false

    private val mainStorage by lazy(MainStoreFactory)
    private val serverRawStorage by lazy(ServerRawStoreFactory)
    private val settingsStorage by lazy(SettingStoreFactory)

    /**
     * Snapshot of stored V2Ray server guids. It is refreshed by reloadServers and appended to by
     * addCustomServer.
     */
    private var serverKeys = MmkvManager.decodeServerList()
    /**
     * Filters for reloadServersCache, where an empty value means no filtering. importConfig and
     * addCustomServer also use subscriptionId as the default subscription.
     */
    private var subscriptionId: String = ""
    private var remarksFilter: String = ""
    private val serversCache: MutableList<ServersCache> = mutableListOf()
    val connectedLiveData by lazy(ConnectedLiveDataFactory)
    val serverChangeLiveData by lazy(IntLiveDataFactory)
    private val pendingLiveData by lazy { MutableLiveData<Boolean>() }

    /**
     * Receives the result of the system VPN consent screen. On acceptance it marks the connection
     * as user-requested and restarts V2Ray after a short delay. On refusal it force-stops the
     * current engine.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                Log.d("vtest", "calling v2 after accept")
                connectRequested = true
                showConnecting()
                startV2RayDelayed()
            } else {
                toggleConnection(true)
            }
        }

    /**
     * Turns the connect image one full turn around its centre every 5 s, repeating until
     * updateUiStopped or the connected UI cancels imageBtn's animation.
     */
    private val spinAnimation =
        RotateAnimation(
            -360f,
            0f,
            Animation.RELATIVE_TO_SELF,
            .5f,
            Animation.RELATIVE_TO_SELF,
            .5f
        )
            .apply {
                duration = 5000
                repeatCount = Animation.INFINITE
            }

    /**
     * The binder handed back by bindService in updateMode, wrapped as the OpenVPN control
     * interface.
     */
    private val openVpnConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            setVpnService(IOpenVPNServiceInternal.Stub.asInterface(service))
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            setVpnService(null)
        }
    }

    /**
     * Written only by updateConnectionState, so every engine report and every override passes
     * through that one method.
     */
    var connectionState: ConnectionState = ConnectionState.Idle
        private set
    /**
     * Length of the OpenVPN connect timer. nextTimeout adds 1 s per attempt up to 10 s, and
     * resetTimeout returns it to 6 s.
     */
    private var timeoutMs = 6 * 1000
    /**
     * Set while a server switch happens during a live or pending connection. It keeps
     * updateConnectionState from showing Stopped, or treating a Connected as unrequested, in the
     * middle of the switch.
     */
    private var stateChanging = false
    /**
     * True when the user asked for this connection. A Connected without it (and without
     * stateChanging) is treated as an existing session, and showResult shows an interstitial only
     * when it is set.
     */
    private var connectRequested = false
    /**
     * False while the connecting UI is shown. Both the touch handler and onConnectClick ignore
     * input until updateUiStopped or the connected UI sets it back.
     */
    private var buttonEnabled = true

    /**
     * Receives V2Ray service replies on the activity action registered in listenBroadcast. It maps
     * each code to a ConnectionState and updates connectedLiveData.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { Log.d("vtest", "new broadcast ${it.getIntExtra("key", 0)}") }
            Log.d("vtest", "recieved new : ")
            // message codes sent by the V2Ray service
            var state = when (intent?.getIntExtra("key", 0)) {
                11, 31 -> ConnectionState.Connected
                12, 41, 32 -> ConnectionState.Stopped
                else -> ConnectionState.Connecting
            }
            Log.d(
                "vtest",
                "v2 status $state == ${intent?.getIntExtra("key", 0)}"
            )
            // Side effects per code. connectedLiveData mirrors the connected codes, and code 31
            // also marks a connect attempt as pending.
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    connectedLiveData.value = true
                }
                12 -> {
                    connectedLiveData.value = false
                }
                31 -> {
                    waitingForConnect = true
                    connectedLiveData.value = true
                }
                32, 41 -> {
                    connectedLiveData.value = false
                }
                // Code 61 with content 0 keeps the state Connecting, marks an attempt as pending
                // and hands off to configManager.connectAsync. Any other content overrides the
                // state to Connected and starts the connected UI with the ad delay.
                61 -> {
                    if (intent!!.getIntExtra("content", 0) == 0) {
                        waitingForConnect = true
                        configManager?.connectAsync(MessageBalloonDoneListener(this@HomeActivity))
                    } else {
                        state = ConnectionState.Connected
                        setConnectedState(true)
                    }
                }
                else -> {}
            }
            // Runs last so that the mapped state, or the override from code 61, reaches the shared
            // state logic.
            updateConnectionState(state)
        }
    }

    fun setVpnService(service: IOpenVPNServiceInternal?) {
        vpnService = service
    }

    /**
     * Shows the promo card only when the config's switch is on and its lastVersion is at least
     * 305; otherwise the card keeps its layout visibility. For the "fa" language the Persian
     * fields are Uri-decoded before display.
     */
    private fun setupPersonalAd() {
        personalAdButton = findViewById(R.id.pAdButton)
        personalAdCard = findViewById(R.id.personal_ad)
        personalAdImage = findViewById(R.id.pAdImage)
        personalAdTitle = findViewById(R.id.pAdTitle)
        personalAdDesc = findViewById(R.id.pAdDesc)

        val lang = getLanguage(this)
        if (configManager?.getVersionConfig()?.personalAd?.switch == true) {
            val personalAd = configManager?.getVersionConfig()?.personalAd
            val pAdUrl = personalAd?.url
            if ((personalAd?.lastVersion ?: 0) >= 305) {
                personalAdDesc?.text =
                    if (lang == "fa")
                        Uri.decode(personalAd?.descFa)
                    else
                        personalAd?.desc
                personalAdTitle?.text =
                    if (lang == "fa")
                        Uri.decode(personalAd?.titleFa)
                    else
                        personalAd?.title
                Glide.with(applicationContext)
                    .load(personalAd?.image)
                    .into(personalAdImage!!)
                personalAdButton?.text =
                    if (lang == "fa")
                        Uri.decode(personalAd?.buttonFa)
                    else
                        personalAd?.button

                // Both the card and its button open the same URL. openUrl swallows any failure,
                // including a null URL.
                personalAdCard?.setOnClickListener {
                    openUrl(pAdUrl)
                }
                personalAdButton?.setOnClickListener {
                    openUrl(pAdUrl)
                }
                personalAdCard?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows the flag and label of the server selected in configManager. countryImage must already
     * be found in onCreate, because it is dereferenced with !!.
     */
    fun updateCountryInfo() {
        Glide.with(applicationContext)
            .load(configManager?.getSelected()?.img)
            .into(countryImage!!)
        countryName?.text = configManager?.getDisplayName(true)
    }

    /**
     * Closes any dialog and cancels both timers before leaving, so neither the retry nor the
     * connected-UI callback fires behind ResultActivity.
     */
    fun openResult() {
        if (dialog?.isShowing == true) dialog?.dismiss()
        connectTimer?.cancel()
        adTimer?.cancel()
        startActivity(Intent(this, ResultActivity::class.java))
    }

    /**
     * Handles ServersActivity's result, started with request code 1. RESULT_OK means a new server
     * was picked: a Connected session is marked as switching, a session inherited from launch is
     * stopped, and loadSelectedServer reconnects with the new server when a switch or attempt is
     * in progress.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        serversOpened = false
        if (resultCode == RESULT_OK) {
            if (connectionState == ConnectionState.Connected) {
                stateChanging = true
                showConnecting()
            }
            if (connectedOnLaunch) {
                connectedOnLaunch = false
                stopV2Ray()
            }
            updateCountryInfo()
            loadSelectedServer()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While a connect attempt is pending, back shows a dialog that offers to keep waiting or exit
     * through shutdown instead of leaving the screen.
     */
    override fun onBackPressed() {
        if (waitingForConnect) {
            Log.d("vtest", "should show alert")
            val notConnectedDialog = CustomDialog(this, CustomDialog.DialogType.NotConnected, null, null)
            dialog = notConnectedDialog
            notConnectedDialog.addButton(getString(R.string.btn_wait_more)) { dismissDialog() }
            dialog?.addButton(getString(R.string.btn_exit_app)) { shutdown() }
            dialog?.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before anything else so that the server loading below can be skipped for a session
        // started before this screen.
        connectedOnLaunch = intent.getBooleanExtra("connected", false)
        alarm = Alarm()
        setContentView(R.layout.activity_home)
        configManager = ServerManager.getInstance(this)
        adManager = AdManager.getInstance(this)
        // The config is reloaded before setupPersonalAd and updateCountryInfo, since both read
        // from it.
        configManager?.reload()
        nativeAdFrame = findViewById(R.id.bigNativeFrame)
        setupPersonalAd()
        shareButton = findViewById(R.id.shareBtn)
        shareButton?.setOnClickListener { shareApp() }
        (findViewById<View>(R.id.nav_view) as NavigationView).setNavigationItemSelectedListener { item ->
            drawerLayout?.closeDrawers()
            when (item.itemId) {
                R.id.help -> showSpotlight()
                R.id.language -> {
                    val dialogCust = CustomDialog(
                        this@HomeActivity, CustomDialog.DialogType.Lang, null,
                        object : CustomDialog.DialogListener {
                            override fun onSelected(lang: String, index: String) {
                                Log.i("mtest", "lang selected : $lang , $index")
                                if (lang != getLanguage(this@HomeActivity)) {
                                    changingLanguage = true
                                    setLanguage(this@HomeActivity, lang)
                                    startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                                    finishAffinity()
                                }
                            }
                        })
                    dialogCust.addButton(getString(R.string.close_dialog_update)) { onDialogDismiss(dialogCust) }
                    dialogCust.show()
                }

                R.id.privacy -> openUrl(
                    StringDecoder.decode(
                        "9EEADi^^5@4\\9@DE:?8]7=J4C:4<6E]:@^I:2\\GA?\\AC:G24J\\A@=:4J^b6b54gha\\65fc\\cafa\\3676\\7`fc3af3he27^AC:G24J"
                    )
                )

                R.id.rate -> {
                    val rateDialog =
                        RateDialog()
                    rateDialog.show(supportFragmentManager, "")
                }

                R.id.share -> shareApp()
                R.id.support -> {
                    val emailIntent = Intent(Intent.ACTION_VIEW)
                    emailIntent.data =
                        Uri.parse("mailto:?subject=REVIEW&body=&to=" + StringDecoder.decode("?@C2DFAoAC@E@?>2:=]4@>"))
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."))
                    } catch (e: ActivityNotFoundException) {
                        Log.i("mtest", "send mail error $e")
                    }
                }

                R.id.telegram_channel -> openUrl(StringDecoder.decode("9EEADi^^E]>6^I:2GA?2AA"))
            }
            true
        }

        // On load, the native ad is inflated into native_big and replaces whatever the frame held.
        // Load failures go to HomeNativeAdFailedListener.
        val adLoaderBuilder = adManager?.buildNativeAdLoader(0)
        adLoaderBuilder?.forNativeAd { nativeAd: NativeAd ->
            Log.i("mtestad", "native loaded")
            val adView = layoutInflater.inflate(
                R.layout.native_big, null
            ) as NativeAdView
            adManager?.populateNativeAdView(nativeAd, adView)
            nativeAdFrame?.removeAllViews()
            nativeAdFrame?.addView(adView)
        }
        val videoOptions = VideoOptions.Builder().build()
        val adOption =
            NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build()
        adLoaderBuilder?.withNativeAdOptions(adOption)
        adLoaderBuilder?.withAdListener(HomeNativeAdFailedListener())?.build()
            ?.loadAd(AdRequest.Builder().build())

        serversCard = findViewById(R.id.serversBtn)
        statusText = findViewById(R.id.status_text)
        statusImage = findViewById(R.id.status_img)
        countryImage = findViewById(R.id.countryImage)
        countryName = findViewById(R.id.countryName)
        menuButton = findViewById(R.id.menuBtn)
        drawerLayout = findViewById(R.id.drawerLayout)
        statusCard = findViewById(R.id.status)
        imageBtn = findViewById(
            R.id.imageBtn
        )
        // Built once here and kept in the public balloon property for code that holds this
        // activity.
        val balloonBuilder = Balloon.Builder(this)
        balloonBuilder.setArrowSize(15)
        balloonBuilder.setWidth(Int.MIN_VALUE)
        balloonBuilder.setHeight(90)
        balloonBuilder.setTextSize(18f)
        balloonBuilder.setPadding(15)
        balloonBuilder.setArrowPosition(0.7f)
        balloonBuilder.setCornerRadius(4f)
        balloonBuilder.setAlpha(0.9f)
        balloonBuilder.setText(getString(R.string.trying))
        balloonBuilder.setTextColorResource(R.color.blue_connected_btn)
        balloonBuilder.setTextIsHtml(true)
        balloonBuilder.setBackgroundColorResource(R.color.white)
        balloonBuilder.setBalloonAnimation(BalloonAnimation.OVERSHOOT)
        balloonBuilder.setLifecycleOwner(balloonBuilder.lifecycleOwner)
        balloon = balloonBuilder.build()
        // Consumes the whole gesture by returning true. Down shows the pressed colour, and up
        // restores it and opens ServersActivity for result 1, passing connectedOnLaunch along.
        serversCard?.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> serversCard?.setCardBackgroundColor(
                    resources.getColor(
                        R.color.clicked_btn
                    )
                )
                MotionEvent.ACTION_UP -> {
                    serversCard?.setCardBackgroundColor(
                        resources.getColor(
                            R.color.blue_btn
                        )
                    )
                    val intent = Intent(
                        this@HomeActivity,
                        ServersActivity::class.java
                    )
                    serversOpened = true
                    intent.putExtra("connected", connectedOnLaunch)
                    startActivityForResult(intent, 1)
                }
            }
            true
        }
        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(
            resources.getColor(
                R.color.material_primary_100
            )
        )
        updateCountryInfo()
        connectLayout = findViewById(R.id.connectBtn)
        // Half of 19% of the screen height in pixels is taken as dp and converted back to pixels.
        // Example: 2400 px at density 3 gives 2400 × 0.19 / 2 = 228, then 684 px, which is at
        // least 150 and is used. At 1280 px and density 1 the value is 121, so the 150 dp fallback
        // applies.
        val size = dpToPx((getScreenHeight(this@HomeActivity) * 0.19 / 2).toInt())
            .toInt()
        Log.i("mtest", "setting size : $size")
        if (size >= 150) {
            imageBtn.layoutParams?.height = size
            imageBtn.layoutParams?.width = size
        } else {
            imageBtn.layoutParams?.height = dpToPx(150).toInt()
            imageBtn.layoutParams?.width = dpToPx(150).toInt()
        }
        progressIndicator?.indicatorSize = (size * 0.9).toInt()
        // Starts from the stopped look until an engine reports its state.
        showStopped()
        // A session inherited from launch is left untouched. If it has not reached Connected after
        // 30 s, it is stopped and the flag is dropped.
        if (!connectedOnLaunch) {
            loadSelectedServer()
        } else {
            menuButton?.postDelayed({
                if (connectionState != ConnectionState.Connected) {
                    connectedOnLaunch = false
                    stopV2Ray()
                }
            }, 30000)
        }
        statusCard?.setOnClickListener { onConnectClick() }
        // Returning false while buttonEnabled is off leaves the event unconsumed. Down and cancel
        // only recolour the card; only up triggers onConnectClick.
        connectLayout?.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
            if (!buttonEnabled) {
                return@setOnTouchListener false
            }
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> if (connectionState == ConnectionState.Connected) {
                    connectCard?.setCardBackgroundColor(
                        resources.getColor(R.color.blue_btn_clicked)
                    )
                } else if (connectionState == ConnectionState.Stopped) {
                    connectCard?.setCardBackgroundColor(
                        resources.getColor(R.color.blue_btn_clicked)
                    )
                }
                MotionEvent.ACTION_UP -> {
                    if (connectionState == ConnectionState.Connected) {
                        connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    } else if (connectionState == ConnectionState.Stopped) {
                        connectCard?.setCardBackgroundColor(
                            resources.getColor(R.color.blue_btn_clicked)
                        )
                    }
                    onConnectClick()
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_CANCEL -> if (connectionState == ConnectionState.Connected) {
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue))
                } else if (connectionState == ConnectionState.Stopped) {
                    connectCard?.setCardBackgroundColor(
                        resources.getColor(R.color.blue_btn_clicked)
                    )
                }
            }
            true
        }
        menuButton?.setOnClickListener { drawerLayout?.openDrawer(Gravity.LEFT) }
        // On the first launch without a saved language, a non-cancelable language dialog appears.
        // Picking another language restarts through SplashActivity. Keeping the same one, or
        // closing, saves the current language, reloads the config and starts the tour 1 s later.
        if (configManager?.getOpenCount() == 1 && !isLanguageSelected(this)) {
            val dialogCust = CustomDialog(
                this@HomeActivity, CustomDialog.DialogType.Lang, null,
                object : CustomDialog.DialogListener {
                    override fun onSelected(lang: String, index: String) {
                        Log.i("mtest", "lang selected : $lang , $index")
                        if (lang != getLanguage(this@HomeActivity)) {
                            changingLanguage = true
                            setLanguage(this@HomeActivity, lang)
                            startActivity(Intent(this@HomeActivity, SplashActivity::class.java))
                            finishAffinity()
                        } else {
                            setLanguage(this@HomeActivity, getLanguage(this@HomeActivity))
                            configManager?.reload()
                            configManager?.reload()
                            menuButton?.postDelayed(
                                { showSpotlight() },
                                1000
                            )
                        }
                    }
                })
            dialogCust.setCancelable(false)
            dialogCust.addButton(getString(R.string.close_dialog_update)) {
                setLanguage(this@HomeActivity, getLanguage(this@HomeActivity))
                configManager?.reload()
                configManager?.reload()
                dialogCust.dismiss()
                menuButton?.postDelayed({ showSpotlight() }, 1000)
            }
            dialogCust.show()
        }
        // On the second launch, with a language already chosen, only the tour is shown, delayed so
        // the target views have been laid out.
        if (configManager?.getOpenCount() == 2 && isLanguageSelected(this)) {
            menuButton?.postDelayed({ showSpotlight() }, 1000)
        }
        if (configManager?.shouldShowRating() == true) {
            val rateDialog =
                RateDialog()
            rateDialog.show(supportFragmentManager, "")
        }
    }

    /**
     * On API 30 and up, the height comes from the context's display real metrics. Older versions
     * read the window manager's default display metrics.
     */
    private fun getScreenHeight(context: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = DisplayMetrics()
            context.display!!.getRealMetrics(metrics)
            metrics.heightPixels
        } else {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.heightPixels
        }
    }

    private fun dismissDialog() {
        dialog?.dismiss()
    }

    /**
     * Delegates to shutdown, which may stop the engine and end the process before super.onDestroy
     * runs.
     */
    override fun onDestroy() {
        Log.d("vtest", "ondestroy called state : $connectionState & changing : $stateChanging & trying : $waitingForConnect")
        shutdown()
        super.onDestroy()
    }

    private fun onDialogDismiss(dialog: CustomDialog) {
        dialog.dismiss()
    }

    /**
     * The receiver, OpenVPN listeners and OpenVPN binding are detached first, so no state callback
     * runs while the teardown proceeds.
     */
    private fun shutdown() {
        Log.d("vtest", "detsroy called changelnag = " + changingLanguage)
        stopListenBroadcast()
        VpnStatus.removeStateListener(this)
        VpnStatus.removeLogListener(this)
        if (mode == 2) {
            try {
                unbindService(openVpnConnection)
            } catch (e: Exception) {
            }
        }
        // Only a Stopped state clears the connected flag in configManager here.
        if (connectionState == ConnectionState.Stopped)
            configManager?.setConnected(false)
        // A settled Connected session is left running after the screen goes away: the timers,
        // flags and engine are not touched.
        if (connectionState == ConnectionState.Connected && !stateChanging && !waitingForConnect) {
            return
        }
        // Every other case cancels both timers, clears the attempt flags and stops the engine of
        // the current mode, where anything other than mode 2 is treated as V2Ray.
        connectTimer?.cancel()
        adTimer?.cancel()
        connectRequested = false
        waitingForConnect = false
        stateChanging = false
        if (mode == 2) {
            stopOpenVpn()
        } else {
            stopV2Ray()
        }

        // When the language is changing, or the app restarts from onResume, the process stays
        // alive, because SplashActivity is already being started; so it does while the screen is
        // only being recreated.
        if (changingLanguage || isChangingConfigurations) return

        Log.d("vtest", "kill pid")

        Process.killProcess(Process.myPid())
        finishAndRemoveTask()
    }

    /**
     * Stops V2Ray whenever the screen leaves the foreground without a Connected session, unless
     * the servers screen was opened from here.
     */
    override fun onPause() {
        if (connectionState != ConnectionState.Connected && !serversOpened) {
            stopV2Ray()
        }
        super.onPause()
    }

    /**
     * A config with no parsed server categories sends the app back through SplashActivity.
     * changingLanguage is set so that the onDestroy caused by finishAffinity does not kill the
     * process.
     */
    override fun onResume() {
        ServerManager.getInstance(this).also { configManager = it }
        if (configManager?.getParsedServers()?.categories.isNullOrEmpty()) {
            changingLanguage = true
            startActivity(Intent(this, SplashActivity::class.java))
            finishAffinity()
        }
        super.onResume()
    }

    private fun shareApp() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // The share text comes from the version config and is Uri-decoded before it is sent.
        intent.putExtra(Intent.EXTRA_TEXT, Uri.decode(configManager?.getVersionConfig()?.shareText))
        startActivity(Intent.createChooser(intent, "Send To"))
    }

    /**
     * Any failure, such as no app handling the URL or a null URL, is swallowed.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
        }
    }

    /**
     * Launches LaunchVPN from a worker thread, marks the attempt as pending and arms a retry
     * timer. Starting from the reset value, successive attempts wait 7, 8, 9 and then 10 s, since
     * nextTimeout stops growing at 10 s. When the timer ends without Connected in mode 2,
     * configManager.connectAsync runs with a BalloonDoneListener.
     */
    fun startOpenVpn() {
        val workerThread = Thread { startVpnWorker() }
        workerThread.start()
        waitingForConnect = true
        val connectTimerTime = nextTimeout().toLong()
        connectTimer = object : CountDownTimer(connectTimerTime, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... $millisUntilFinished")
            }

            override fun onFinish() {
                if (connectionState == ConnectionState.Connected) {
                    return
                }
                if (mode == 2) {
                    configManager?.connectAsync(BalloonDoneListener(this@HomeActivity))
                }
            }
        }.start()
        Log.i("mtest", "starting timer -----")
    }

    /**
     * Passes the UUID of the profile built by loadSelectedServer through the shortcut extra, so
     * that profile has to exist first.
     */
    private fun startVpnWorker() {
        Log.i("mtest", "rtying to connect to OPENVPN")
        val startVpnIntent = Intent(applicationContext, LaunchVPN::class.java)
        startVpnIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile?.getUUID().toString())
        startVpnIntent.action = Intent.ACTION_MAIN
        startActivity(startVpnIntent)
    }

    /**
     * Marks the connected profile as disconnected, then calls the bound service only when a binder
     * exists. RemoteException from those calls is ignored.
     */
    fun stopOpenVpn() {
        Log.i("mtest", "dc from open")
        OpenVPNService.U = true
        ProfileManager.setConntectedVpnProfileDisconnected(this)
        if (vpnService != null) {
            try {
                vpnService!!.p5(true)
                vpnService!!.h0(false)
                Log.i("mtest", "dc from open 2 ")
            } catch (e: RemoteException) {
            }
            try {
                Log.i("mtest", "dc from open 3 ")
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both show* methods post to the UI thread, so they can be called from the worker thread,
     * broadcasts or timers.
     */
    fun showConnecting() {
        runOnUiThread { updateUiConnecting() }
    }

    fun showStopped() {
        runOnUiThread { updateUiStopped() }
    }

    /**
     * Disables the button, shrinks the connect area to 0.8 over 300 ms and starts the spin on
     * imageBtn.
     */
    private fun updateUiConnecting() {
        buttonEnabled = false
        statusImage?.setImageResource(
            R.drawable.ic_st_cin
        )
        connectLayout?.animate()
            ?.scaleY(0.8f)
            ?.scaleX(0.8f)
            ?.setDuration(300)
        statusText?.text = getString(R.string.wait)
        progressIndicator?.setIndicatorColor(
            resources.getColor(R.color.indc_cin)
        )
        connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
        progressIndicator?.visibility = View.INVISIBLE
        connectIcon?.setImageResource(R.drawable.ic_connecting)
        progressIndicator?.isIndeterminate = true
        progressIndicator?.visibility = View.VISIBLE
        imageBtn.setImageResource(R.drawable.btn_connecting)
        imageBtn.startAnimation(spinAnimation)
    }

    /**
     * Re-enables the button, restores full scale, shows the stopped visuals and cancels the spin.
     */
    private fun updateUiStopped() {
        buttonEnabled = true
        connectLayout?.animate()
            ?.scaleY(1f)
            ?.scaleX(1f)
        progressIndicator?.visibility = View.INVISIBLE
        progressIndicator?.isIndeterminate = false
        statusImage?.setImageResource(
            R.drawable.ic_st_dc
        )
        progressIndicator?.progress = 100
        progressIndicator?.setIndicatorColor(
            resources.getColor(R.color.indc_dc)
        )
        progressIndicator?.visibility = View.VISIBLE
        statusText?.text = getString(R.string.start)
        statusText?.setTextColor(resources.getColor(R.color.indc_dc))
        connectCard?.setCardBackgroundColor(resources.getColor(R.color.white))
        connectIcon?.setImageResource(R.drawable.ic_power)
        imageBtn.setImageResource(
            R.drawable.btn_not_connected
        )
        imageBtn.animation?.cancel()
    }

    /**
     * Builds a three-step tour over the connect button, the servers card and the menu button.
     * Shape sizes come from the views' current heights, so layout must already be done, which is
     * why callers post it with a 1 s delay. Example: a 200 px connect button gets a circle radius
     * of 100 + 30 = 130.
     */
    private fun showSpotlight() {
        val targets = ArrayList<Target>()

        val connectBtnView = findViewById<View>(R.id.connectBtn)
        val theme = FrameLayout(this)
        val first = layoutInflater.inflate(R.layout.layout_target, theme)
        (first.findViewById<View>(R.id.nextTarget) as Button).text = getString(R.string.next)

        targets.add(
            Target.Builder()
                .setAnchor(connectBtnView)
                .setShape(Circle((connectBtnView.height / 2).toFloat() + 30))
                .setOverlay(first)
                .setOnTargetListener(ConnectTourStep(first, this))
                .build()
        )

        val serverBtnView = findViewById<View>(R.id.serversBtn)
        val theme1 = FrameLayout(this)
        val nextLayout1 =
            layoutInflater.inflate(R.layout.layout_target, theme1)

        // all targets share the first overlay
        targets.add(
            Target.Builder()
                .setAnchor(serverBtnView)
                .setShape(
                    RoundedRectangle(
                        (serverBtnView.height + 30).toFloat(),
                        (serverBtnView.width + 30).toFloat(),
                        dpToPx(10)
                    )
                )
                .setOverlay(first)
                .setOnTargetListener(LocationTourStep(first, this))
                .build()
        )

        val menuBtnView = findViewById<View>(R.id.menuBtn)
        val theme2 = FrameLayout(this)
        val nextLayout2 =
            layoutInflater.inflate(R.layout.layout_target, theme2)

        targets.add(
            Target.Builder()
                .setAnchor(menuBtnView)
                .setShape(Circle((menuBtnView.height / 2).toFloat() + 50))
                .setOverlay(first)
                .setOnTargetListener(MenuTourStep(first, this))
                .build()
        )

        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColorRes(R.color.spotlightBackground)
            .setDuration(1000)
            .setAnimation(DecelerateInterpolator(2f))
            .setOnSpotlightListener(EmptyTourListener())
            .build()

        // Each overlay's next button advances the tour; starting first gives the buttons a running
        // tour to advance.
        spotlight?.let { spot ->
            spot.start()
            (first.findViewById<View>(R.id.nextTarget) as Button).setOnClickListener { spot.next() }
            (nextLayout1.findViewById<View>(R.id.nextTarget) as Button).setOnClickListener { spot.next() }
            (nextLayout2.findViewById<View>(R.id.nextTarget) as Button).setOnClickListener { spot.next() }
        }
    }

    /**
     * Detaches the listeners of the current engine before updateMode switches. The OpenVPN service
     * binding is not released here.
     */
    fun resetMode() {
        if (mode == 1) {
            stopListenBroadcast()
        } else if (mode == 2) {
            VpnStatus.removeStateListener(this)
            VpnStatus.removeLogListener(this)
        }
    }

    /**
     * An empty subid falls back to subscriptionId and imports in append mode. If the raw text
     * yields no servers, it is decoded with Utils.decode and imported again, which requires str to
     * be non-null. Any success rebuilds the cache.
     */
    fun importConfig(str: String?, subid: String = "") {
        val subid2 = if (subid.isEmpty()) subscriptionId else subid
        val append = subid.isEmpty()

        var count = AngConfigManager.importBatchConfig(str, subid2, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(str!!), subid2, append)
        }
        if (count > 0) {
            Log.d("vtest", "secuss")
            reloadServers()
        } else {
            Log.d("vtest", "failure")
        }
    }

    /**
     * Re-reads the stored keys, rebuilds the filtered cache and posts -1 to serverChangeLiveData
     * to tell observers the list changed.
     */
    fun reloadServers() {
        serverKeys = MmkvManager.decodeServerList()
        Log.d("vtest", "server list : $serverKeys")
        reloadServersCache()
        serverChangeLiveData.value = -1
    }

    /**
     * Synchronized so concurrent rebuilds do not interleave clear and add. Keys whose config
     * cannot be decoded are skipped.
     */
    @Synchronized
    fun reloadServersCache() {
        serversCache.clear()
        for (key in serverKeys) {
            val profile = MmkvManager.decodeServerConfig(key) ?: continue

            if (subscriptionId.isNotEmpty() && subscriptionId != profile.subscriptionId) {
                continue
            }
            if (remarksFilter.isNotEmpty() && !profile.remarks.contains(remarksFilter)) {
                continue
            }
            serversCache.add(
                ServersCache(
                    key,
                    profile
                )
            )
        }
    }

    fun addCustomServer(server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        val rawStr = Utils.decode(server.substringAfter("file://").substringBefore("#"))
        val remarks = server.substringAfter("#")
        Log.d("vtest", "server: $rawStr")
        config.remarks = remarks
        config.subscriptionId = subscriptionId
        config.fullConfig = Gson().fromJson(rawStr, V2rayConfig::class.java)

        val guid = MmkvManager.encodeServerConfig("", config)
        serverRawStorage?.encode(guid, rawStr)

        serverKeys.add(guid)
        serversCache.add(ServersCache(guid, config))
        reloadServers()
    }

    /**
     * "CONNECTED" maps to Connected and "NOPROCESS" to Stopped. Every other OpenVPN state,
     * including null, counts as Connecting.
     */
    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: ConnectionStatus?) {
        Log.i("mtest", "ovepn status : $state")
        val mState = if (state == "CONNECTED") ConnectionState.Connected
        else if (state == "NOPROCESS") ConnectionState.Stopped
        else ConnectionState.Connecting
        updateConnectionState(mState)
    }

    override fun setConnectedVPN(uuid: String?) {
        Log.i("mtest", "ovepn connected : $uuid")
    }

    /**
     * Required by LogListener; OpenVPN log lines are ignored.
     */
    override fun newLog(logItem: LogItem?) {
    }

    /**
     * Resets connectedLiveData to false and registers the receiver as not exported. It then sends
     * message 1 to the V2Ray service, whose replies come back through mMsgReceiver.
     */
    fun listenBroadcast() {
        Log.d("vtest", "start listen broadccast")
        connectedLiveData.value = false

        ContextCompat.registerReceiver(
            this,
            mMsgReceiver,
            IntentFilter("xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        MessageUtil.sendMsg2Service(application, 1, "")
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. Swallowing that lets shutdown
     * and resetMode call this more than once.
     */
    fun stopListenBroadcast() {
        try {
            unregisterReceiver(mMsgReceiver)
        } catch (e: Exception) {
        }
    }

    fun startV2Ray() {
        Log.d("vtest", "start v2")

        // prepare returns an intent only while the system still needs user consent. The launcher
        // result then starts V2Ray.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
            return
        }
        Log.d("vtest", "start v2")
        // Without a selected server in mainStorage, the method returns without starting the
        // service.
        if (mainStorage?.decodeString("SELECTED_SERVER").isNullOrEmpty()) {
            return
        }
        Log.d("vtest", "start v2-1")

        V2RayServiceManager.startV2Ray(this)
    }

    /**
     * stops the VPN
     */
    fun stopV2Ray() {
        Utils.stopVService(this)
    }

    /**
     * A session inherited from launch is stopped and the selected server reloaded first. Idle or
     * Stopped starts a connection. Connected asks for confirmation before stopping. Connecting is
     * excluded, and Stopping has canStop false, so both do nothing.
     */
    private fun onConnectClick() {
        Log.d("vtest", "connectclicked -- state : $connectionState")
        if (!buttonEnabled) return
        if (connectedOnLaunch) {
            stopV2Ray()
            loadSelectedServer()
            connectedOnLaunch = false
        }
        Log.d("vtest", "connectclicked --")

        spotlight?.finish()

        if (connectionState == ConnectionState.Stopped || connectionState == ConnectionState.Idle) {
            connectRequested = true
            showConnecting()
            toggleConnection()
        } else if (connectionState != ConnectionState.Connecting && connectionState.canStop) {
            val dc = CustomDialog(
                this@HomeActivity, CustomDialog.DialogType.DC
            )
            // Confirming shows the connecting UI, cancels the alarm, requests interstitial 2 and
            // waits 8 s. If an ad is ready, the stop runs when it closes; otherwise the stop runs
            // at once. Since the state is Connected, toggleConnection stops the engine.
            dc.addButton(getString(R.string.dc_btn)) {
                dc.dismiss()
                showConnecting()

                alarm?.cancelAlarm(this)
                adManager?.loadInterstitial(2)
                imageBtn.postDelayed({
                    if (adManager?.getInterstitialAd() != null) {
                        adManager?.setCallback(object :
                            AdCallback {
                            override fun onAdClosed() {
                                toggleConnection()
                            }
                        })
                        adManager?.getInterstitialAd()?.show(this)
                    } else {
                        toggleConnection()
                    }

                }, 8000)
            }

            dc.addButton(
                getString(R.string.cancel),
            ) { dc.dismiss() }
            dc.show()
        }
    }

    // starts the active protocol, or stops it when forced or already running
    private fun toggleConnection(forceStop: Boolean? = false) {
        // In mode 1, a force flag or any stoppable state (Connecting or Connected) stops V2Ray;
        // otherwise it starts. Any other mode stops OpenVPN unless the state is exactly Stopped.
        if (mode == 1) {
            if (forceStop == true || connectionState.canStop) {
                stopV2Ray()
            } else {
                startV2Ray()
            }
        } else if (forceStop == true || connectionState != ConnectionState.Stopped) {
            stopOpenVpn()
        } else {
            startOpenVpn()
        }
    }

    /**
     * Records the state and notifies stateListener, then applies the first matching rule. An
     * unrequested Connected is an existing session: the timeout is reset and the connected UI
     * appears with no ad delay or alarm. A requested Connected shows the UI with the ad delay for
     * OpenVPN. For V2Ray it sends message 6 once, and code 61 later either retries or completes.
     */
    private fun updateConnectionState(
        state: ConnectionState,
        message: String? = null,
        force: Boolean = false
    ) {
        Log.i("mtest", "crrent state : $state , changing : $stateChanging, trying : $waitingForConnect")
        connectionState = state
        stateListener?.invoke(state)
        if (state == ConnectionState.Connected && !connectRequested && !stateChanging) {
            resetTimeout()
            setConnectedState(false)
        } else if (state == ConnectionState.Connected) {
            if (mode != 1) {
                setConnectedState(true)
            } else if (!messageSent) {
                MessageUtil.sendMsg2Service(application, 6, "")
                messageSent = true
            }
        } else if (!state.canStop && waitingForConnect && mode == 1) {
            waitingForConnect = false
            toggleConnection()
        } else if (!stateChanging && state == ConnectionState.Stopped && !waitingForConnect) {
            showStopped()
            configManager?.setConnected(false)
        }

        Log.i("mtest", "changing : $stateChanging -- state = $state")
    }

    private fun resetTimeout() {
        timeoutMs = 6 * 1000
    }

    /**
     * Grows the timeout by 1 s per call until it reaches 10 s. Example: 6000 becomes 7000, then
     * 8000 and 9000, and it stays at 10000 once it gets there.
     */
    private fun nextTimeout(): Int {
        return if (timeoutMs >= 10 * 1000) {
            timeoutMs
        } else {
            timeoutMs += 1000
            timeoutMs
        }
    }

    /**
     * With loadAd, the disconnect alarm is re-armed using the ad config's dcAfter, which must be
     * present because of !!, and the UI waits 5 s; without it the wait is 0 s. Interstitial 1 is
     * requested in both cases. When the timer ends, the UI thread clears the attempt flags, marks
     * the connection in configManager, shows the connected look and calls showResult 500 ms later.
     */
    fun setConnectedState(loadAd: Boolean = false) {
        Log.d("vtest", "set connected called load ad : $loadAd")
        val adTime = if (loadAd) 5 else 0

        if (loadAd) {
            val timeout = configManager?.getAd()?.dcAfter
            Log.d("vtest", "alaram is $timeout")
            alarm?.cancelAlarm(this)
            alarm?.setAlarm(this, timeout!!)
        }
        adManager?.loadInterstitial(1)
        adTimer = object : CountDownTimer(adTime.toLong() * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.i("mtest", "counting timer ..... $millisUntilFinished")
            }

            override fun onFinish() {
                runOnUiThread {
                    buttonEnabled = true
                    waitingForConnect = false
                    stateChanging = false
                    configManager?.setConnected(true)
                    messageSent = false
                    connectLayout?.animate()
                        ?.scaleY(1F)
                        ?.scaleX(1F)
                    statusText?.text = getString(R.string.stop)
                    statusImage?.setImageResource(R.drawable.ic_st_c)
                    connectCard?.setCardBackgroundColor(resources.getColor(R.color.blue))
                    connectIcon?.setImageResource(R.drawable.ic_tick)
                    progressIndicator?.visibility = View.INVISIBLE
                    progressIndicator?.isIndeterminate = false
                    progressIndicator?.progress = 100
                    progressIndicator?.setIndicatorColor(resources.getColor(R.color.blue_bg))
                    progressIndicator?.visibility = View.VISIBLE
                    imageBtn.setImageResource(R.drawable.btn_connected)
                    imageBtn.animation?.cancel()

                    Handler().postDelayed({ showResult() }, 500)
                }
            }
        }.start()
    }

    /**
     * The interstitial is shown only for a user-requested connection, and closing it opens the
     * result screen. Otherwise the result screen opens directly.
     */
    fun showResult() {
        if (adManager?.getInterstitialAd() != null && connectRequested) {
            adManager?.setCallback(object : AdCallback {
                override fun onAdClosed() {
                    openResult()
                }
            })
            adManager?.getInterstitialAd()?.show(this)
        } else {
            openResult()
        }
    }

    fun loadSelectedServer() {
        // savedMode is captured before updateMode changes mode, so a null value identifies the
        // first load and a difference from intMode identifies an engine switch.
        val savedMode = mode
        val intMode = configManager?.getVpnType()
        updateMode()

        if (mode == 1) {
            MmkvManager.removeAllServer()
            val server = configManager?.getDisplayName()
            Log.d("vtest", "s : $server")
            if (server!!.startsWith("file://")) {
                addCustomServer(server)
            } else {
                importConfig(server)
            }
            // Reconnects only after the first load and only during a switch or pending attempt. A
            // changed engine goes through toggleConnection, and the same engine restarts V2Ray
            // after a delay. Any later load in this mode then marks the state as switching.
            if (savedMode != null) {
                if (stateChanging || waitingForConnect) {
                    if (intMode == null || savedMode != intMode) {
                        toggleConnection()
                    } else if (savedMode == intMode) {
                        startV2RayDelayed()
                    }
                }
                stateChanging = true
            }
        } else {
            // In OpenVPN mode the running tunnel is stopped and, if a profile was built before,
            // the saved profile list is cleared first.
            stopOpenVpn()
            if (profile != null) {
                profileManager?.getProfiles()?.clear()
                profileManager?.saveProfileList(this)
            }
            // The text from getDisplayName() is parsed as an OpenVPN config and converted into a
            // profile.
            configParser = ConfigParser()
            val bs = ByteArrayInputStream(
                configManager?.getDisplayName()?.trimIndent()?.toByteArray()
            )
            val isr = InputStreamReader(bs)
            val br = BufferedReader(isr)
            configParser?.parseConfig(br)

            profile = configParser?.convertProfile()

            profile?.g0 = true
            // The random name gives a lookup key. The profile is then fetched back by that name so
            // later code holds the manager's copy.
            profile?.mName = UUID.randomUUID()
                .toString()

            profileManager = ProfileManager.getInstance(this)
            profileManager?.addProfile(profile)
            profileManager?.saveProfileList(this)
            profileManager?.saveProfile(this, profile)

            profile = profileManager?.getProfileByName(profile?.mName)

            // As in V2Ray mode, the tunnel restarts only after the first load and only during a
            // switch or pending attempt.
            if (savedMode != null) {
                if (stateChanging || waitingForConnect) {
                    startOpenVpn()
                }
            }
        }
    }

    /**
     * A live V2Ray session is stopped first, then startV2Ray runs 500 ms later on the main thread.
     */
    fun startV2RayDelayed() {
        if (connectedLiveData.value == true) {
            stopV2Ray()
        }
        Observable.timer(
            500L,
            TimeUnit.MILLISECONDS
        )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { startV2Ray() }
    }

    /**
     * Example: 150 dp at density 2.0 gives 300f px.
     */
    fun dpToPx(value: Int) = value * resources.displayMetrics.density

    /**
     * Any change of VPN type, including the first call when mode is null, force-stops through
     * toggleConnection(true) while mode still holds the old value. The new engine is then
     * attached: V2Ray gets the Idle state and the broadcast receiver, while OpenVPN gets the state
     * and log listeners and a service bind.
     */
    fun updateMode() {
        val vpnType = configManager?.getVpnType()
        if (mode != vpnType) {
            toggleConnection(true)
        }
        if (vpnType == 1) {
            if (mode != 1) {
                resetMode()
                mode = 1
                updateConnectionState(ConnectionState.Idle)
                listenBroadcast()
            }
        } else if (vpnType == 2 && mode != 2) {
            resetMode()
            mode = 2
            try {
                VpnStatus.addStateListener(this)
                VpnStatus.addLogListener(this)
                val intent = Intent(
                    this,
                    OpenVPNService::class.java
                )
                intent.action = "de.blinkt.openvpn.START_SERVICE"
                // Binding delivers the OpenVPN service binder through openVpnConnection. Any
                // failure in the registrations or the bind is ignored, leaving vpnService null.
                bindService(intent, openVpnConnection, BIND_AUTO_CREATE)
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /**
         * Called with every state recorded by updateConnectionState while it is set.
         */
        private var stateListener: ((ConnectionState) -> Unit)? = null
    }

    /**
     * canStop is true only for Connecting and Connected. onConnectClick, toggleConnection and
     * updateConnectionState rely on it to tell live states from idle ones.
     */
    enum class ConnectionState(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped
    }
}
