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
     * report. Any exception, including a null or malformed extra making notifyBean null, yields
     * null.
     */
    fun getMsgBean(bundle: Bundle): JPushMsgBean?{
        val msgStr = bundle.getString(JPushInterface
                .EXTRA_EXTRA)
        val informMessageStr = bundle.getString(JPushInterface
                .EXTRA_MESSAGE)
        try{
            val notifyBean = Gson().fromJson<JPushMsgBean>(msgStr, JPushMsgBean::class
                    .java)
            // Instant orders get the "实时，" prefix so the spoken report marks them apart from
            // booked ones.
            if(notifyBean.isImme){
                if(informMessageStr != null){
                    notifyBean.report = "实时，" + informMessageStr
                }
            }else{
                if(informMessageStr != null){
                    notifyBean.report = informMessageStr
                }
            }
            return notifyBean
        }catch(e: Exception){
            return null
        }
    }


    /**
     * Same parsing as the Bundle overload, for custom messages; keep both in step.
     */
    fun getMsgBean(customMessage: CustomMessage): JPushMsgBean?{
        val msgStr = customMessage.extra
        val informMessageStr = customMessage.message
        try{
            val notifyBean = Gson().fromJson<JPushMsgBean>(msgStr, JPushMsgBean::class
                    .java)
            if(notifyBean.isImme){
                if(informMessageStr != null){
                    notifyBean.report = "实时，" + informMessageStr
                }
            }else{
                if(informMessageStr != null){
                    notifyBean.report = informMessageStr
                }
            }
            return notifyBean
        }catch(e: Exception){
            return null
        }
    }
}
