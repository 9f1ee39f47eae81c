/*
 * Checks the path from a JPush custom message to the order screen. An order push makes the app ask
 * Dart for a route. Dart's "searchRouteResult" answer then notifies, vibrates, plays the default
 * notification sound and starts NewOrderDeskAty with the order as "PARAMS". The tests also cover
 * distance formatting, how "grabSuccess" treats immediate and booked orders, and
 * JPushMsgUtils.getMsgBean on raw bundles.
 */
package com.valbevo.taxi.driver

import android.app.NotificationManager
import android.os.Bundle
import android.os.Vibrator
import cn.jpush.android.api.JPushInterface
import com.valbevo.taxi.driver.jpush.JPushMsgBean
import com.valbevo.taxi.driver.jpush.JPushMsgUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PushOrderTest {
    private val h = AppHarness()
    /**
     * A getter, so each read sees the notifications shown at that moment, not a snapshot.
     */
    private val notifications get() = shadowOf(h.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun anOrderPushAsksDartForItsRouteAndAnyOtherGoesToDartAsIs() {
        // A non-empty orderId sends the order to searchRoute, carrying only the four coordinates.
        h.push("""{"orderId":"7","originLat":25.1,"originLng":110.2,"destLat":25.3,"destLng":110.4}""", "订单")
        assertEquals(listOf(mapOf("originLat" to 25.1, "originLng" to 110.2, "destLat" to 25.3, "destLng" to 110.4)), h.toDart("searchRoute"))
        // Without an orderId, the extra and the message reach Dart unchanged as "jpushmsg".
        h.push("""{"notice":1}""", "公告")
        assertEquals(listOf(mapOf("extra" to """{"notice":1}""", "message" to "公告")), h.toDart("jpushmsg"))
    }

    @Test
    fun theRouteResultNotifiesAndOpensTheOrderScreen() {
        val intent = h.order("七星区桂林站，到两江机场")
        val order = intent.getSerializableExtra("PARAMS") as JPushMsgBean
        assertEquals("com.valbevo.taxi.driver.NewOrderDeskAty", intent.component!!.className)
        // 12340 m and 150 s give "12.3公里" and 2 minutes, since 150 / 60 is truncated.
        assertEquals("距离12.3公里,约2分钟", order.distanceInfo)
        // PARAMS4 is the same distance sentence that ends the spoken reports in OrderScreenTest,
        // and PARAMS5 is the bare distance.
        assertEquals("，您距离乘客12.3公里。", intent.getStringExtra("PARAMS4"))
        assertEquals("12.3公里", intent.getStringExtra("PARAMS5"))
        // The notification text is the pushed message.
        assertEquals("七星区桂林站，到两江机场", notifications.single().extras.getCharSequence("android.text").toString())
        assertTrue(shadowOf(h.app.getSystemService(Vibrator::class.java)).isVibrating)
        // The sound played is the system default notification sound, not a raw resource.
        assertEquals(DataSource.toDataSource("content://settings/system/notification_sound"), h.playing())

        // canacelNotification clears every notification.
        h.call("canacelNotification")
        assertEquals(0, notifications.size)
    }

    @Test
    fun distanceIsInMetresUpTo1000AndMinutesAreTruncated() {
        h.push("""{"orderId":"7"}""", "订单")
        // 1000 m stays in metres, and 59 s truncates to 0 minutes.
        h.call("searchRouteResult", mapOf("distance" to "1000", "duration" to "59"))
        val intent = h.nextStarted()!!
        assertEquals("距离1000米,约0分钟", (intent.getSerializableExtra("PARAMS") as JPushMsgBean).distanceInfo)
        assertEquals("1000米", intent.getStringExtra("PARAMS5"))
    }

    @Test
    fun grabSuccessReopensAnImmediateOrderAndClosesABookedOne() {
        h.order("实时单")
        // An id that does not match the last order starts nothing.
        h.call("grabSuccess", mapOf("orderId" to "other"))
        assertNull(h.nextStarted())
        // The matching id opens the immediate order's screen again with the same bean.
        h.call("grabSuccess", mapOf("orderId" to "1001"))
        assertEquals("1001", (h.nextStarted()!!.getSerializableExtra("PARAMS") as JPushMsgBean).orderId)

        val booked = h.order("预约订单，明天09:30从桂林站出发，到机场", "isImme" to false, "isAppoint" to true)
        val screen = Robolectric.buildActivity(NewOrderDeskAty::class.java, booked).create().get()
        // For a booked order, the screen already open is finished instead, and send is enough
        // without running the looper.
        h.send("grabSuccess", mapOf("orderId" to "1001"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun getMsgBeanMarksImmediateReportsAndGivesNullForAMalformedExtra() {
        // Builds the bundle directly and so skips the receiver.
        fun bean(extra: String, message: String?) = JPushMsgUtils.getMsgBean(Bundle().apply {
            putString(JPushInterface.EXTRA_EXTRA, extra)
            putString(JPushInterface.EXTRA_MESSAGE, message)
        })
        // An immediate order's report is the message with "实时，" put in front.
        assertEquals("实时，桂林站", bean("""{"isImme":true}""", "桂林站")!!.report)
        // A booked order keeps the message as its report, unchanged.
        assertEquals("预约订单，桂林站", bean("""{"isAppoint":true}""", "预约订单，桂林站")!!.report)
        // With no message, a report already present in the extra is kept.
        assertEquals("保留", bean("""{"report":"保留"}""", null)!!.report)
        // Malformed JSON gives null, which JPushReceiver then forwards as a plain message.
        assertNull(bean("{not json", "桂林站"))
    }
}
