package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import androidx.lifecycle.v_2

/**
 * Each call builds a new instance, so callers never share one.
 */
object StringLiveDataFactory : () -> v_2<String> {
    override fun invoke(): v_2<String> {
        return v_2()
    }
}
