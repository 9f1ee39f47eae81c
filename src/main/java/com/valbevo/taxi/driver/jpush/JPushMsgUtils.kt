/*
 * Turns a JPush notification Bundle or a CustomMessage into a JPushMsgBean with Gson, then writes
 * the message text into the bean's report field. Both overloads follow the same steps and return
 * null instead of throwing.
 */
package com.valbevo.taxi.driver.jpush

import android.os.Bundle
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson

/**
 * 极光消息工具
 */
object JPushMsgUtils {
    /**
     * Parses the JSON in EXTRA_EXTRA into a bean; a missing message text keeps the bean's own
     * report. Any exception, including a null or malformed extra making msgBean null, yields
     * null.
     */
    fun getMsgBean(bundle: Bundle): JPushMsgBean?{
        val extraJson = bundle.getString(JPushInterface
                .EXTRA_EXTRA)
        val messageText = bundle.getString(JPushInterface
                .EXTRA_MESSAGE)
        try{
            val msgBean = Gson().fromJson(extraJson, JPushMsgBean::class
                    .java)
            // Immediate orders get the prefix 实时， before the text, so a text of "A" becomes
            // "实时，A". Otherwise the text replaces report as it is.
            if(msgBean.isImme){
                if(messageText != null){
                    msgBean.report = "实时，" + messageText
                }
            }else{
                if(messageText != null){
                    msgBean.report = messageText
                }
            }
            return msgBean
        }catch(e: Exception){
            return null
        }
    }


    /**
     * Same steps as the Bundle overload, but the JSON comes from extra and the text from message.
     * A null or malformed extra also lands in the catch and returns null.
     */
    fun getMsgBean(customMessage: CustomMessage): JPushMsgBean?{
        val extraJson = customMessage.extra
        val messageText = customMessage.message
        try{
            val msgBean = Gson().fromJson(extraJson, JPushMsgBean::class
                    .java)
            if(msgBean.isImme){
                if(messageText != null){
                    msgBean.report = "实时，" + messageText
                }
            }else{
                if(messageText != null){
                    msgBean.report = messageText
                }
            }
            return msgBean
        }catch(e: Exception){
            return null
        }
    }
}
