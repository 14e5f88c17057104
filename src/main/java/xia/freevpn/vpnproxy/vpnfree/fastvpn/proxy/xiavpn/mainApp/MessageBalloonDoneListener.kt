/*
 * Runs on the server manager's done callback, moved onto the UI thread: it refreshes country info,
 * shows the balloon over the servers card for 2000 ms and reloads the selected server. It then
 * resets the home activity's messageSent flag to false.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import app.servers.ServerManager

class MessageBalloonDoneListener(private val activity: HomeActivity) : ServerManager.DoneListener {
    private fun showBalloon(activity: HomeActivity) {
        activity.updateCountryInfo()
        activity.balloon?.show(activity.serversCard!!)
        activity.balloon?.dismissWithDelay(2000)
        activity.loadSelectedServer()
        activity.messageSent = false
    }

    override fun onDone() {
        activity.runOnUiThread {
            showBalloon(activity)
        }
    }
}
