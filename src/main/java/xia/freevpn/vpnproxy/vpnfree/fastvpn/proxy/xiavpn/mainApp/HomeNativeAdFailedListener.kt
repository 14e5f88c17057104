/*
 * Listener for the home native ad that only logs load failures under the mtestad tag; every other
 * callback keeps AdListener's defaults.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class HomeNativeAdFailedListener : AdListener() {
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d("mtestad", "native failed to load $loadAdError")
    }
}
