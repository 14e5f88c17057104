/*
 * Drives the app like a user for a set time and logs what it shows. One loop alternates looper
 * time with draining Robolectric's records of started services and activities. Each started
 * service runs through a controller kept per class name, so a second start reaches the same
 * instance. Each started activity is built and becomes the current one. An intent whose target
 * class cannot be loaded is answered instead, as a result delivered to the current activity.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.SplashActivity

/**
 * The app's start (README): Robolectric hosts it from App and its launcher, SplashActivity, with
 * the stubs/ config server running. It starts the activities and services that the app starts and
 * prints each screen it reaches with its visible texts. Run only on demand (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Service controllers by class name, so repeated starts of one service call onStartCommand on
     * the instance made first.
     */
    private val services = HashMap<String, ServiceController<out Service>>()

    @Test
    fun start() {
        TestEnv.reset()
        // Notification permission is granted before the splash starts, so the app finds it already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(activity)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The run time in seconds comes from the system property "seconds", 40 by default. For
        // example, -Dseconds=10 ends the loop after 10000 ms.
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "40").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Nothing is awaited here. The always-false condition makes this call just run the
            // main looper for about 200 ms of real time.
            TestEnv.waitFor(200) { false }
            // At most one service and one activity are taken per round; the rest stay queued for
            // later rounds.
            app.nextStartedService?.let { runService(it) }
            val intent = app.nextStartedActivity ?: continue
            // cls is null both when the intent names no component and when the named class cannot
            // be loaded.
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (cls == null) {
                // the user accepts: the VPN consent screen answers OK, and is not asked again
                ShadowVpnService.setPrepareResult(null)
                // runCatching keeps the loop going if delivering the result throws.
                runCatching { shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null) }
                println("accepted: $intent")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
            show(activity)
        }
        // Prints the last screen once more when time is up, with whatever it shows by then.
        show(activity)
    }

    private fun runService(intent: Intent) {
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(name) {
            // A controller is created once per class. The startCommand below runs on every start,
            // with the latest intent.
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
        println("service: ${name.substringAfterLast('.')}")
    }

    private fun show(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}")
        println("  " + texts(activity.window.decorView).joinToString(" | "))
        // Only the latest dialog is printed, and only while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("  dialog: " + texts(it.window!!.decorView).joinToString(" | "))
        }
    }

    /**
     * Walks the view tree depth-first. A view that is not shown hides its whole subtree, a
     * TextView gives its text unless it is blank, and a ViewGroup gives its children's texts in
     * order.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
