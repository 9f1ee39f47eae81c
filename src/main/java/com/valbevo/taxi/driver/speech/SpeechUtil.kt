/*
 * Wraps one iFlytek SpeechSynthesizer that reads text aloud with a set voice, speed, volume and
 * cloud engine. init creates the SDK utility and the synthesizer, and it must run before any speak
 * or stop call because mTts is lateinit. Every speak variant first removes 桂林市 from the text. It
 * then starts synthesis with one of three listeners: the caller's own, one that ignores all
 * events, or one that reports which order type was announced once speech completes.
 */
package com.valbevo.taxi.driver.speech

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechSynthesizer
import com.iflytek.cloud.SpeechUtility
import com.iflytek.cloud.SynthesizerListener

/**
 * 科大讯飞语音合成
 */
open class SpeechUtil {

    /**
     * The voice parameters are set only when the InitListener reports SUCCESS. On any other code,
     * the synthesizer keeps its defaults.
     */
    open fun init(context: Context) {
        // 注意声音：在调用init句柄方法之前，先初始化讯飞SDK。
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID")
        mTts = SpeechSynthesizer.createSynthesizer(context, InitListener { code ->
            if (code == ErrorCode.SUCCESS) {
                mTts.setParameter(SpeechConstant.VOICE_NAME, "xiaoyan")//设置发音人
                mTts.setParameter(SpeechConstant.SPEED, "75")//设置语速
                mTts.setParameter(SpeechConstant.VOLUME, "100")//设置音量，范围0~100
                mTts.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD); //引擎类型
            }
        })
    }

    //语音合成 begin
    /**
     * 语音合成对象 全局  释放之前可以重用
     */
    private lateinit var mTts: SpeechSynthesizer

    companion object {
        private var instance: SpeechUtil? = null

        @JvmStatic
        fun getInstance(): SpeechUtil {
            if (instance == null) instance = SpeechUtil()
            return instance!!
        }
    }

    /**
     * Removes every occurrence of the keyword by cutting it out and searching again from the
     * start. For example, 桂林市七星区桂林市 becomes 七星区, and text without the keyword comes back
     * unchanged.
     */
    private fun stripCity(source: String): String {
        var text = source
        val keyword ="桂林市"
        var index: Int
        while (true) {
            index =text.indexOf(keyword)
            if (index > -1) {
                text =text.substring(0,index) + text.substring(index + keyword.length)
            } else {
                break
            }
        }
        return text
    }

    /**
     * Resolves the string resource and passes null to the listener overload, so it gets
     * silentListener and rdn 0.
     */
    open fun speak(context: Context, resId: Int) = speak(context.resources.getString(resId), null)

    open fun speak(text: String, listener: SynthesizerListener?) {
        // The isOpenSound getter always returns true, so this guard and the ones in the other
        // speak methods never return early.
        if (!isOpenSound) return
        mTts.setParameter("rdn", "0")
        val newText =stripCity(text)
        if (listener == null) mTts.startSpeaking(newText, silentListener)
        else mTts.startSpeaking(newText, listener)
    }

    open fun speak(text: String) {
        if (!isOpenSound) return
        // Unlike the listener overload, this one sets rdn to 2 and always uses silentListener.
        mTts.setParameter("rdn", "2")
        val newText =stripCity(text)
        mTts.startSpeaking(newText, silentListener)
    }

    enum class OrderType {
        Imme, Appoint, Call
    }

    interface OrderCallback {
        fun onImme()

        fun onAppoint()

        fun onCall()
    }

    /**
     * The callback runs only after synthesis finishes. Nothing is called if sound is off.
     */
    open fun speakWithOrder(text: String, orderType: OrderType, callback:
    OrderCallback) {
        if (!isOpenSound) return
        val newText =stripCity(text)
        mTts.setParameter("rdn", "0")
        mTts.startSpeaking(newText, object : SynthesizerListener {
            override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {}

            // onCompleted fires with or without an error, so the callback for orderType runs even
            // when speaking failed.
            override fun onCompleted(error: SpeechError?) {
                when (orderType) {
                    SpeechUtil.OrderType.Imme -> callback.onImme()
                    SpeechUtil.OrderType.Appoint -> callback.onAppoint()
                    SpeechUtil.OrderType.Call -> callback.onCall()
                }
            }

            override fun onBufferProgress(arg0: Int, arg1: Int, arg2: Int, arg3: String?) {

            }

            override fun onSpeakBegin() {

            }

            override fun onSpeakPaused() {

            }

            override fun onSpeakProgress(arg0: Int, arg1: Int, arg2: Int) {

            }

            override fun onSpeakResumed() {

            }


        })
    }

    open fun stop() {
        // Stops only if something is playing. Calling this before init throws, because mTts has
        // not been set.
        if (mTts.isSpeaking) mTts.stopSpeaking()
    }


    private val silentListener = object : SynthesizerListener {
        override fun onEvent(eventType: Int, isLast: Int, arg2: Int, obj:
        Bundle?) {}

        override fun onCompleted(error: SpeechError?) {}

        override fun onBufferProgress(progress: Int, beginPos: Int, endPos: Int, info: String?) = Unit

        override fun onSpeakBegin() = Unit

        override fun onSpeakPaused() = Unit

        override fun onSpeakProgress(progress: Int, beginPos: Int, endPos: Int) = Unit

        override fun onSpeakResumed() = Unit
    }
    //语音合成 end

    //语音报单 Begin
    private val isOpenSound: Boolean
        get() = true
    //语音报单 End
}
