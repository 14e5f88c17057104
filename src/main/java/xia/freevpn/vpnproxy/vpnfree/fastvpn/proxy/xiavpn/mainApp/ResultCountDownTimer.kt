/*
 * Counts down 5000 ms in 50 ms ticks for ResultActivity, updating a whole-seconds label and a 0 to
 * 100 progress ring, then unlocks the back card.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R

class ResultCountDownTimer(
    private val card: CardView,
    private val activity: ResultActivity,
    private val timerText: TextView,
    private val indicator: CircularProgressIndicator
) : CountDownTimer(5000L, 50L) {
    override fun onTick(millis: Long) {
        // Integer division floors, so 4999 ms shows 4 and the final second shows 0.
        timerText.text = (millis / 1000).toInt().toString()
        // Percentage of time left, for example 100*2500/5000 = 50 at 2500 ms.
        indicator.progress = (100*millis/5000).toInt()
    }

    /**
     * Turns the card blue, sets timerFinished so ResultActivity allows going back, and hides the
     * countdown text and ring.
     */
    override fun onFinish() {
        card.setCardBackgroundColor(activity.resources.getColor(R.color.blue_btn))
        activity.timerFinished = true
        timerText.visibility = View.GONE
        indicator.visibility = View.INVISIBLE
    }
}
