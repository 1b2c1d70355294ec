/*
 * Gson targets for the notification count and list responses; every field may be null.
 */
package com.lanroro.callback

data class NotificationCountCallback(val status: Boolean?, val total: Int?)

/** Each notification has a title and a message. */
data class NotificationListCallback(val data: List<Map<String, String>>?)
