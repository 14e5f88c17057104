package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.util.Log
import d3.c_2
import d3.m_2

/**
 * Only logs the failure. Nothing is retried here.
 */
class ResultNativeAdFailedListener : c_2() {
    override fun e(loadAdError: m_2) {
        Log.d("mtestad", "native failed to load $loadAdError")
    }
}
