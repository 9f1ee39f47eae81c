/*
 * Carries one pushed order's fields. Gson fills them from the extra JSON, so any key missing there
 * keeps the default set below. Serializable lets the bean travel as an intent extra.
 */
package com.valbevo.taxi.driver.jpush

import java.io.Serializable

/**
 * 推送订单：由 Gson 从推送的 extra JSON 解析，作为 "PARAMS" 传给订单页
 */
class JPushMsgBean : Serializable {
    var orderId: String = ""
    var originAddress: String = ""
    var destAddress: String = ""
    var originLat: Double = 0.0
    var originLng: Double = 0.0
    var destLat: Double = 0.0
    var destLng: Double = 0.0
    /** "yyyy-MM-dd HH:mm:ss" */
    var createdOn: String = ""
    var departTime: String = ""
    var report: String = ""
    /**
     * This is the only nullable text field; the tests expect the route result to fill it, for
     * example as "距离12.3公里,约2分钟".
     */
    var distanceInfo: String? = null
    var distanceReport: String = ""
    var isImme: Boolean = false
    var isAppoint: Boolean = false
    var isPhoneCall: Boolean = false
    var isWaiting: Boolean = false
    var isCancel: Boolean = false
}
