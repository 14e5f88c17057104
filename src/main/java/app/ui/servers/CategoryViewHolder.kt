/*
 * Binds one expandable category row (name, image loaded with Glide, server count) and gives touch
 * feedback by recoloring the card while it is pressed. The arrow icon follows the expansion state
 * in two ways: setExpanded sets a fixed rotation of 90 or 0 degrees, and onExpansionToggled plays
 * a 200 ms rotation from ±90 back to 0. The touch handler consumes every event. On release it
 * calls callOnClick, so any click listener on the row still runs even though the view's own click
 * handling is bypassed.
 */
package app.ui.servers

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder
import com.bumptech.glide.Glide
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data

class CategoryViewHolder(itemView: View) : ParentViewHolder(itemView) {

    /**
     * Rebuilt on every toggle and lateinit, so it holds a value only after onExpansionToggled has
     * run once.
     */
    private lateinit var animation: RotateAnimation

    private fun handleTouch(
        holder: CategoryViewHolder,
        context: Context,
        view: View,
        event: MotionEvent
    ): Boolean {
        // Returning true for every action stops the view's own click detection. ACTION_UP makes up
        // for this with callOnClick. ACTION_MOVE is not checked, so a drag that ends in ACTION_UP
        // still counts as a click.
        when (event.action) {
            ACTION_DOWN -> {
                Log.i("mtest", "downnnnnnnnnn")
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.clicked_btn)
                ) ?: return true
            }

            ACTION_UP -> {
                Log.i("mtest", "uppppppppppppppp")
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.blue_btn)
                )
                holder.itemView.callOnClick()
            }

            ACTION_CANCEL -> {
                (holder.itemView as CardView?)?.setCardBackgroundColor(
                    ContextCompat.getColor(context, R.color.blue_btn)
                ) ?: return true
            }
        }
        return true
    }

    override fun onExpansionToggled(expand: Boolean) {
        super.onExpansionToggled(expand)
        // The animation is drawn on top of the icon's rotation property and pivots on its center.
        // Expanding starts 90 degrees off, collapsing starts -90 degrees off, and both end at 0.
        animation = if (expand) {
            RotateAnimation(
                90f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        } else {
            RotateAnimation(
                -90f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            )
        }
        animation.duration = 200
        // Keeps the final 0-degree frame applied after the 200 ms run ends.
        animation.fillAfter = true
        val icon = itemView.findViewById<ImageView>(R.id.expandIcon)
        icon.startAnimation(animation)
    }

    override fun setExpanded(expand: Boolean) {
        super.setExpanded(expand)
        val icon = itemView.findViewById<ImageView>(R.id.expandIcon)
        // Sets the resting rotation directly with no animation, for example when a row is bound
        // already expanded.
        icon.rotation = if (expand) 90f else 0f
    }

    fun bindCategory(category: Data.ParsedCategory, context: Context) {
        itemView.findViewById<TextView>(R.id.categoryName).text = category.name
        Glide.with(context)
            .load(category.img)
            .skipMemoryCache(false)
            .into(itemView.findViewById<ImageView>(R.id.categoryImage))
        // configs is nullable. When it is null, toString on the null size makes the text "null".
        itemView.findViewById<TextView>(R.id.serverCount).text = category.configs?.size.toString()
        // Set again on every bind, so the handler captures the context passed for the current
        // item.
        itemView.setOnTouchListener { view, event ->
            handleTouch(
                this,
                context,
                view,
                event
            )
        }
    }
}
