/*
 * Starts the VPN service from the application context.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.service

import android.content.Context
import android.content.Intent
import android.os.Build

object V2RayServiceManager {
    /** Starts V2RayVpnService, which runs MAIN's SELECTED_SERVER. */
    fun startV2Ray(context: Context) {
        val intent = Intent(context.applicationContext, V2RayVpnService::class.java)
        // From Android O on, a service started this way must call startForeground soon, which the
        // service does when it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
