/*
 * Runs when the server manager signals done: refreshes the home screen's country info, flashes the
 * balloon for 2000 ms and reloads the selected server.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import app.servers.ServerManager

class BalloonDoneListener(private val activity: HomeActivity) : ServerManager.DoneListener {
    private fun showBalloon(activity: HomeActivity) {
        activity.updateCountryInfo()
        // If balloon is null the whole call, argument included, is skipped; otherwise serversCard
        // must be set or !! throws.
        activity.balloon?.show(activity.serversCard!!)
        activity.balloon?.dismissWithDelay(2000)
        activity.loadSelectedServer()
    }

    override fun onDone() {
        activity.runOnUiThread {
            showBalloon(activity)
        }
    }
}
