/*
 * Routes each JPush custom message. When the extra parses into an order with a non-empty orderId,
 * the bean and its four coordinates go to MainActivity.invokeJpushOrder; otherwise the raw extra
 * and text go to MainActivity.invokeJpush.
 */
package com.valbevo.taxi.driver.jpush

import android.content.Context
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.valbevo.taxi.driver.MainActivity

/**
 * 极光自定义消息：订单交给路线规划，其他消息交给 Dart
 */
class JPushReceiver : JPushMessageReceiver() {
    override fun onMessage(context: Context, customMessage: CustomMessage) {
        val bean = JPushMsgUtils.getMsgBean(customMessage)
        // A null bean, which PushOrderTest expects for a malformed extra, falls to the else
        // branch, and so does a bean without an orderId.
        if (bean != null && bean.orderId.isNotEmpty()) {
            MainActivity.invokeJpushOrder(bean, customMessage, bean.originLat, bean.originLng, bean.destLat, bean.destLng)
        } else {
            // A null extra or message becomes an empty string, so invokeJpush always gets non-null
            // text.
            MainActivity.invokeJpush(customMessage.extra.orEmpty(), customMessage.message.orEmpty())
        }
    }
}
