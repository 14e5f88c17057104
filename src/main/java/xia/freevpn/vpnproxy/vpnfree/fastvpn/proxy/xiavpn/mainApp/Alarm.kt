/*
 * Schedules a one-shot broadcast to this receiver that stops the VPN service. setAlarm and
 * cancelAlarm build the same PendingIntent, so cancel matches the pending alarm and a new setAlarm
 * replaces the old one.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.v2.util.Utils

/**
 * Disconnects the VPN dcAfter minutes after setAlarm; the alarm is delivered to this receiver.
 */
class Alarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Utils.stopVService(context)
    }

    fun setAlarm(context: Context, dcAfter: Int) {
        // The delay uses wall-clock time and wakes the device. The Long factor keeps the product
        // out of Int range, e.g. 30 minutes gives now + 1,800,000 ms.
        alarmManager(context).set(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + dcAfter * 60_000L,
            pendingIntent(context)
        )
    }

    fun cancelAlarm(context: Context) {
        alarmManager(context).cancel(pendingIntent(context))
    }

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun pendingIntent(context: Context) = PendingIntent.getBroadcast(
        context, 0, Intent(context, Alarm::class.java), PendingIntent.FLAG_IMMUTABLE
    )
}
