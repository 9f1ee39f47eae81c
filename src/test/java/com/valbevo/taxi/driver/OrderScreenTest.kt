/*
 * Checks what the order screen NewOrderDeskAty shows, says and does for each kind of pushed order.
 * Each test gets an order intent from h.order, which pushes an order and feeds back a route of
 * 12340 m and 150 s, and then creates the screen from that intent. The screen's texts, the last
 * spoken line, the playing sound and the calls sent to Dart are read back after the main looper
 * runs or its clock moves. Countdown tests move the clock in steps to pin the exact moment the
 * screen closes.
 */
package com.valbevo.taxi.driver

import android.content.Intent
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderScreenTest {
    private val h = AppHarness()

    /**
     * Only create() is driven, so everything the tests see happens from onCreate; the screen is
     * never resumed.
     */
    private fun open(intent: Intent): NewOrderDeskAty = Robolectric.buildActivity(NewOrderDeskAty::class.java, intent).create().get()

    private fun NewOrderDeskAty.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun anImmediateOrderShowsGrabsAndGoesToTravelWhenItsReportIsSpoken() {
        val screen = open(h.order("七星区桂林站，到两江机场，现在出发"))
        assertEquals("七星区桂林站", screen.text(R.id.tvStartImme))
        assertEquals("两江机场", screen.text(R.id.tvEndImme))
        // The route's 12340 m is shown as 12.3 km, with one decimal.
        assertEquals("您距离乘客12.3公里", screen.text(R.id.tvDistanceImme))
        // The immediate card shows createdOn, which is today at 10:00, and not departTime, which
        // h.order sets to tomorrow.
        assertEquals(SimpleDateFormat("MM-dd", Locale.CHINA).format(Calendar.getInstance().time) + " 10:00", screen.text(R.id.tvTimeImme))
        // For a waiting order the grab label starts counting from 10 seconds.
        assertEquals("接单\n10S 后关闭页面", screen.text(R.id.tvGapImme))
        assertEquals("实时，收到七星区桂林站的订单，您距离乘客12.3公里。", h.speech().last())

        // Clicking the countdown label is the grab action.
        screen.findViewById<View>(R.id.tvGapImme).performClick()
        // Here expectArriveTime is sent as 0.
        assertEquals(listOf(mapOf("orderId" to "1001", "expectArriveTime" to 0)), h.toDart("grabOrder"))
        // gotoTravel is sent only after the looper runs, once the grab's spoken report has
        // finished.
        h.idle()
        assertEquals(listOf(mapOf("orderId" to "1001")), h.toDart("gotoTravel"))
        // A successful grab plays the raw tone_notification sound, speaks the waiting sentence,
        // starts MainActivity again and finishes the screen.
        assertEquals(h.raw(R.raw.tone_notification), h.playing())
        assertEquals("抢单成功，乘客在七星区桂林站等您，请尽快联系乘客。", h.speech().last())
        assertEquals(MainActivity::class.java.name, h.nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aBookedOrderShowsItsDayAndClosesByButtonOrWhenSpoken() {
        // A departTime two days ahead makes the booked card read "后天".
        val booked = h.order("预约订单，后天 10:00 从七星区桂林站出发，到两江机场", "isImme" to false, "isAppoint" to true, "departTime" to h.time(2))
        val closed = open(booked)
        assertEquals("后天 10:00", closed.text(R.id.tvTimeYuyue))
        assertEquals("七星区桂林站", closed.text(R.id.tvStartYuyue))
        // The close button finishes the screen at once.
        closed.findViewById<View>(R.id.ivCloseYuyue).performClick()
        assertTrue(closed.isFinishing)

        // A second screen for the same order stays open until the looper runs; that lets the
        // spoken report end, which closes the screen.
        val spoken = open(booked)
        assertFalse(spoken.isFinishing)
        h.idle()
        assertTrue(spoken.isFinishing)
    }

    @Test
    fun aPhoneOrderSpeaksItsReportOnPlayAndClosesWhenSpoken() {
        // A phone-call order shows its createdOn, here tomorrow, and speaks the pushed message
        // unchanged.
        val screen = open(h.order("电召，桂林站", "isImme" to false, "isPhoneCall" to true, "createdOn" to h.time(1)))
        assertEquals("明天 10:00", screen.text(R.id.tvTimePhone))
        assertEquals("电召，桂林站", h.speech().last())
        // btnPlay speaks the same report again, so the last two spoken lines match.
        screen.findViewById<View>(R.id.btnPlay).performClick()
        assertEquals(listOf("电召，桂林站", "电召，桂林站"), h.speech().takeLast(2))
        // Running the looper finishes the speech, and that closes the screen.
        h.idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aTakenOrCancelledOrderFailsAloudAndClosesAfterItsCountdown() {
        // isWaiting set to false marks the order as already taken, which brings the failure tone,
        // a spoken notice and a 3-second countdown label.
        val taken = open(h.order("实时单", "isWaiting" to false))
        assertEquals(h.raw(R.raw.tone_failure), h.playing())
        assertEquals("该订单已被抢", h.speech().last())
        val label = findLabel(taken)
        assertEquals("订单已被抢\n3S 后关闭页面", label.toString())
        // The span of size 24 has to cover exactly the first five characters, from 0 to 5.
        val big = label.getSpans(0, label.length, AbsoluteSizeSpan::class.java).first { it.size == 24 }
        assertEquals(0 to 5, label.getSpanStart(big) to label.getSpanEnd(big))
        // At 2900 ms the screen is still open; 100 ms more, reaching 3000 ms, closes it, which
        // pins the delay to exactly three seconds.
        h.advance(2900)
        assertFalse(taken.isFinishing)
        h.advance(100)
        assertTrue(taken.isFinishing)

        // Adding isCancel to isWaiting false changes only the spoken notice, which becomes the
        // cancelled one.
        open(h.order("实时单", "isWaiting" to false, "isCancel" to true))
        assertEquals("乘客已经取消该订单", h.speech().last())
    }

    /**
     * The label is styled text, so it is read as Spanned to inspect its spans.
     */
    private fun findLabel(screen: NewOrderDeskAty) = screen.findViewById<TextView>(R.id.tvGapImme).text as Spanned

    @Test
    fun aWaitingOrderClosesWhenItsCountdownEndsAndNoParamsClosesAtOnce() {
        // A null push message still produces an order screen.
        val screen = open(h.order(null))
        // The waiting countdown lasts 10 s: the screen is open at 9900 ms and closed at 10000 ms.
        h.advance(9900)
        assertFalse(screen.isFinishing)
        h.advance(100)
        assertTrue(screen.isFinishing)

        // Without a PARAMS extra, the screen finishes inside onCreate.
        assertTrue(Robolectric.buildActivity(NewOrderDeskAty::class.java).create().get().isFinishing)
    }

    @Test
    fun eachReportFormIsSpokenAsItsOwnSentence() {
        // Each case pushes a fresh order, opens it and returns the last spoken line.
        fun spoken(message: String, vararg fields: Pair<String, Any>): String {
            open(h.order(message, *fields))
            return h.speech().last()
        }
        // Booked orders turn isImme off and set isAppoint.
        val booked = arrayOf("isImme" to false, "isAppoint" to true)
        // Each expected sentence pairs by position with a call below. The message's wording and
        // whether destAddress is empty choose the sentence form, and every form ends with the same
        // distance sentence from the 12340 m route.
        assertEquals(listOf(
                "实时，收到桂林站的订单，您距离乘客12.3公里。",
                "实时，收到桂林站到机场，您距离乘客12.3公里。",
                "实时，收到桂林站出发的订单，您距离乘客12.3公里。",
                "实时，桂林站，您距离乘客12.3公里。",
                "预约,明天09:30从桂林站到机场的订单，您距离乘客12.3公里。",
                "预约,后天09:30从桂林站到机场的订单，您距离乘客12.3公里。"), listOf(
                spoken("桂林站，到机场，现在出发"),
                spoken("桂林站到机场"),
                spoken("桂林站到机场", "destAddress" to ""),
                spoken("桂林站", "destAddress" to ""),
                spoken("预约订单，明天 09:30 从桂林站出发，到机场", *booked),
                spoken("预约订单，2026-12-20 09:30从桂林站出发，到机场", *booked)))
    }
}
