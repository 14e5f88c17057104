/*
 * Fills one server row with its label and ping, and turns a finger release on the row into a
 * server selection through ServerClickListener. While the ping is unknown, a progress spinner is
 * shown. Otherwise the row shows "N ms", colored by range. The touch handler also recolors the
 * card while it is pressed.
 */
package app.ui.servers

import android.annotation.SuppressLint
import android.util.Log
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import androidx.core.content.ContextCompat
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.ServersActivity.ServerClickListener
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

class ServerViewHolder(view: View) : ChildViewHolder(view) {
    @SuppressLint("SetTextI18n")
    fun bind(
        config: Data.StrConfig,
        listener: ServerClickListener?
    ) {

        val pingBar = itemView.findViewById<CircularProgressIndicator>(R.id.pingProgress)
        val pingText = itemView.findViewById<TextView>(R.id.pingText)

        val ping = config.ping
        val label = config.label
        val resources = itemView.context.resources

        // While ping is null the progress indicator shows in place of the text, also on a row that
        // showed another server's ping before.
        if (ping == null) {
            pingBar.visibility = View.VISIBLE
            pingText.visibility = View.GONE
        } else {
            pingBar.visibility = View.GONE
            pingText.visibility = View.VISIBLE
            pingText.text = "$ping ms"
            // Ranges: 0–300 is good, 301–600 is average, and 601 and up is bad. -1 shows
            // "Unavailable" in the bad color. For example, a ping of 450 shows "450 ms" in
            // ping_avg. Other negative values keep the "N ms" text and whatever color the reused
            // view had before.
            if (ping in 0..300) {
                pingText.setTextColor(resources.getColor(R.color.ping_good))
            } else if (ping in 301..600) {
                pingText.setTextColor(resources.getColor(R.color.ping_avg))
            } else if (ping >= 601) {
                pingText.setTextColor(resources.getColor(R.color.ping_bad))
            } else if (ping == -1){
                pingText.setTextColor(resources.getColor(R.color.ping_bad))
                pingText.text = "Unavailable"
            }
        }


        // Replaced on every bind, so the captured listener and config always belong to the item
        // now shown.
        itemView.setOnTouchListener { view, event ->
            handleTouch(this, listener, config, view, event)
        }

        itemView.findViewById<TextView>(R.id.ipText).text = label
    }

    private fun handleTouch(
        holder: ServerViewHolder,
        listener: ServerClickListener?,
        config: Data.StrConfig,
        view: View,
        event: MotionEvent
    ): Boolean {
        // Every action returns true, consuming the gesture, so ACTION_UP is the only place a
        // selection happens. ACTION_MOVE is not checked, so sliding off the row and lifting still
        // selects it.
        when (event.action) {
            ACTION_DOWN -> {
                Log.i("mtest", "downnnnnnnnnn")
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.clicked_btn)
                ) ?: return true
            }

            ACTION_UP -> {
                Log.i("mtest", "uppppppppppppppp")
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.blue_btn)
                )
                // When the adapter had no listener, a release only restores the card color.
                listener?.onServerClick(config)
                return true
            }

            ACTION_CANCEL -> {
                Log.i("mtest", "canelllllllllll")
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(view.context, R.color.blue_btn)
                ) ?: return true
            }
        }
        return true
    }

}
