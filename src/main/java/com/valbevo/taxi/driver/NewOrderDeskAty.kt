/*
 * Shows a full-screen desk prompt for one pushed order, read from the launching intent, and closes
 * it on its own after a countdown. onCreate first inflates the layout for the order kind
 * (immediate, appointment or phone call), then setDisplay either starts the 10-second countdown
 * and speaks the order, or, for an order no longer waiting, starts the 3-second failure countdown
 * and speaks why. Both countdowns share elapseSecond and the single timeRun tick on timeHandler.
 * Speech callbacks, the close icons and the countdown end all leave through closeAty, which
 * removes the pending tick before finishing.
 */
package com.valbevo.taxi.driver

import common.ext.view.onClick
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.amap.api.services.route.DriveRouteResult
import com.valbevo.taxi.driver.jpush.DateUtil
import com.valbevo.taxi.driver.jpush.DriOrderUtils
import com.valbevo.taxi.driver.jpush.JPushMsgBean
import com.valbevo.taxi.driver.jpush.SoundUtil
import com.valbevo.taxi.driver.jpush.TypeUtil
import com.valbevo.taxi.driver.speech.SpeechUtil

class NewOrderDeskAty : AppCompatActivity() {
    private var orderInfo: JPushMsgBean? = null
    private var driveRouteResult: DriveRouteResult? = null
    private var report: String? = null

    private var isGrabbing = false
    /**
     * Set in onCreate once the order extra is read; onImme uses it to choose between opening the
     * order and just closing.
     */
    private var isOrderPending = false //收到推送时置为true

    /**
     * True while the prompt is shown; cleared when a grab button is tapped.
     */
    private var isDisplayed = false
    /**
     * Tick counter shared by both countdowns; timeRun adds one per tick and isCountdownEnd decides
     * when to stop.
     */
    private var elapseSecond: Int = 0

    private var distanceReport: String? = null

    private var yuyueViewStub: ViewStub? = null
    private var immeViewStub: ViewStub? = null
    private var yuyinViewStub: ViewStub? = null

    /**
     * Tick period in milliseconds.
     */
    private val interval: Int = 1000

    private val totalSecond: Int = 10
    private val failSecond: Int = 3 //抢单失败后延迟关闭时间
    /**
     * 10 + 1 + 3 = 14, the tick count at which the failure countdown ends.
     */
    private val failTotalSecond: Int = totalSecond.plus(1).plus(failSecond)


    private fun startFailTimer() {
        // Starting at 11 keeps the counter past totalSecond, so only the failTotalSecond test can
        // end it: ticks 12, 13, 14 stop at 14, about 3 seconds.
        elapseSecond = totalSecond.plus(1)
        formatFailText("订单已被抢\n".plus(failSecond).plus("S 后关闭页面"))
        timeHandler.postDelayed(timeRun, interval.toLong())
    }

    private fun startTimer() {
        // From 0, the tenth tick makes elapseSecond equal totalSecond and the page closes about 10
        // seconds later.
        elapseSecond = 0
        formatText("接单\n".plus(totalSecond).plus("S 后关闭页面"))
        timeHandler.postDelayed(timeRun, interval.toLong())
    }

    private val timeHandler = Handler()
    private fun closeAty() {
        // The pending tick is removed before finishing, so it cannot fire on a finished page.
        removeTimer()
        finish()
    }

    private fun closeVoiceAndAty(){
        SpeechUtil.getInstance().stop()
        removeTimer()
        finish()
    }

    /**
     * Relies on orderInfo, which onCreate sets before any speech callback can call this.
     */
    private fun gotoOrderDetail() {
        startActivity(Intent(this, MainActivity::class.java))
        // Opens MainActivity, passes it the order id, then plays a tone and speaks the pickup
        // address before closing this page.
        MainActivity.gotoTravel(orderInfo!!.orderId)
        SoundUtil.getInstance().play(R.raw.tone_notification)
        val successReport = getString(R.string.sh_grab_success_imme, orderInfo?.originAddress).plus("，请尽快联系乘客。")
        SpeechUtil.getInstance().speak(successReport, null)
        closeAty()
    }

    private val closeRun = object : Runnable {
        override fun run() {
            closeAty()
        }
    }

    private val timeRun: Runnable = object : Runnable {
        override fun run() {
            elapseSecond = elapseSecond.plus(1)

            // Ticks every interval until the countdown ends, then closes the page.
            if (isCountdownEnd()) {
                // The close runs as a separate post, and this tick is not re-posted, so the
                // countdown stops here.
                timeHandler.post(closeRun)
            } else {
                timeHandler.postDelayed(this, interval.toLong())
            }
        }
    }

    /**
     * Passed to speakWithOrder so SpeechUtil can report which kind of order was spoken; onAppoint
     * and onCall only close the page.
     */
    private val speechListener = object : SpeechUtil.OrderCallback {
        override fun onAppoint() {
            closeAty()
        }

        override fun onImme() {
            if (isOrderPending) gotoOrderDetail()
            else closeAty()
        }

        override fun onCall() {
            closeAty()
        }
    }

    private fun isTimeUp(): Boolean = elapseSecond > totalSecond

    private fun isCountdownEnd(): Boolean = elapseSecond == totalSecond || elapseSecond >= failTotalSecond

    private fun playAudio() {
    }

    private fun removeTimer() {
        timeHandler.removeCallbacks(timeRun)
    }

    /**
     * Needs the intent extra "PARAMS" to hold a JPushMsgBean, and closes at once without it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aty_desk_new_order)
        // Publishes this instance through the companion so other code can reach the live prompt.
        activity = this

        // Keeps the screen on while the order prompt is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        yuyueViewStub = findViewById<ViewStub>(R.id.viewStubYuyue)
        immeViewStub = findViewById<ViewStub>(R.id.viewStubImme)
        yuyinViewStub = findViewById<ViewStub>(R.id.viewStubYuyin)

        intent.getSerializableExtra("PARAMS")?.let {
            val info = it as JPushMsgBean
            isOrderPending = true
            isGrabbing = false
            orderInfo = info

            // PARAMS4 is appended to the spoken report, while PARAMS5 is shown as text in the
            // distance label.
            distanceReport = intent.getStringExtra("PARAMS4")
            val distanceText = intent.getStringExtra("PARAMS5")
            report = info.report

            isDisplayed = true
            // The popup must be built before setDisplay, because the countdown text goes to a grab
            // button that exists only after its ViewStub has been inflated.
            displayOrderPopup(orderInfo, distanceText)
            setDisplay(orderInfo, report, driveRouteResult)
        } ?: run {
            closeAty()
        }
    }

    override fun onResume() {
        // The shared flag is raised before super.onResume and lowered in onStop, so it marks when
        // this desk page is in front.
        DriOrderUtils.deskForeground.set(true)
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        DriOrderUtils.deskForeground.set(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only if it still points here, so destroying an older
        // instance cannot wipe out a newer one.
        if (activity == this) activity = null
    }

    private fun formatFailText(text: String) {
        val spannableString = SpannableString(text)
        // The span ranges cover the first line of the fixed text and skip the newline. "订单已被抢" is
        // 5 characters, so 0..5 is the first line and the second size starts at 6.
        spannableString.setSpan(AbsoluteSizeSpan(24, true), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(AbsoluteSizeSpan(18, true), 6, spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        grabButton()?.text = spannableString
    }

    private fun formatText(text: String) {
        val spannableString = SpannableString(text)
        // "接单" takes indices 0..2, the newline sits at 2, and the smaller size runs from 3 to the
        // end.
        spannableString.setSpan(AbsoluteSizeSpan(24, true), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(AbsoluteSizeSpan(18, true), 3, spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        grabButton()?.text = spannableString
    }

    /** The grab button of the order layout that is shown. */
    private fun grabButton(): TextView? =
            findViewById(R.id.tvGapImme) ?: findViewById(R.id.tvGapYuyue) ?: findViewById(R.id.tvGapPhone)

    private fun formatText1(text: String) {
        val spannableString = SpannableString(text)
        spannableString.setSpan(AbsoluteSizeSpan(44, true), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Each branch hides the other two stubs and shows one; making a ViewStub visible inflates it,
     * so its views can be found only after that.
     */
    private fun displayOrderPopup(info: JPushMsgBean?, distanceText: String?) {
        if (info == null) return
        if (info.isImme) {
            //收到实时订单信息
            yuyueViewStub?.visibility = View.GONE
            yuyinViewStub?.visibility = View.GONE

            immeViewStub?.visibility = View.VISIBLE

            val tvStartImme = findViewById<TextView>(R.id.tvStartImme)

            tvStartImme.text = info.originAddress
            val tvEndImme = findViewById<TextView>(R.id.tvEndImme)
            tvEndImme.text = info.destAddress


            // Immediate and phone-call orders show createdOn, while appointments show departTime;
            // a day difference of 1 or 2 reads as 明天 or 后天, and any other as month and day.
            val time = TypeUtil.getTime(info.createdOn)
            val hourMinuteStr = DateUtil.getHourMinute(time)
            val differDays = DateUtil.getDifferDays(DateUtil.getTimeDiff(time))
            var dayStr: String
            when (differDays) {
                1 -> dayStr = "明天";
                2 -> dayStr = "后天";
                else -> dayStr = DateUtil.getStringFromMMDD(time);
            }
            val tvDistanceImme = findViewById<TextView>(R.id.tvDistanceImme)
            // A null distance text leaves just the "您距离乘客" prefix.
            tvDistanceImme.text = "您距离乘客".plus(distanceText ?: "")

            val tvTimeImme = findViewById<TextView>(R.id.tvTimeImme)
            tvTimeImme.text = dayStr.plus(" ").plus(hourMinuteStr)

            val tvGapImme = findViewById<TextView>(R.id.tvGapImme)
            tvGapImme.onClick {
                isDisplayed = false
                // Immediate and appointment grab buttons call MainActivity.invokeGrab, while the
                // phone-call button only clears isDisplayed.
                MainActivity.invokeGrab()
            }

        } else if (info.isAppoint) {
            //收到预约订单信息
            immeViewStub?.visibility = View.GONE
            yuyinViewStub?.visibility = View.GONE

            yuyueViewStub?.visibility = View.VISIBLE

            val tvStartYuyue = findViewById<TextView>(R.id.tvStartYuyue)
            tvStartYuyue.text = info.originAddress
            val tvEndYuyue = findViewById<TextView>(R.id.tvEndYuyue)
            tvEndYuyue.text = info.destAddress

            val time = TypeUtil.getTime(info.departTime)
            val hourMinuteStr = DateUtil.getHourMinute(time)
            val differDays = DateUtil.getDifferDays(DateUtil.getTimeDiff(time))
            var dayStr: String
            when (differDays) {
                1 -> dayStr = "明天";
                2 -> dayStr = "后天";
                else -> dayStr = DateUtil.getStringFromMMDD(time);
            }
            val tvDistanceYuyue = findViewById<TextView>(R.id.tvDistanceYuyue)
            tvDistanceYuyue.text = "您距离乘客".plus(distanceText ?: "")

            val tvTimeYuyue = findViewById<TextView>(R.id.tvTimeYuyue)
            tvTimeYuyue.text = dayStr.plus(" ").plus(hourMinuteStr)

            val tvGapYuyue = findViewById<TextView>(R.id.tvGapYuyue)
            tvGapYuyue.onClick {
                isDisplayed = false
                MainActivity.invokeGrab()
            }

            val ivCloseYuyue = findViewById<ImageView>(R.id.ivCloseYuyue)
            ivCloseYuyue.onClick {
                closeVoiceAndAty()
            }

        } else if (info.isPhoneCall) {
            //收到电召信息
            immeViewStub?.visibility = View.GONE
            yuyueViewStub?.visibility = View.GONE

            yuyinViewStub?.visibility = View.VISIBLE

            val time = TypeUtil.getTime(info.createdOn)
            val hourMinuteStr = DateUtil.getHourMinute(time)
            val differDays = DateUtil.getDifferDays(DateUtil.getTimeDiff(time))
            var dayStr: String
            when (differDays) {
                1 -> dayStr = "明天";
                2 -> dayStr = "后天";
                else -> dayStr = DateUtil.getStringFromMMDD(time);
            }

            val tvTimePhone = findViewById<TextView>(R.id.tvTimePhone)
            tvTimePhone.text = dayStr.plus(" ").plus(hourMinuteStr)

            val tvGapPhone = findViewById<TextView>(R.id.tvGapPhone)
            tvGapPhone.onClick {
                isDisplayed = false
            }

            val ivClosePhone = findViewById<ImageView>(R.id.ivClosePhone)
            ivClosePhone.onClick {
                closeVoiceAndAty()
            }

            val ivPlay = findViewById<ImageView>(R.id.btnPlay)
            ivPlay.onClick {
                // The play button reads the phone-call report aloud again.
                showPhoneCallOrder(orderInfo)
            }

        }
    }

    private fun showPhoneCallOrder(orderInfo: JPushMsgBean?) {
        if (orderInfo == null) return
        SpeechUtil.getInstance().speakWithOrder(orderInfo.report, SpeechUtil.OrderType.Call, speechListener)
    }

    /**
     * An order that is no longer waiting gets the cancel or already-taken message and the failure
     * countdown; a waiting one starts the normal countdown and is spoken.
     */
    private fun setDisplay(orderInfo: JPushMsgBean?, report: String?, driveRouteResult: DriveRouteResult?) {
        if (orderInfo == null) return
        isGrabbing = false
        resetDisplay(orderInfo)
        if (!orderInfo.isWaiting) {
            val isCancel = orderInfo.isCancel
            val text = if (isCancel) "乘客已经取消该订单" else "该订单已被抢"
            setFail(text, isCancel)
            SoundUtil.getInstance().play(R.raw.tone_failure)
            SpeechUtil.getInstance().speak(text, null)
            return
        }
        startTimer()
        // A phone-call order speaks its own report and skips the report parsing below.
        if (orderInfo.isPhoneCall) {
            showPhoneCallOrder(orderInfo)
            return
        }
        if (report == null) return
        var reportText: String? = report
        if (!TextUtils.isEmpty(reportText)) {
            // Splits on the full-width comma and drops trailing empty parts.
            val splits = reportText!!.split("，".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Reports starting with "实时" must have at least two parts. With three or more,
            // "实时，甲，乙" is spoken as "实时，收到甲的订单" plus the distance report.
            if (splits[0] == "实时") {
                var speechText = ""
                if (splits.size > 2) {
                    speechText = splits[0].plus("，收到").plus(splits[1]).plus("的订单").plus(distanceReport ?: "")
                } else {
                    // With exactly two parts and a missing address, "实时，甲到乙" becomes
                    // "实时，收到甲出发的订单"; without "到", the whole report is spoken.
                    if (isOneKeyCallCar(orderInfo)) {
                        val index = splits[1].indexOf("到")
                        if (index > -1) {
                            speechText = splits[0].plus("，收到").plus(splits[1].substring(0, index)).plus("出发的订单").plus(distanceReport ?: "")
                        } else {
                            speechText = reportText.plus(distanceReport ?: "")
                        }
                    } else {
                        speechText = splits[0].plus("，收到").plus(splits[1]).plus(distanceReport ?: "")
                    }
                }
                SpeechUtil.getInstance().speakWithOrder(speechText, SpeechUtil.OrderType.Imme, speechListener)
            } else if (splits[0] == "预约订单") {
                // Spaces are removed first so the fixed offsets below line up.
                reportText = reportText.replace(" ", "")
                Log.d("report", reportText)
                var urgeMsg: String?
                var index: Int
                // "预约订单" plus its comma is 5 characters, so substring(5, index) keeps the text
                // between the prefix and "出发". For "预约订单，明天8点出发，甲到乙" this gives "明天8点".
                if (reportText.contains("今天") || reportText.contains("明天")) {
                    index = reportText.indexOf("出发")
                    urgeMsg = reportText.substring(5, index)
                } else {
                    // Other reports keep the text from position 15 and get the prefix "预约订单,后天",
                    // whose first 5 characters are again skipped, so the day reads 后天.
                    urgeMsg = reportText.substring(15)
                    reportText = "预约订单,后天".plus(urgeMsg)
                    index = reportText.indexOf("出发")
                    urgeMsg = reportText.substring(5, index)
                }

                // index + 3 skips "出发" and the character after it. In the example this gives
                // "甲到乙", and the speech is "预约,明天8点甲到乙的订单" plus the distance report.
                val restMsg = reportText.substring(index + 3)
                val speechText = "预约,".plus(urgeMsg).plus(restMsg).plus("的订单").plus(distanceReport ?: "")
                SpeechUtil.getInstance().speakWithOrder(speechText, SpeechUtil.OrderType.Appoint, speechListener)
            }
        } else if (orderInfo.isWaiting) {
            reportText = orderInfo.report
            SpeechUtil.getInstance().speak(reportText, null)
        }
    }

    private fun resetDisplay(orderInfo: JPushMsgBean) {}

    private fun setSlidingEXPANDED() {}

    private fun setSlidingCOLLAPSED() {}

    /**
     * Cancels the normal countdown before starting the failure one, so only one tick chain runs on
     * the handler.
     */
    private fun setFail(message: String, isCancel: Boolean) {
        removeTimer()
        startFailTimer()
    }

    /**
     * An order counts as one-key when either address is empty.
     */
    private fun isOneKeyCallCar(info: JPushMsgBean): Boolean {
        return info.destAddress.isEmpty() || info.originAddress.isEmpty()
    }

    private fun onClose(isForce: Boolean) {
        if (isForce || !isGrabbing) {
            gotoOrderDetail()
            closeAty()
        }
    }

    companion object {
        /**
         * Holds the live prompt instance; onCreate sets it and onDestroy clears it.
         */
        var activity: NewOrderDeskAty? = null
    }

}
