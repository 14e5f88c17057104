/*
 * Runs the splash screen: it checks connectivity, fetches remote configs through ServerManager,
 * offers an update dialog, then either starts a V2Ray VPN and waits for its test result or shows
 * an ad directly, and finally opens HomeActivity. Control passes from onCreate to
 * checkNetworkAndStart, the fetchConfigs callback, checkForUpdate and onNoUpdate, then to
 * startConnect with ServerCheckCallback, startServices, and the status broadcasts whose code 61
 * leads to retries or loadAdAndDelay. The flags vpnRunning, vpnConnected, adShowed, disabled and
 * the two awaiting-permission flags are shared by onPause, onStop and stopVpnAndExit to decide
 * whether the VPN is torn down and the process killed. The status receiver is registered before
 * startVpn so the service's broadcasts are caught.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import ads.AdCallback
import ads.AdManager
import app.servers.ServerManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit
import base.BaseActivity
import common.AppDialog
import common.NetworkChecker
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.App
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.EConfigType
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServerConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.ServersCache
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.dto.V2rayConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service.V2RayServiceManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service.V2RayVpnService
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.AngConfigManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MessageUtil
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.MmkvManager
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.Utils

class SplashActivity : BaseActivity() {
    private var progressBar: ProgressBar? = null
    /**
     * Set in onCreate; null until then, so every use goes through a safe call.
     */
    var vpnManager: ServerManager? = null
        private set
    var adManager: AdManager? = null
    var loadingTextView: TextView? = null
        private set
    /**
     * Refreshed in onResume from the running-service check. True makes the splash skip starting
     * the VPN and makes stopVpnAndExit return early; it is also set after five failed tests.
     */
    var vpnRunning: Boolean = false
    /**
     * Set when a code 61 test reports success. It is passed to HomeActivity as the "connected"
     * extra and, with exit false, stops stopVpnAndExit from tearing the VPN down.
     */
    var vpnConnected : Boolean = false
    /**
     * Counts failed connectivity tests; the fifth failure stops the VPN.
     */
    var counter = 0 // Initialize loop counter
    /**
     * Becomes true once the interstitial is shown or home is opened. onPause then passes exit =
     * false, so a connected VPN survives the transition.
     */
    private var disabled: Boolean = false
    /**
     * Clears adShowed before opening home, so the onStop that follows leaving the splash does not
     * take the exit path.
     */
    private var adCallback: AdCallback = object : AdCallback {
        override fun onAdClosed() {
            adShowed = false
            Log.d(TAG, "adclosed called")
            openHomeActivity()
        }
    }
    var adShowed: Boolean = false
    val TAG = "SplashActivityTests"

    /**
     * mainStorage supplies SELECTED_SERVER in startVpn, and serverRawStorage keeps the decoded
     * JSON of each file config under its server key.
     */
    private val mainStorage by lazy(MainStoreFactory)
    private val serverRawStorage by lazy(ServerRawStoreFactory)
    private val settingsStorage by lazy(SettingStoreFactory)
    /**
     * Server keys from MMKV. reloadServers replaces the list, and importFileConfig appends to it.
     */
    private var serverList = MmkvManager.decodeServerList()
    /**
     * Empty subscriptionId and keywordFilter mean "no filter" in refreshServerCaches.
     */
    var subscriptionId: String = ""
    var keywordFilter = ""
    val serversCache = mutableListOf<ServersCache>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestNotificationPermission()
        }
        FirebaseMessaging.getInstance().subscribeToTopic("all").addOnCompleteListener { }
        setContentView(R.layout.activity_splash)
        progressBar = findViewById(R.id.progressBar)
        progressBar?.animation

        vpnManager = ServerManager.getInstance(this) // Pass the context
        // When the check is not true, including when the manager is null, all activities of the
        // task are finished.
        if(vpnManager?.matchesPackage() != true){
            finishAffinity()
        }
        val imageView = findViewById<ImageView>(R.id.imageView)
        fadeInImage(imageView)
        loadingTextView = findViewById(R.id.loadingText)
        // The three trailing spaces give the timer's dot cycle slots to replace.
        loadingTextView?.let { it.text = ("${it.text}   ") }


        // Cycles the trailing dots of the loading text; created but never started here
        val updateProgressTimer = object : CountDownTimer(20000, 500) {
            // Cycles "Loading   " → "Loading.  " → "Loading.. " → "Loading..." → "Loading   ".
            // Dots are counted over the whole text, so the base text must contain none.
            override fun onTick(millisUntilFinished: Long) {
                loadingTextView?.let { textView ->
                    if (textView.text?.count { it == '.' } == 0) {
                        textView.text = textView.text.toString().replace("   ", ".  ")
                    } else if (textView.text?.count { it == '.' } == 1) {
                        textView.text = textView.text.toString().replace(".  ", ".. ")
                    } else if (textView.text?.count { it == '.' } == 2) {
                        textView.text = textView.text.toString().replace(".. ", "...")
                    } else if (textView.text?.count { it == '.' } == 3) {
                        textView.text = textView.text.toString().replace("...", "   ")
                    }
                }
            }

            // Restarting on finish makes the 20 s timer loop.
            override fun onFinish() {
                start()
            }
        }
        checkNetworkAndStart()
    }

    /**
     * With no network, Retry finishes this activity and relaunches it with the same intent, which
     * reruns the whole flow.
     */
    fun checkNetworkAndStart() {
        if(!NetworkChecker.isNetworkAvailable(this)){
            val loadingDialog = AppDialog(this, AppDialog.Type.NoNet)
            loadingDialog.addButton(getString(R.string.retry)) { view ->
                loadingDialog.dismiss()
                finish()
                startActivity(intent)
            }

            loadingDialog.addButton(getString(R.string.close_app)) { view ->
                finishAffinity() // Close all activities in the task
            }
            loadingDialog.show()
        }else{
            // fetchConfigs answers on its worker thread; the dialogs and views need the main one.
            vpnManager?.fetchConfigs(object : ConnectionCallback {
                override fun onFailure() = runOnUiThread {
                    // A failed fetch still continues when the manager can return all three
                    // configs; only when any of them is null does the no-network dialog appear.
                    if(vpnManager?.getVersionConfig()==null || vpnManager?.getServerConfig() == null || vpnManager?.getPreServerConfig()== null){
                        val loadingDialog = AppDialog(this@SplashActivity, AppDialog.Type.NoNet)
                        loadingDialog.addButton(getString(R.string.retry)) { view ->
                            loadingDialog.dismiss()
                            finish()
                            startActivity(intent)
                        }

                        loadingDialog.addButton(getString(R.string.close_app)) { view ->
                            finishAffinity()
                        }
                        loadingDialog.show()
                        Log.e(TAG, "nothing splas", )
                    }else{
                        checkForUpdate()
                    }

                }

                override fun onSuccess() = runOnUiThread {
                    checkForUpdate()
                }

            })
        }
    }

    /**
     * The awaiting flag keeps onPause from tearing things down while the system permission dialog
     * covers the activity.
     */
    fun requestNotificationPermission() {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            awaitingNotificationPermission = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private var awaitingVpnPermission: Boolean = false
    private var awaitingNotificationPermission: Boolean = false


    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity is started, as the Activity Result API requires.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            awaitingNotificationPermission = false
        }

    /**
     * Denial shows a Permission dialog. OK calls startVpnAfterDelay, which calls startVpn and
     * therefore asks for consent again; Close App exits.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            awaitingVpnPermission = false
            if (result.resultCode == RESULT_OK) {
                // The user granted VPN permission, start your VPN service here
                Log.d(TAG, "calling v2 after accept", )
                startVpnAfterDelay()
            } else {
                var alertDialog = AppDialog(this, AppDialog.Type.Permission)
                alertDialog.addButton(getString(R.string.ok)) { view ->
                    startVpnAfterDelay()
                    alertDialog.dismiss()
                }
                alertDialog.addButton(getString(R.string.close_app)) { view ->
                    stopVpnAndExit(true)
                    finishAffinity()
                }
                alertDialog.show()
            }
        }

    /**
     * Rebuilds serversCache from serverList. It skips keys with no stored config, profiles from
     * another subscription when subscriptionId is set, and profiles whose remarks lack
     * keywordFilter; with both filters empty, every decodable profile is kept.
     */
    @Synchronized
    fun refreshServerCaches() {
        serversCache.clear()
        for (key in serverList) {
            val profile = MmkvManager.decodeServerConfig(key) ?: continue
            if (subscriptionId.isNotEmpty() && subscriptionId != profile.subscriptionId) {
                continue
            }
            val remarks = profile.remarks.orEmpty()
            if (keywordFilter.isEmpty() || remarks.contains(keywordFilter)) {
                serversCache.add(ServersCache(key, profile))
            }
        }
    }

    /**
     * Reads the service state from the "key" extra: 11 and 31 mark the VPN up, and 12, 32 and 41
     * mark it down. 31 also requests a connectivity test, and 61 carries a test result in
     * "content".
     */
    private val statusReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.d(TAG, "recieved new : ")
            Log.d(TAG, "v2 status ${vpnRunning} == ${intent?.getIntExtra("key", 0)}")
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    vpnLiveData.value = true
                }
                12 -> {
                    vpnLiveData.value = false
                }
                31 -> {
                    sendTestMessage()
                    vpnLiveData.value = true
                }
                32, 41 -> {
                    vpnLiveData.value = false
                }
                // A result of 0 is a failure. The first four failures reconnect and return without
                // touching ads. The fifth (counter 5) stops the service and sets vpnRunning so
                // later teardown is skipped, then the ad flow runs anyway.
                61 -> {
                    val result = intent!!.getIntExtra("content", 0)
                    Log.d(TAG, "res $result")
                    if (result == 0) {
                        counter++ // Increment the loop counter
                        // After five failed tests the VPN is stopped and the splash moves on
                        if (counter == 5) {
                            stopVService()
                            vpnRunning = true
                        } else {
                            // ServerReadyCallback re-imports the selected server and restarts the
                            // VPN once the manager reports done.
                            vpnManager?.connectAsync(ServerReadyCallback(this@SplashActivity), true)
                            return
                        }
                    } else {
                        vpnConnected =true
                    }
                    loadAdAndDelay()
                }
            }
        }
    }

    /**
     * True while the service reports running; startVpnAfterDelay stops the service first when it
     * is true.
     */
    val vpnLiveData by lazy(ConnectedLiveDataFactory)

    fun stopVService() {
        Utils.stopVService(this)
    }

    /**
     * Set to -1 by reloadServers.
     */
    val statusLiveData by lazy(IntLiveDataFactory)

    private fun sendTestMessage() {
        Log.d(TAG, "start testing")
        // Sends code 6 to the service; results are handled by the receiver's code 61 branch.
        MessageUtil.sendMsg2Service(application, 6, "")
    }

    fun reloadServers() {
        serverList = MmkvManager.decodeServerList()
        Log.d(TAG, "server list : ${serverList}")
        refreshServerCaches()
        statusLiveData.value = -1
    }

    /**
     * Resets the connection state to false before registering, then messages the service with code
     * 1.
     */
    fun registerStatusReceiver(){
        Log.d(TAG, "start listen broadccast")
        vpnLiveData.value = false
        registerReceiver(statusReceiver, IntentFilter("xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.action.activity"))
        MessageUtil.sendMsg2Service(application, 1, "")
        Log.d(TAG, "v2 status ${isServiceRunning(V2RayVpnService::class.java)}")
    }

    /**
     * Matches by fully qualified class name. On newer Android versions getRunningServices reports
     * only the caller's own services, which covers V2RayVpnService.
     */
    fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            Log.d(TAG, "class name : ${serviceClass.name}", )
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * VpnService.prepare returns null when consent is already granted. The VPN then starts only if
     * SELECTED_SERVER is non-empty; otherwise the method returns silently.
     */
    fun startVpn() {
        Log.d(TAG, "start v2")
        val intent = VpnService.prepare(this)
        if (intent == null) {
            Log.d(TAG, "start v2")
            var seq = mainStorage?.decodeString("SELECTED_SERVER")
            if(seq.isNullOrEmpty()){
                return
            }
            Log.d(TAG, "start v2-1")

            V2RayServiceManager.startV2Ray(this)
        } else {
            awaitingVpnPermission = true
            vpnPermissionLauncher.launch(intent)
        }
    }

    /**
     * While an interstitial is marked as shown, stopping the splash takes the exiting path.
     */
    override fun onStop() {
        if(adShowed){
            stopVpnAndExit(true)
        }
        Log.d(TAG, "ondestroy called, showing ad $adShowed")
        super.onStop()
    }

    /**
     * The receiver is always unregistered first. With exit false and vpnConnected true, the method
     * returns, so pausing after the ad or home launch keeps a working VPN. Otherwise ads are
     * cleared, the service is stopped and the process is killed.
     */
    fun stopVpnAndExit(exit: Boolean) {
        Log.d(TAG, "destroying v2")
        unregisterStatusReceiver()
        // Nothing is torn down when the VPN was already running on resume, the pre-server switch
        // is off, or no pre-server config has been fetched yet.
        if (vpnRunning || vpnManager?.getPreServerConfig()?.switch != true) {
            return
        }
        if(vpnConnected && !exit) {
            return
        }
        adManager?.clearAds()
        stopVService()
        android.os.Process.killProcess(android.os.Process.myPid())
        finishAffinity()
        finishAndRemoveTask()
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; swallowing the exception
     * makes repeated calls harmless.
     */
    fun unregisterStatusReceiver() {
        try{
            unregisterReceiver(statusReceiver)
        }catch (_: Exception){}
    }

    /**
     * The order matters: the receiver must be listening, and the selected server must be imported,
     * before startVpn runs.
     */
    private fun startServices() {
        registerStatusReceiver()
        resetAndImport()
        startVpn()
    }

    /**
     * Waits 8 s, then shows the loaded interstitial or goes straight home. disabled is set before
     * show(), so the onPause caused by the ad passes exit = false.
     */
    fun loadAdAndDelay() {
        incrementProgress()
        adManager = AdManager.getInstance(this)
        Handler().postDelayed({
            if(adManager?.getInterstitialAd() != null){
                disabled = true
                adManager?.setCallback(adCallback)
                adManager?.getInterstitialAd()?.show(this)
                adShowed = true
            }else{
                openHomeActivity()
            }
        }, 8000)
    }

    /**
     * Setting disabled here makes the onPause during the transition call stopVpnAndExit(false),
     * which keeps a connected VPN.
     */
    fun openHomeActivity() {
        val homeActivity = Intent(this@SplashActivity, HomeActivity::class.java)
        homeActivity.putExtra("connected", vpnConnected)
        disabled = true
        finishAndRemoveTask()
        startActivity(homeActivity)
    }

    /**
     * Back always exits fully, tearing the VPN down when the pre-server switch allows it.
     */
    override fun onBackPressed() {
        stopVpnAndExit(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        finishAffinity()
        finishAndRemoveTask()
        super.onBackPressed()
    }
    interface ConnectionCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Recomputed on every resume, so a VPN started elsewhere is detected before the flow decides
     * to start one.
     */
    override fun onResume() {
        vpnRunning = isServiceRunning(V2RayVpnService::class.java)
        super.onResume()
    }

    override fun onPause() {
        Log.d(TAG, "onPause called, shwoing ad $adShowed")
        // Teardown is skipped while a permission dialog is in front, because that dialog pauses
        // the splash.
        if(!awaitingVpnPermission && !awaitingNotificationPermission) {
            stopVpnAndExit(!disabled)
        }
        super.onPause()
    }

    /**
     * On success, the services start when no VPN is running and the pre-server switch is on;
     * otherwise, after 4 s, App shows an ad and home opens when it closes. The `!!` requires a
     * pre-server config.
     */
    private inner class ServerCheckCallback(private val activity: SplashActivity) :
        ConnectionCallback {
        override fun onSuccess() {
            activity.incrementProgress()
            activity.animateLoadingText()
            if (!activity.vpnRunning && vpnManager?.getPreServerConfig()?.switch!!) {
                startServices()
            } else {
                Handler().postDelayed({
                    (activity.application as App).showAdWithCallback(activity, object : App.AdClosedCallback {
                        override fun onAdClosed() {
                            activity.openHomeActivity()
                        }
                    }, 1)
                }, 4000)
            }
        }

        override fun onFailure() {
            Log.e(activity.TAG, "onfail splaash", )

        }
    }

    private inner class ServerReadyCallback(private val activity: SplashActivity) :
        ServerManager.DoneListener {
        /**
         * onDone is moved to the main thread before the import and restart run.
         */
        override fun onDone() {
            activity.runOnUiThread {
                resumeVpnFlow(this@SplashActivity)
            }
        }
        private fun resumeVpnFlow(activity: SplashActivity){
            activity.resetAndImport()
            activity.startVpnAfterDelay()
        }
    }

    /**
     * Adds 30 per step. It is called from checkForUpdate, ServerCheckCallback success and
     * loadAdAndDelay, so a full run goes 0 → 30 → 60 → 90.
     */
    private fun incrementProgress() {
        progressBar?.let { pb ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pb.setProgress(pb.progress + 30, true)
            } else {
                pb.incrementProgressBy(30) // Fallback for older versions
            }
        }
    }

    private fun fadeInImage(imageView: ImageView) {
        val fadeInAnim = AlphaAnimation(0f, 1f)
        fadeInAnim.interpolator = AccelerateInterpolator()
        fadeInAnim.duration = 1500 // Duration of the animation in ms

        fadeInAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {}
        })

        // Apply the animation
        imageView.startAnimation(fadeInAnim)
    }

    /**
     * Fades out over 200 ms and reverses once. The text is swapped at the repeat point, while the
     * view is fully transparent.
     */
    fun animateLoadingText() {
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 200
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = 1
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(a: Animation) {}
            override fun onAnimationEnd(a: Animation) {}
            override fun onAnimationRepeat(a: Animation) {
                loadingTextView?.apply {
                    text = text.toString()
                        .replace(getString(R.string.loading_getting_config), getString(R.string.loading_loading))
                }
            }
        })
        loadingTextView?.startAnimation(anim)
    }

    /**
     * Link buttons appear only for non-empty URLs. A forced update's close button quits the app;
     * otherwise it continues the flow through onNoUpdate.
     */
    private fun checkForUpdate() {
        incrementProgress()
        Log.d(TAG, "step 1", )
        vpnManager?.checkUpdate(object : ServerManager.UpdateListener {
            override fun onUpdate(update: Data.Update) {
                val alertDialog = AppDialog(this@SplashActivity, AppDialog.Type.Update, update)
                if (!update.googlePlay.isNullOrEmpty()) {
                    alertDialog.addButton(getString(R.string.download_gp)) { view ->
                        openUrl(update.googlePlay)
                    }
                }
                if (!update.direct.isNullOrEmpty()) {
                    alertDialog.addButton(getString(R.string.download_direct)) { view ->
                        openUrl(update.direct)
                    }
                }
                if (!update.telegram.isNullOrEmpty()) {
                    alertDialog.addButton(getString(R.string.telegram_channel)) { view ->
                        openUrl(update.telegram)
                    }
                }
                alertDialog.resetButtons()
                val closeText = if (update.isForce == true) R.string.close_dialog_update else R.string.update_later
                alertDialog.addButton(getString(closeText)) { view ->
                    if (update.isForce == true) {
                        finishAffinity()
                    } else {
                        onNoUpdate()
                        alertDialog.dismiss()
                    }
                }
                alertDialog.show()
            }

            override fun onNoUpdate() {
                Log.d(TAG, "on ok update", )
                Log.d(TAG, "${!vpnManager?.getPreServerConfig()?.switch!!}", )
                // When a VPN is already running or the pre-server switch is off, an ad is shown
                // now. On the first open that is type 0, and only if an open ad unit can be
                // selected; otherwise it is type 1. startConnect runs in every case.
                if (vpnRunning || !vpnManager?.getPreServerConfig()?.switch!!) {
                    adManager = AdManager.getInstance(this@SplashActivity)
                    if(vpnManager?.getOpenCount()==0){
                        if (adManager?.selectAdUnit(AdManager.AdType.Open, 0, false) != null){
                            (application as App).showAd(this@SplashActivity, 0)
                        }
                    }else{
                        (application as App).showAd(this@SplashActivity, 1)
                    }
                }
                vpnManager?.startConnect(ServerCheckCallback(this@SplashActivity))
            }
        })
    }


    /**
     * Any failure to launch, such as a null URL or no app to handle it, is ignored.
     */
    private fun openUrl(url: String?) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    private fun resetAndImport() {
        // All stored servers are wiped first, so the picked server is the only one afterwards. The
        // `!!` below requires getDisplayName to return non-null.
        MmkvManager.removeAllServer()
        // isPre = true asks for the pre-server entry.
        val s = vpnManager?.getDisplayName(isPre = true)
        Log.d("vtest", "s : $s")
        if (s!!.startsWith("file://")) {
            importFileConfig(s)
        } else {
            importConfig(s)
        }
    }

    /**
     * A running service is stopped first. startVpn runs on the main thread 500 ms later.
     */
    fun startVpnAfterDelay() {
        if(vpnLiveData.value == true){
            stopVService()
        }
        Observable.timer(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            startVpn()
        }
    }

    fun importFileConfig(server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        val str = server.substringAfter("file://").substringBefore("#")
        val decoded = Utils.decode(str)
        val remarks = server.substringAfter("#")
        Log.d("vtest", "server: $decoded")
        config.remarks = remarks
        config.subscriptionId = subscriptionId
        config.fullConfig = Gson().fromJson(decoded, V2rayConfig::class.java)
        val key = MmkvManager.encodeServerConfig("", config)
        serverRawStorage?.encode(key, decoded)

        serverList.add(key)
        serversCache.add(ServersCache(key, config))
        reloadServers()
    }

    /**
     * An empty subid falls back to subscriptionId with append = true. If parsing the raw text
     * imports nothing, the decoded text is tried; the `!!` requires a non-null server at that
     * point.
     */
    fun importConfig(server: String?, subid: String = "") {
        Log.d(TAG, "server $server", )
        val subid2 = when (subid) {
            "" -> {
                subscriptionId
            }
            else -> {
                subid
            }
        }
        var append = subid.isEmpty()
        var count = AngConfigManager.importBatchConfig(server, subid2, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server!!), subid2, append)
        }
        if (count > 0) {
            Log.d(TAG, "secuss")
            reloadServers()
        } else {
            Log.d(TAG, "failure")
        }
    }

}
