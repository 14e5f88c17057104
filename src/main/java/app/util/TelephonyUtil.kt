package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

object TelephonyUtil {
    /**
     * "mobile" on cellular data, "wifi" on Wi-Fi, "other" otherwise.
     */
    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return when (manager.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_MOBILE -> "mobile"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            else -> "other"
        }
    }

    /**
     * The operator of the SIM that carries data.
     */
    fun getActiveSim(context: Context): String {
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return manager.networkOperatorName
    }
}
