/*
 * Tests the path from the home screen to the servers list and back, under Robolectric. First the
 * splash's fetch-and-pick is run through ServerManager. Then ServersActivity is opened with the
 * intent HomeActivity started for a result, and the test checks the category counts. It expands
 * Germany so its servers are pinged, checks each ping's text and colour band, then picks a server
 * and feeds the result back to home. The fetch and the pings are awaited with TestEnv.waitFor.
 */
package xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import app.servers.ServerManager
import app.ui.servers.ServerViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.R
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.TestEnv
import xia.freevpn.vpnproxy.vpnfree.fastvpn.proxy.xiavpn.mainApp.api.Data.StrConfig

@RunWith(RobolectricTestRunner::class)
class ServersActivityTest {

    @Before
    fun setUp() = TestEnv.reset()

    @Test
    fun expandedCategoryIsPingedAndAPickedServerReturnsToHome() {
        fetchConfigsAndPickServer()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.serversBtn).dispatchTouchEvent(up())
        // The intent is kept so that the same request can be answered on home later, once a server
        // is picked.
        val request = shadowOf(home).nextStartedActivityForResult.intent
        val servers = Robolectric.buildActivity(ServersActivity::class.java, request).setup().get()
        val list = servers.findViewById<RecyclerView>(R.id.serversList)
        // A RecyclerView attaches its row views only on layout, so each call measures and lays it
        // out at a fixed 1080×4000 px, tall enough for every row this test expects, before reading
        // its children.
        fun rows(): List<View> {
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        assertEquals(mapOf("Auto" to "4", "Germany" to "4", "Netherlands" to "3"),
            rows().associate { it.text(R.id.categoryName) to it.text(R.id.serverCount) })

        rows().first { it.text(R.id.categoryName) == "Germany" }.dispatchTouchEvent(up())
        // Category rows have no pingText, so text() gives null for them; only server rows with a
        // non-empty ping text pass the filter.
        fun serverRows() = rows().filter { it.text(R.id.pingText)?.isNotEmpty() == true }
        assertTrue(TestEnv.waitFor { serverRows().size == 4 })
        for (row in serverRows()) {
            val ping = row.findViewById<TextView>(R.id.pingText)
            // Germany 4 is the ss entry on closed port 9.
            val ms = if (row.text(R.id.ipText) == "Germany 4") -1
                else Regex("(\\d+) ms").matchEntire(ping.text)!!.groupValues[1].toInt()
            // Worked cases: 250 ms gives ping_good, 450 gives ping_avg, 601 gives ping_bad, and
            // the closed-port entry (-1) must read "Unavailable" in ping_bad.
            val band = when (ms) {
                -1 -> R.color.ping_bad.also { assertEquals("Unavailable", ping.text) }
                in 0..300 -> R.color.ping_good
                in 301..600 -> R.color.ping_avg
                else -> R.color.ping_bad
            }
            // The ping value is the assertion message, so a failure shows which latency got the
            // wrong colour.
            assertEquals("$ms", servers.getColor(band), ping.currentTextColor)
        }

        serverRows().first { it.text(R.id.ipText) == "Germany 1" }.dispatchTouchEvent(up())
        // Picking a server must set RESULT_OK and finish the servers screen.
        assertEquals(Activity.RESULT_OK, shadowOf(servers).resultCode)
        assertTrue(servers.isFinishing)
        // The shadow does not hand the result to home by itself, so it is delivered with the saved
        // request.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        // The home label joins the category and the server name with "・".
        assertEquals("Germany・Germany 1", home.findViewById<TextView>(R.id.countryName).text.toString())

        // A row that showed a ping, bound to a server not pinged yet, shows the progress again.
        val row = serverRows().first()
        ServerViewHolder(row).bind(StrConfig(null, "", null, null, "", "Netherlands", "Netherlands 1"), null)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.pingProgress).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.pingText).visibility)
    }

    companion object {
        /**
         * The splash's part, as the app does it: the configs fetched from the stubs/ server, then
         * a server picked.
         */
        fun fetchConfigsAndPickServer(): ServerManager {
            // A bare Activity is enough to host ServerManager here. Success of fetchConfigs posts
            // startConnect to the UI thread, as the splash does. picked turns true only on
            // startConnect's success, and onFailure does nothing, so any failure makes waitFor
            // return false.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            val serverManager = ServerManager.getInstance(host)
            var picked = false
            fun callback(onSuccess: () -> Unit) = object : SplashActivity.ConnectionCallback {
                override fun onSuccess() = onSuccess()
                override fun onFailure() {}
            }
            serverManager.fetchConfigs(callback {
                host.runOnUiThread { serverManager.startConnect(callback { picked = true }) }
            })
            assertTrue(TestEnv.waitFor { picked })
            return serverManager
        }

        /**
         * A single ACTION_UP at (0,0), with down and event times of 0, is the event the tests
         * dispatch to press a view.
         */
        fun up(): MotionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)

        /**
         * Gives null when the view has no descendant with that id, which the row filters rely on.
         */
        fun View.text(id: Int): String? = findViewById<TextView?>(id)?.text?.toString()
    }
}
