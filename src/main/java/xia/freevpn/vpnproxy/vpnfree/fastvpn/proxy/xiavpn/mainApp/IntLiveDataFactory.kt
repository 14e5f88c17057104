package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import androidx.lifecycle.v_2

/**
 * Each call builds a new instance, so callers never share one.
 */
object IntLiveDataFactory : () -> v_2<Int> {
    override fun invoke(): v_2<Int> {
        return v_2()
    }
}
