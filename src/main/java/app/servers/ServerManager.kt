/*
 * Keeps the app's VPN server state: a main server list and a separate "pre" list, read from the
 * "VpnApp-Shared" preferences and refreshed over the network. fetchConfigs downloads a config
 * JSON, picks a version config for build number 305 and then fetches the pre and server files it
 * names. startConnect and preparePreServers Base64-decode every config, pass it through OpenCore
 * and build ParsedCategory lists. connectAsync, resolveFilterMode and selectCategory share the
 * usedConfigs and blacklist lists to rotate through configs, types and categories on repeated
 * attempts. UI callbacks are posted through the context, which must be an Activity.
 */
package app.servers

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.util.PingUtil
import app.util.TelephonyUtil
import com.google.gson.Gson
import de.blinkt.openvpn.core.OpenCore
import config.StringDecoder
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivity
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.SplashActivity
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data.ParsedCategory
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data.StrConfig
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data.VersionConfig
import java.util.Base64
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Built from a Context through the companion's SingletonHolder; init fills the ad, server lists
 * and selection from preferences before any other call.
 */
class ServerManager(private val context: Context) {

    companion object : SingletonHolder<ServerManager, Context>(::ServerManager)

    /**
     * Parsed from the "servers" preference by loadServers; it still holds encoded config strings
     * until startConnect decodes them into parsedServers.
     */
    private var serverConfig: Data.ServerConfig? = null
    /**
     * Parsed from the "pre" preference; preparePreServers decodes it into preParsedServers.
     */
    private var preServerConfig: Data.ServerConfig? = null
    private var ad: Data.Ad? = null
    /**
     * Set by selectVersionConfig from one of the ad's three version configs; it names the pre and
     * server files that fetchConfigs downloads.
     */
    private var versionConfig: VersionConfig? = null
    /**
     * Persisted under "selected" by selectConfig and read back by loadSelected.
     */
    private var selectedConfig: StrConfig? = null
    /**
     * Kept only in memory; pickPreConfig and connectAsync set it through selectConfig with isPre
     * true.
     */
    private var preSelectedConfig: StrConfig? = null
    private var serverListener: ServersActivity.ServerListener? = null
    private val fetcher: ServerFetcher = ServerFetcher(this.context)
    private val prefs: SharedPreferences = context.getSharedPreferences("VpnApp-Shared", Context.MODE_PRIVATE)
    /**
     * Starts with an empty mutable category list so decoding can append to it; once startConnect
     * sets default, later startConnect calls skip decoding.
     */
    private var parsedServers: Data.ParsedServerConfig? =
        Data.ParsedServerConfig(null, null, null, null, null, null, null, ArrayList(), null)
    private var preParsedServers: Data.ParsedServerConfig? =
        Data.ParsedServerConfig(null, null, null, null, null, null, null, ArrayList(), null)

    /**
     * Decoded strings of configs already selected; connectAsync skips them, and all four lists are
     * cleared together once every config of a category has been passed over.
     */
    private var usedConfigs = mutableListOf<String>()
    /**
     * blackedByO and blackedByS count the configs tried per type, and their sizes are checked
     * against the o and s limits in resolveFilterMode; blackedCategories holds category names
     * already handed out by selectCategory.
     */
    private var blackedByO = mutableListOf<String>()
    private var blackedByS = mutableListOf<String>()
    private var blackedCategories = mutableListOf<String>()

    interface ConfigCallback {
        fun onResult(result: String)
        fun onError()
    }

    interface DoneListener {
        fun onDone()

    }

    private var initCount = 0

    private val busyBox: String =
        "bacada6deaec3acd_fceda6dea`d5cfb2eafgcgbhf`dgfdd4cfdadfd4c`fdchdgfbegb7c6efb_fec_bcd5cbdbd_fed`cbc7c5c4cfc3egf"

    /**
     * loadAd must run before selectVersionConfig, which reads its version lists from ad.
     */
    init {
        Log.i("mtest", "init called")
        loadAd()
        loadServers()
        loadSelected()
        selectVersionConfig()
        initCount++
    }

    fun getFetcher(): ServerFetcher {
        return fetcher
    }

    private fun getOperator() : String? {
        return prefs.getString("operator", null)
    }

    // Stays on the selected category while the retry count allows it, otherwise rotates through the categories.
    private fun selectCategory(isPre: Boolean): ParsedCategory?{
        val servers = if (isPre) preParsedServers else parsedServers
        // A saved operator that differs from the current SIM goes straight to the default
        // category. Off mobile data getSimOperator gives null, so this holds whenever an operator
        // was saved earlier. first throws when no category has that name.
        if (getOperator()!=getSimOperator()){
            val defaultCategoryName = getDefaultCategory(isPre)
            return servers?.categories?.first{ it.name == defaultCategoryName }
        }
        // The category holding the currently selected config, found by name; first throws if none
        // matches.
        val first = servers?.categories?.first{ it.name == (if (isPre) preSelectedConfig else selectedConfig)?.name }

        // Example with retry "3": 4 used configs gives 4 % 3 = 1 and, with 10 configs in the
        // category, the same category is kept; at 6 used configs 6 % 3 = 0, so the code moves on
        // to rotation.
        if (servers?.retry!=null){
            if (usedConfigs.size%(servers.retry!!.toInt()) != 0 && first?.configs?.size!!>usedConfigs.size){
                return first
            }
        }
        // Hands out each category not yet in blackedCategories once, in list order, and records
        // it. After all have been visited the record is cleared and the first category is
        // returned. A single category always returns the current one.
        if (servers?.categories?.size!! > 1) {
            for (cat in servers.categories!!){
                if (cat.name !in blackedCategories){
                    blackedCategories.add(cat.name!!)
                    return cat
                }
            }
            blackedCategories.clear()
            return servers.categories!![0]
        }else{
            return first
        }
    }

    /**
     * Returns the config type the next connection should use: 1 or 2, or the plain current type
     * when the s or o limits are missing. Each call also records the current selection as used.
     */
    private fun resolveFilterMode(isPre: Boolean): Int{
        val type = configType(null, isPre)
        val selected = if (isPre) preSelectedConfig else selectedConfig
        selected?.decrypted?.let { usedConfigs.add(it) }

        val parsedServers = if (isPre) preParsedServers else parsedServers
        // Without both limits no switching happens, and the current selection's type (0 when
        // nothing is selected) is returned unchanged.
        if (parsedServers?.s == null || parsedServers.o == null){
            return type
        }

        // Example with s "3": type 1 stays 1 after the 1st and 2nd recorded configs, while the 3rd
        // makes the size 3 % 3 = 0, so the call falls through to 2. The else branch, which also
        // covers type 0, returns 1 only when blackedByO's size is a non-zero multiple of o.
        if (type == 1){
            selected?.decrypted?.let { blackedByS.add(it) }
            if (blackedByS.size == 0 ||
                blackedByS.size.rem(parsedServers.s!!.toInt())!=0){
                return 1
            }

        }else{
            selected?.decrypted?.let { blackedByO.add(it) }
            if (blackedByO.size != 0 &&
                blackedByO.size.rem(parsedServers.o!!.toInt())==0){
                return 1
            }
        }
        return 2
    }

    /**
     * Pairs a ping value with a second string. pingConfig fills that string with a port for type 1
     * and with the OpenVPN config text for type 2, despite the field's name.
     */
    class PingResult(val ping: Int, val ip: String){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PingResult) return false

            if (ping != other.ping) return false
            if (ip != other.ip) return false

            return true
        }

        override fun hashCode(): Int {
            var result = ping
            result = 31 * result + ip.hashCode()
            return result
        }

        override fun toString(): String {
            return "PingResult(ping=$ping, ip=$ip)"
        }


    }
    /**
     * The type comes from the given string, or from the selected config when the string is null.
     */
    private fun pingConfig(configString: String?): PingResult {
        val type = configType(configString)
        if (type == 1){
            // These schemes are not pinged: the thread sleeps a random 100 to 299 ms and reports
            // that delay as the ping.
            if (configString?.contains("vmess") == true || configString?.contains("file://") == true || configString?.contains("vless") == true){
                val randomPing = kotlin.random.Random.nextInt(100, 300)
                TimeUnit.MILLISECONDS.sleep(randomPing.toLong())
                return PingResult(randomPing,"")
            }
            val pattern = "((@(.*)):(.\\d*))".toRegex()
            val matchResult  = pattern.find(configString!!)
            val groups = matchResult ?.groupValues
            val ip = groups?.get(3)
            val port = groups?.let { if (4 <= it.lastIndex) it[4] else "80" }
            val portInt = port?.toInt()
            if (ip!=null && portInt!=null){
                val result = PingUtil.tcpPing(ip, portInt)
                return PingResult(result.toInt(), portInt.toString())
            }

            // Reached when the pattern does not match. substringAfter returns the whole string
            // when there is no '@'. Example: "host:443#x" gives address "host" and, after "://" is
            // removed, port 443. A non-numeric port throws.
            val address = configString.substringAfter("@").substringBefore(':')
            val configStringFix = configString.replace("://","")
            val port2 = if(configStringFix.contains(":"))configStringFix.substringAfter(":").substringBefore("#").toInt() else 80
            val result = PingUtil.tcpPing(address, port2)
            return PingResult(result.toInt(), port2.toString())

        }else{
            if (configString!=null){
                // Full OpenVPN text: the host is the first word after the first line starting with
                // "remote ", and the whole config is returned as the second field.
                if (configString.contains("BEGIN")){
                    var ip =""
                    Log.i("mtest", "getting ping - ip : $, port : $")
                    for (line in configString.lines()){
                        if (line.startsWith("remote ")){
                            ip = line.substringAfter(" ").substringBefore(" ")
                            break
                        }
                    }
                    val result = PingUtil.ping(ip)
                    return PingResult(result.toInt(), configString)

                }else{
                    val config = configString.substringBefore("\n")
                    val port = config.substringAfter(" ").toInt()
                    val ip = config.substringBefore(" ")
                    var config2 = ""
                    val result = PingUtil.ping(ip)
                    for (i in configString.lines()){
                        if (!i.contains("#")){
                            config2 += "remote $i\n"
                        }
                    }
                    return PingResult(result.toInt(), config2)
                }

            }
        }
        return PingResult(-1, "")
    }

    /**
     * Parse errors are ignored, leaving ad as it was.
     */
    private fun loadAd() {
        val ads = getPref("config")
        try {
            ad = Gson().fromJson(ads, Data.Ad::class.java)
        } catch (e: Exception) {

        }
    }

    private fun loadSelected() {
        val selected = getPref("selected")
        try {
            selectedConfig = Gson().fromJson(selected, StrConfig::class.java)
        } catch (e: Exception) {

        }
    }

    /**
     * Both lists are parsed in one try, so a failure on the main list also leaves preServerConfig
     * unchanged.
     */
    private fun loadServers() {
        val serverString = getPref("servers")
        val preString = getPref("pre")
        Log.i("mtest", "servers from shared $serverString")
        try {
            serverConfig = Gson().fromJson(serverString, Data.ServerConfig::class.java)
            preServerConfig = Gson().fromJson(preString, Data.ServerConfig::class.java)
        } catch (e: Exception) {
            Log.e("mtest", "error: $e")
        }
    }

    private fun getSimOperator(): String? {
        return if (TelephonyUtil.getNetworkType(context) == "mobile") {
            TelephonyUtil.getActiveSim(context)
        } else {
            null
        }
    }

    /**
     * Only writes on mobile data, so a Wi-Fi selection keeps the previously saved operator.
     */
    private fun saveOperator() {
        if (TelephonyUtil.getNetworkType(context) == "mobile") {
            val activeSim = TelephonyUtil.getActiveSim(context)
            saveString(activeSim, "operator")
        }
    }

    /**
     * A per-SIM entry in defaults wins over the general default; a missing default throws through
     * the !!.
     */
    private fun getDefaultCategory(isPre: Boolean = false): String {
        val mServers = if (isPre) preParsedServers else parsedServers
        if (TelephonyUtil.getNetworkType(context) == "mobile") {
            val activeSim = TelephonyUtil.getActiveSim(context)
            activeSim.let {
                Log.d("vtest", "active sim: $it")
                if (mServers?.defaults?.containsKey(activeSim) == true) {
                    return mServers?.defaults?.get(activeSim) ?: mServers?.default!!
                }
            }
        }
        return mServers?.default!!
    }

    private fun getPref(key: String): String? {
        return prefs.getString(key, "")
    }

    fun configType(config: String? = null, isPre: Boolean = false): Int {
        // Without a config string the selected one is checked.
        val config = config ?: if (isPre) preSelectedConfig?.decrypted else selectedConfig?.decrypted
        if (config != null) {
            if (config.contains("BEGIN")) {
                return 2
            }else if(config.contains(":") || config.contains("://")){
                return 1
            }else {
                return 2
            }
        } else {
            Log.i("mtest", "cant find core")
            return 0
        }
    }

    fun getDisplayName(decode: Boolean = false, isPre: Boolean = false): String {
        val selected = if (isPre) preSelectedConfig else selectedConfig
        selected?.decrypted?.let {
            // The label is the category name, "・" and the URI-decoded text after the last '#';
            // with decode true it is decoded once more and returned.
            val cName = selected.name + "・" + android.net.Uri.decode(it.substringAfterLast("#"))
            if (decode) {
                return android.net.Uri.decode(cName)
            }
            if (configType(isPre = isPre) == 1) {
                // vmess strings lose their fragment, while other "://" strings fall through to the
                // final return unchanged.
                if (it.contains("://")){
                    if (it.contains("vmess")){
                        return it.substringBefore("#")
                    }else{
                        Log.d("vtest", "not dec : $it")
                    }
                }else{
                    // Strings without a scheme are rebuilt as an ss URI, with p1 as the user part
                    // and the encoded label as the fragment.
                    return "ss://${parsedServers?.p1}@${it.substringBefore("#")}#${android.net.Uri.encode(cName)}"
                }
            } else if (!it.contains("BEGIN")) {
                // The short OpenVPN form is shown as the stored ip field followed by p1.
                return selected.ip + parsedServers?.p1
            }
            return it
        }
        return ""
    }

    fun getOpenCount(): Int {
        return prefs.getInt("open", 0)
    }

    fun getParsedServers(): Data.ParsedServerConfig? {
        return parsedServers
    }

    fun getAd(): Data.Ad? {
        return ad
    }

    /**
     * 1 for V2Ray and 2 for OpenVPN, from the selected server's config type.
     */
    fun getVpnType(): Int {
        return configType()
    }

    /**
     * Counts this open and re-reads the stored state as init does.
     */
    fun reload() {
        incrementOpen()
        loadAd()
        loadServers()
        loadSelected()
        selectVersionConfig()
    }

    /**
     * Picks one config from the pre list's default category. Configs whose type matches the list's
     * declared type are preferred, and the category is used whole when none match. The category
     * list is shuffled in place, and preLoad true lets the choice replace the pre selection even
     * while connected.
     */
    fun pickPreConfig() {
        val defaultCategoryName = getDefaultCategory(true)
        for (category in preParsedServers?.categories!!) {
            if (category.name == defaultCategoryName) {
                var filteredList: MutableList<StrConfig> = mutableListOf()
                for (c in category.configs!!) {
                    val decrypted = c.decrypted
                    preParsedServers?.let {
                        if (configType(decrypted) == preParsedServers?.type?.toInt()) {
                            filteredList.add(c)
                        }
                    }
                }
                Collections.shuffle(category.configs!!)
                // Configs of the pre list's declared type are preferred when the category has any.
                selectConfig((if (filteredList.isNotEmpty()) filteredList else category.configs!!).shuffled().take(1)[0], true, true)
            }
        }
    }

    fun getPreServerConfig(): Data.ServerConfig? {
        return preServerConfig
    }

    fun getSelected(): StrConfig? {
        return selectedConfig
    }

    fun getVersionConfig(): VersionConfig? {
        return versionConfig
    }

    fun getServerConfig(): Data.ServerConfig? {
        return serverConfig
    }

    fun isConnected(): Boolean {
        return prefs.getBoolean("connected", false)
    }

    /**
     * True on the 3rd open and on every 20th (20, 40, 60 and so on); a count of 0 never qualifies.
     */
    fun shouldShowRating(): Boolean {
        val openCount = getOpenCount()
        if (openCount == 3) {
            return true
        }
        if (openCount != 0) {
            if (openCount % 20 == 0) {
                return true
            }
        }
        return false
    }

    fun incrementOpen() {
        val openCount = getOpenCount()
        prefs.edit().putInt("open", openCount + 1).apply()
    }

    /**
     * Only the category matching name is pinged, and never the default one, in its own thread.
     * Example with 12 configs: onProgress(position) fires on the UI thread after pings 5, 10 and
     * 12.
     */
    fun pingCategories(name: String, position: Int) {
        var i = 0
        for (category in parsedServers?.categories!!) {
            if (category.name != parsedServers?.default) {
                if (category.name == name) {
                    Thread(Runnable {
                        for (config in category.configs!!) {
                            val ping = pingConfig(config.decrypted)
                            config.ping = ping.ping
                            config.ip = ping.ip
                            val total = category.configs!!.size
                            // Progress is reported every 5 pings and after the last one.
                            synchronized(ServerManager::class.java) {
                                i += 1
                                if (i % 5 == 0 || i == total) {
                                    (context as Activity).runOnUiThread {
                                        serverListener?.onProgress(position)
                                    }
                                }
                            }
                        }
                    }).start()
                }
            }
        }
    }

    /**
     * The scalar settings are copied and the categories emptied on the calling thread; decoding
     * runs in the background and appends to the categories. listener is called once decoding ends.
     */
    fun preparePreServers(listener: DoneListener) {
        // Categories are cleared before the scalar settings are copied, so repeated calls do not
        // stack duplicate entries.
        preParsedServers?.categories?.clear()
        preParsedServers?.default = preServerConfig?.default
        preParsedServers?.p1 = ""
        preParsedServers?.type = preServerConfig?.type
        preParsedServers?.o = preServerConfig?.o
        preParsedServers?.s = preServerConfig?.s
        preParsedServers?.retry = preServerConfig?.retry
        preParsedServers?.defaults = preServerConfig?.defaults
        preParsedServers?.switch = preServerConfig?.switch

        Thread(Runnable {
            val deCore = OpenCore.getInstance()
            // Only visible categories are kept. Each Base64 string goes through OpenCore's c with
            // the current time, and the returned bytes are read as UTF-8. The label is the decoded
            // text after the last '#'.
            for (category in preServerConfig!!.categories!!) {
                if (category.visible == true) {
                    val configs: MutableList<StrConfig> = mutableListOf()
                    for (config in category.configs!!) {
                        val decrypted = Base64.getDecoder().decode(config)
                        val dec = deCore.c(decrypted, System.currentTimeMillis(), 1, context)
                        val dec2 = String(dec, Charsets.UTF_8)
                        configs.add(
                            StrConfig(
                                config,
                                dec2,
                                null,
                                null,
                                category.img,
                                category.name,
                                android.net.Uri.decode(dec2.substringAfterLast("#"))
                            )
                        )
                    }
                    preParsedServers?.categories?.add(
                        ParsedCategory(
                            category.visible,
                            category.name,
                            category.img,
                            configs
                        )
                    )
                }
            }
            // Shuffling the finished list makes the category order random on every run.
            preParsedServers?.categories?.shuffle()

            Log.d("vtest", preParsedServers.toString())
            // Called on the background thread, not the UI thread.
            listener.onDone()
        }).start()
    }

    /**
     * Reports the "query" field of the response JSON, or "----" when the fetch fails.
     */
    fun fetchIp(ipFetchListener: IpListener) {
        fetcher.fetch("http://www.ip-api.com/json", object : ConfigCallback {

            override fun onError() {
                ipFetchListener.onIp("----")
            }

            override fun onResult(result: String) {
                val ip = com.google.gson.JsonParser.parseString(result).asJsonObject.get("query").asString
                ipFetchListener.onIp(ip)
            }

        })
    }

    fun saveParsed() {
        if (parsedServers != null) {
            Gson().toJson(parsedServers)
        }
    }

    fun saveString(jsonString: String, key: String) {
        prefs.edit().putString(key, jsonString).apply()
    }

    fun setConnected(isConnected: Boolean) {
        prefs.edit().putBoolean("connected", isConnected).apply()
    }

    fun setServerListener(listener: ServersActivity.ServerListener?) {
        this.serverListener = listener
    }

    interface IpListener {
        fun onIp(ip: String)
    }

    /**
     * Lists are checked in the order black, play, common, and the first containing 305 wins.
     * Example: 305 in both blackVersions and playVersions selects blackConfig. When none match,
     * versionConfig keeps its previous value.
     */
    fun selectVersionConfig() {
        val versionCode = 305
        Log.i("mtestad", "vresion code : $versionCode")
        if (ad != null && ad?.blackVersions != null && versionCode in ad?.blackVersions!!) {
            versionConfig = ad?.blackConfig
        } else if (ad != null && ad?.playVersions != null && versionCode in ad?.playVersions!!) {
            versionConfig = ad?.playConfig
        } else if (ad != null && ad?.commonVersions != null && versionCode in ad?.commonVersions!!) {
            versionConfig = ad?.commonConfig
        }
    }

    /**
     * Three fetches run in sequence: the config, then the pre file, then the server file. Both
     * lists are saved only after the last one succeeds, so any failure leaves the stored lists
     * untouched and calls onFailure.
     */
    fun fetchConfigs(listener: SplashActivity.ConnectionCallback) {
        Thread(Runnable {
            fetcher.fetch(fetcher.getUrl("config"), object : ConfigCallback {
                override fun onResult(result: String) {
                    saveString(result, "config")
                    loadAd()
                    selectVersionConfig()
                    // Without a version config matching this build the fetch fails.
                    val pre = getVersionConfig()?.pre ?: return listener.onFailure()
                    getFetcher().fetch(getFetcher().getFileUrl(pre), object : ConfigCallback {
                        override fun onResult(preResult: String) {
                            getFetcher().fetch(getFetcher().getFileUrl(getVersionConfig()?.serverFile!!), object : ConfigCallback {
                                override fun onResult(serversResult: String) {
                                    saveString(preResult, "pre")
                                    saveString(serversResult, "servers")
                                    loadServers()
                                    listener.onSuccess()
                                }

                                override fun onError() {
                                    listener.onFailure()
                                }

                            })
                        }

                        override fun onError() {
                            listener.onFailure()
                        }

                    })
                }

                override fun onError() {
                    listener.onFailure()
                }

            })
        }).start()
    }


    interface UpdateListener {
        fun onUpdate(update: Data.Update)
        fun onNoUpdate()
    }

    /**
     * Reports an update only when the switch is on and lastVersion is above this build's 305; a
     * missing lastVersion counts as 0.
     */
    fun checkUpdate(updateListener: UpdateListener) {
        if (versionConfig?.update?.switch == true){
            val lv = versionConfig?.update?.lastVersion?.toInt() ?: 0
            if (lv > 305){
                Log.i("mtestupdate", "needs update")
                updateListener.onUpdate(versionConfig?.update!!)
                return
            }
        }
        updateListener.onNoUpdate()
    }

    /**
     * While connected, only a preLoad call changes the selection. A main selection is also saved
     * to preferences along with the operator, while a pre selection is not.
     */
    fun selectConfig(selected: StrConfig, preLoad: Boolean, isPre: Boolean = false) {
        if (preLoad || !isConnected()) {
            if (isPre) {
                preSelectedConfig = selected
            } else {
                selectedConfig = selected
                saveString(Gson().toJson(selectedConfig), "selected")
                saveOperator()
            }
        }
    }

    /**
     * Always starts preparing the pre list. The main list is decoded only once per instance, and
     * later calls report success at once.
     */
    fun startConnect(listener: SplashActivity.ConnectionCallback) {
        var ready = false

        // Only the first picked config is selected and reported.
        @Synchronized
        fun markReady(bestConfig: StrConfig) {
            Log.d("vtest", "ready called")
            if (!ready) {
                Log.d("vtest", "ready go ---")
                ready = true
                // preLoad false means that, while connected, the selection stays unchanged; the
                // listener is still notified.
                selectConfig(bestConfig, false)
                // Re-reads the selection from preferences, so selectedConfig is rebuilt from the
                // saved JSON.
                loadSelected()
                notifyListener(listener)
            }
        }

        preparePreServers(object: DoneListener{
            override fun onDone() {
                pickPreConfig()
            }

        })
        Log.d("vtest", "dec and ping 1")
        // A set default means the main list was already decoded, so no new config is picked.
        if (parsedServers?.default != null) {
            notifyListener(listener)
            return
        }

        Thread(Runnable {
            val deCore = OpenCore.getInstance()
            serverConfig?.let {
                parsedServers?.default = serverConfig?.default
                parsedServers?.p1 = ""
                parsedServers?.type = serverConfig?.type
                parsedServers?.o = serverConfig?.o
                parsedServers?.s = serverConfig?.s
                parsedServers?.retry = serverConfig?.retry
                parsedServers?.defaults = serverConfig?.defaults

                // Decoding matches preparePreServers, except that switch is not copied here.
                for (category in serverConfig!!.categories!!) {
                    if (category.visible == true) {
                        val configs: MutableList<StrConfig> = mutableListOf()
                        for (config in category.configs!!) {
                            val decrypted = Base64.getDecoder().decode(config)
                            val dec = deCore.c(decrypted, System.currentTimeMillis(), 1, context)
                            val dec2 = String(dec, Charsets.UTF_8)
                            configs.add(
                                StrConfig(
                                    config,
                                    dec2,
                                    null,
                                    null,
                                    category.img,
                                    category.name,
                                    android.net.Uri.decode(dec2.substringAfterLast("#"))
                                )
                            )
                        }
                        parsedServers?.categories?.add(
                            ParsedCategory(
                                category.visible,
                                category.name,
                                category.img,
                                configs
                            )
                        )
                    }
                }
                parsedServers?.categories?.shuffle()
                val defaultCategoryName = getDefaultCategory()
                Log.d("vtest", "dec and ping 3  $defaultCategoryName")

                for (category in parsedServers!!.categories!!) {
                    if (category.name == defaultCategoryName) {
                        var filteredList: MutableList<StrConfig> = mutableListOf()
                        for (c in category.configs!!) {
                            val decrypted = c.decrypted
                            parsedServers?.let {
                                if (configType(decrypted) == parsedServers?.type?.toInt()) {
                                    filteredList.add(c)
                                }
                            }
                        }
                        // Each config is pinged in its own thread, and the pick below does not
                        // wait for the results.
                        for (c in category.configs!!) {
                            Thread(Runnable {
                                val ping = pingConfig(c.decrypted)
                                c.ping = ping.ping
                                c.ip = ping.ip
                            }).start()
                        }
                        // Needs more than one matching config: with exactly 1 match among 8, the
                        // pick is random from all 8.
                        if (filteredList.size > 1) {
                            markReady(filteredList.shuffled().take(1)[0])
                        } else {
                            markReady(category.configs!!.shuffled().take(1)[0])
                        }
                    }
                }
            }
        }).start()
    }

    /**
     * Throws ClassCastException if context is not an Activity.
     */
    private fun notifyListener(listener: SplashActivity.ConnectionCallback) {
        (context as Activity).runOnUiThread {
            listener.onSuccess()
        }
    }

    // Compares the decoded stored id with the expected application id.
    fun matchesPackage(): Boolean {
        return StringDecoder.decode("I:2]7C66GA?]GA?AC@IJ]GA?7C66]72DEGA?]AC@IJ]I:2GA?") ==
            "com.example.vpnapp"
    }

    /**
     * resolveFilterMode runs before selectCategory because it adds the current selection to
     * usedConfigs, and selectCategory's retry check reads that count.
     */
    fun connectAsync(listener: DoneListener, preLoad: Boolean = false) {
        Thread(Runnable {
            Log.i("mtest", "catblack : $blackedCategories")
            Log.i("mtest", "sblack : $blackedByS")
            Log.i("mtest", "oblack : $blackedByO")
            val toConnectType = resolveFilterMode(preLoad)
            val category = selectCategory(preLoad)
            // A copy is shuffled, so the category's own order is left alone.
            val configs = ArrayList<StrConfig>(category?.configs)
            Collections.shuffle(configs)
            var counter = 0
            for (c in configs.iterator()) {
                counter += 1
                // The first unused config of the target type is taken; target 0 accepts any type.
                if (usedConfigs.contains(c.decrypted) == false && (toConnectType == configType(c.decrypted) || toConnectType == 0)) {
                    selectConfig(c, true, preLoad)
                } else {
                    // Example with 4 configs that all fail the test: the first three are skipped,
                    // and the 4th resets every list and picks a random one. An empty category runs
                    // no iteration, so onDone is never called.
                    if (counter != configs.size) {
                        continue
                    }
                    // Every config was tried: start over with a random one.
                    blackedByS.clear()
                    blackedByO.clear()
                    usedConfigs.clear()
                    blackedCategories.clear()
                    selectConfig(configs.random(), true, preLoad)
                }
                saveParsed()
                listener.onDone()
                break
            }
        }).start()
    }
}
