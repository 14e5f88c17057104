/*
 * Spotlight tour step that, when its target starts, puts the location-step text into the
 * custom_text label of the given overlay view; ending it does nothing.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.view.View
import android.widget.TextView
import com.takusemba.spotlight.OnTargetListener
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R

class LocationTourStep(private val view: View, private val activity: HomeActivity) : OnTargetListener {
    override fun onStarted() {
        view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_location)
    }

    override fun onEnded() {
        // no-op
    }
}
