// Stand-in for Spotlight (com.takusemba.spotlight), a guided tour library that is not served:
// a coloured layer over the activity that shows each target's overlay view in turn.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

interface OnSpotlightListener {
    fun onStarted()
    fun onEnded()
}

interface OnTargetListener {
    fun onStarted()
    fun onEnded()
}

class Target private constructor(
    val anchor: View?,
    val shape: Shape,
    val overlay: View?,
    val listener: OnTargetListener?
) {
    class Builder {
        private var anchor: View? = null
        private var shape: Shape = Circle(100f)
        private var overlay: View? = null
        private var listener: OnTargetListener? = null

        fun setAnchor(view: View): Builder = apply { anchor = view }
        fun setShape(shape: Shape): Builder = apply { this.shape = shape }
        fun setOverlay(overlay: View): Builder = apply { this.overlay = overlay }
        fun setOnTargetListener(listener: OnTargetListener): Builder = apply { this.listener = listener }
        fun build(): Target = Target(anchor, shape, overlay, listener)
    }
}

class Spotlight private constructor(
    private val activity: Activity,
    private val targets: List<Target>,
    private val backgroundColorRes: Int,
    val duration: Long,
    val interpolator: TimeInterpolator?,
    private val listener: OnSpotlightListener?
) {
    private var layout: FrameLayout? = null
    private var current = -1

    /**
     * Unlike Spotlight, which cuts a shaped hole around each target's anchor and animates it with
     * the set duration and interpolator, this stub only adds a flat coloured layer. Anchor, shape,
     * duration and interpolator are kept but never used.
     */
    fun start() {
        val layout = FrameLayout(activity)
        layout.setBackgroundColor(activity.getColor(backgroundColorRes))
        (activity.window.decorView as ViewGroup).addView(
            layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        this.layout = layout
        listener?.onStarted()
        show(0)
    }

    fun next() {
        if (layout == null) return
        targets.getOrNull(current)?.listener?.onEnded()
        if (current + 1 < targets.size) show(current + 1) else end()
    }

    fun finish() {
        if (layout == null) return
        targets.getOrNull(current)?.listener?.onEnded()
        end()
    }

    /**
     * Each step swaps in the target's overlay at once, with no animation between targets.
     */
    private fun show(index: Int) {
        val layout = layout ?: return
        current = index
        val target = targets[index]
        layout.removeAllViews()
        target.overlay?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            layout.addView(overlay)
        }
        target.listener?.onStarted()
    }

    private fun end() {
        val layout = layout ?: return
        (activity.window.decorView as ViewGroup).removeView(layout)
        this.layout = null
        current = -1
        listener?.onEnded()
    }

    class Builder(private val activity: Activity) {
        private var targets: List<Target> = emptyList()
        private var backgroundColorRes = 0
        private var duration = 1000L
        private var interpolator: TimeInterpolator? = null
        private var listener: OnSpotlightListener? = null

        fun setTargets(targets: List<Target>): Builder = apply { this.targets = targets }
        fun setBackgroundColorRes(colorRes: Int): Builder = apply { backgroundColorRes = colorRes }
        fun setDuration(duration: Long): Builder = apply { this.duration = duration }
        fun setAnimation(interpolator: TimeInterpolator): Builder = apply { this.interpolator = interpolator }
        fun setOnSpotlightListener(listener: OnSpotlightListener): Builder = apply { this.listener = listener }
        fun build(): Spotlight = Spotlight(activity, targets, backgroundColorRes, duration, interpolator, listener)
    }
}
