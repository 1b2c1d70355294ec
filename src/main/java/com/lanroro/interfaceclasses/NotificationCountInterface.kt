/*
 * Callbacks for the two notification requests. Controller calls exactly one method of each pair,
 * on the main thread, with the parsed response or the error.
 */
package com.lanroro.interfaceclasses

import com.lanroro.callback.NotificationCountCallback
import com.lanroro.callback.NotificationListCallback
import com.lanroro.io.APIErrorCallback

interface NotificationCountInterface {
    fun onSuccessGetNotificationCount(notificationCountCallback: NotificationCountCallback)
    fun onErrorGetNotificationCount(apiErrorCallback: APIErrorCallback)
}

interface NotificationListInterface {
    fun onSuccessGetNotificationList(notificationListCallback: NotificationListCallback)
    fun onErrorGetNotificationList(apiErrorCallback: APIErrorCallback)
}
