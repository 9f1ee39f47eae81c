/*
 * Holds one process-wide flag, readable from any thread, for whether the order screen is in front.
 */
package com.valbevo.taxi.driver.jpush

import java.util.concurrent.atomic.AtomicBoolean

object DriOrderUtils {
    /** 订单页是否在前台 */
    val deskForeground = AtomicBoolean(false)
}
