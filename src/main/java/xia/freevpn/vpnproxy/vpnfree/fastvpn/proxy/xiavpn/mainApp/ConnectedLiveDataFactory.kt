package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import androidx.lifecycle.v_2

/**
 * Each call builds a new instance, so callers never share one.
 */
object ConnectedLiveDataFactory : () -> v_2<Boolean> {
    override fun invoke(): v_2<Boolean> {
        return v_2()
    }
}
