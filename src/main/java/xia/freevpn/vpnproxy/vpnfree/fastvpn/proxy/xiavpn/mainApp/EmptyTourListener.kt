/*
 * Spotlight listener whose start and end callbacks both do nothing, for tours that need no
 * whole-tour hooks.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import com.takusemba.spotlight.OnSpotlightListener

class EmptyTourListener : OnSpotlightListener {
    override fun onStarted() {
        // no-op
    }

    override fun onEnded() {
        // no-op
    }

}
