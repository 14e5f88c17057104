package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import m8.a_2

/**
 * Both callbacks are no-ops.
 */
class EmptyTourListener : a_2 {
    override fun a() {
        // no-op
    }

    override fun b() {
        // no-op
    }

}
