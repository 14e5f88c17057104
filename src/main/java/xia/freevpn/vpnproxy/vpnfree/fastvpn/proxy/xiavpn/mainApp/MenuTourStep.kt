package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.view.View
import android.widget.TextView
import m8.b_2
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R

class MenuTourStep(private val view: View, private val activity: HomeActivity) : b_2 {
    override fun a() {
        // The view must contain custom_text, otherwise the assignment throws.
        view.findViewById<TextView>(R.id.custom_text).text = activity.getString(R.string.tour_menu)
    }

    override fun b() {
        // no-op
    }
}
