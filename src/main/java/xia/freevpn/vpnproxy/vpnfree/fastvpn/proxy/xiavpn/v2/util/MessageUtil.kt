package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util

import android.content.Context
import android.content.Intent

/**
 * Broadcasts between the screens and V2RayVpnService, within this package: int extra "key" is
 * the message code, extra "content" its value.
 */
object MessageUtil {
    const val ACTION_SERVICE = "xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.action.service"
    const val ACTION_ACTIVITY = "xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.action.activity"

    // To the service
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_MEASURE_DELAY = 6

    // To the screens
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_MEASURE_DELAY_SUCCESS = 61

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        context.sendBroadcast(intent(context, ACTION_SERVICE, what).putExtra("content", content))
    }

    fun sendMsg2UI(context: Context, what: Int, content: Int = 0) {
        context.sendBroadcast(intent(context, ACTION_ACTIVITY, what).putExtra("content", content))
    }

    private fun intent(context: Context, action: String, what: Int) =
        Intent(action).setPackage(context.packageName).putExtra("key", what)
}
