/*
 * Drives BidActivity through its widgets under Robolectric against a StubServer on loopback,
 * checking title, wallet, rows, totals and toasts. The server's URL goes into the system property
 * before the lazily built RetrofitClient service first reads it, and one server serves the whole
 * class. Each test opens the screen with a token stored as the session user id and waits for the
 * bid window date. It then clicks and polls, because answers are posted to the main looper and the
 * helpers must idle it until the expected state appears.
 */
package com.cytabex.fastresult

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BidActivityTest {

    companion object {
        private lateinit var server: StubServer

        /**
         * Port 0 lets the system pick a free port. A restart passes the old port, so the URL the
         * client was built with stays valid.
         */
        private fun newServer(port: Int = 0) = StubServer(balance = 10000, minBid = 10, maxBid = 1000, port = port)

        @BeforeClass @JvmStatic
        fun startServer() {
            server = newServer()
            // This is set once for the class. Wallets are kept per token, so tests that read or
            // spend the balance use their own token.
            System.setProperty("fastresult.base_url", server.url)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    private fun open(type: String, token: String = "user"): ActivityController<BidActivity> {
        val app = RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the token sits under the key MySession reads before the
        // activity starts.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("user_id", token).commit()
        val intent = Intent(app, BidActivity::class.java)
            .putExtra("game_type", type).putExtra("game_id", "7").putExtra("game_name", "Kalyan")
        val controller = Robolectric.buildActivity(BidActivity::class.java, intent).setup()
        // A non-empty date shows that the bid window answer has been processed.
        await { controller.get().vm.getCurrentDate().isNotEmpty() }
        return controller
    }

    private fun await(done: () -> Boolean) {
        // Makes at most 500 rounds of about 10 ms each, some five seconds in all, before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("no answer from the server")
    }

    /** Runs [block] with the server stopped and, if [answering], an empty one (404 to every call) on its port. */
    private fun serverDown(answering: Boolean = false, block: () -> Unit) {
        val port = URI(server.url).port
        server.stop()
        // A server with no contexts answers 404 to every path. Without it, the port refuses
        // connections.
        val empty = if (answering) HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply { start() } else null
        try {
            block()
        } finally {
            empty?.stop(0)
            // A fresh StubServer on the same port, so every wallet starts again at the full
            // balance.
            server = newServer(port)
        }
    }

    private fun BidActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun BidActivity.rows() = findViewById<ListView>(R.id.bids)!!.adapter.count

    private fun BidActivity.add(digit: String, points: String, vararg checked: Int, session: Int = R.id.open) {
        findViewById<EditText>(R.id.digit)!!.setText(digit)
        findViewById<EditText>(R.id.points)!!.setText(points)
        // Clicking the radio button checks it, so Add finds a checked session.
        findViewById<View>(session)!!.performClick()
        // Boxes are only ever checked here, never cleared, which is why tests that need other
        // boxes open a new screen.
        checked.forEach { findViewById<CheckBox>(it)!!.isChecked = true }
        findViewById<View>(R.id.add)!!.performClick()
        await { vm.progress.value != View.VISIBLE }
    }

    private fun BidActivity.submit(): String {
        findViewById<View>(R.id.submit)!!.performClick()
        await { vm.progress.value != View.VISIBLE }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun titleAndOptionsFollowGameType() {
        listOf("spdptp" to "SP DP TP", "sp" to "SP MOTOR", "dp" to "DP MOTOR").forEach { (type, name) ->
            val activity = open(type).get()
            assertEquals("Kalyan - $name", activity.title)
            val shown = if (type == "spdptp") View.VISIBLE else View.GONE
            assertEquals(shown, activity.findViewById<View>(R.id.options)!!.visibility)
        }
    }

    @Test
    fun walletAndLimitsComeFromServer() {
        val activity = open("spdptp", token = "wallet").get()
        assertEquals("₹ 10000", activity.text(R.id.wallet))
        assertEquals(10, activity.vm.getMinBidAmount())
        assertEquals(1000, activity.vm.getMaxBidAmount())
        assertEquals(LocalDate.now().toString(), activity.vm.getCurrentDate())
    }

    @Test
    fun pannaFollowsCheckboxes() {
        // For digit 1 the stub finds 12 SP, 9 DP and 1 TP pannas whose digits sum to 1 mod 10.
        // That gives 12+9+1=22, 12+1=13 and 9 rows.
        val cases = listOf(intArrayOf(R.id.sp, R.id.dp, R.id.tp) to 22, intArrayOf(R.id.sp, R.id.tp) to 13, intArrayOf(R.id.dp) to 9)
        cases.forEach { (checked, rows) ->
            val activity = open("spdptp").get()
            activity.add("1", "20", *checked)
            assertEquals(rows, activity.rows())
        }
        val activity = open("spdptp").get()
        // With no box checked the panna is empty, and the server's failure message becomes the
        // toast.
        activity.add("1", "20")
        assertEquals("Unknown panna: ", ShadowToast.getTextOfLatestToast())
        // The port is closed here, so the call gets no answer and no rows are added.
        serverDown { activity.add("1", "20", R.id.sp) }
        assertEquals("Unable to Connect to Internet", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.rows())
    }

    @Test
    fun bidInputIsValidated() {
        val activity = open("spdptp").get()
        activity.add("", "20", R.id.sp)
        assertEquals("Please enter valid data", ShadowToast.getTextOfLatestToast())
        // 9 is below the minimum of 10, so the input is refused before any request is made.
        activity.add("1", "9", R.id.sp)
        assertEquals("Should be more than minimum 10", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.rows())
    }

    @Test
    fun addedBidsAreListedOnceWithTotals() {
        val activity = open("spdptp").get()
        activity.add("1", "20", R.id.sp)
        // The second add matches every row on digits and session, so the count stays 12; the total
        // is 12 × 20 = 240.
        activity.add("1", "20", R.id.sp)
        assertEquals(12, activity.rows())
        assertEquals("Total bids: 12", activity.text(R.id.total_bids))
        assertEquals("Total amount: 240", activity.text(R.id.total_amount))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.submit)!!.visibility)
        // The close session makes each combination new, giving 24 rows.
        activity.add("1", "20", R.id.sp, session = R.id.close)
        assertEquals(24, activity.rows())
    }

    @Test
    fun submitLowersWalletAndClearsBids() {
        val activity = open("spdptp", token = "submit").get()
        activity.add("1", "20", R.id.sp)
        // A 404 leaves the rows in place. The later success takes 12 × 20 = 240 from 10000, giving
        // 9760.
        serverDown(answering = true) { assertEquals("Bid not placed: HTTP 404", activity.submit()) }
        assertEquals(12, activity.rows())
        assertEquals("Bid placed", activity.submit())
        assertEquals("₹ 9760", activity.text(R.id.wallet))
        assertEquals(0, activity.rows())
        assertEquals("Total amount: 0", activity.text(R.id.total_amount))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.submit)!!.visibility)
    }

    @Test
    fun submitChecksBalanceAndExclusiveBounds() {
        val activity = open("sp").get()
        // Each add gives one row, so the totals at submit are 10, then 10 + 990 = 1000, then
        // 10001. Both bounds are exclusive, and at 10001 the balance error is expected rather than
        // the maximum error.
        activity.add("123", "10")
        assertEquals("Should be more than minimum 10", activity.submit())
        activity.add("123", "990", session = R.id.close)
        assertEquals("Should be less than max bid amount 1000", activity.submit())
        activity.add("124", "9001")
        assertEquals("Insufficient balance", activity.submit())
        assertEquals(3, activity.rows())
    }

    @Test
    fun bidsOutliveConfigurationChangeAndClearOnClose() {
        val controller = open("spdptp")
        val activity = controller.get()
        activity.add("1", "20", R.id.sp)
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        // The same instance survives the rotation, so its rows are still listed.
        assertSame(activity, controller.get())
        assertEquals(12, activity.rows())
        // Kept before destroy, which clears the view model store; afterwards the adapter holds no
        // rows.
        val adapter = activity.vm.pointsAdapter
        controller.pause().stop().destroy()
        assertEquals(0, adapter.count)
    }
}
