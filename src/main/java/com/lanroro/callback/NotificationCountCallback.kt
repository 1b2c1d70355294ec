package com.lanroro.callback

data class NotificationCountCallback(val status: Boolean?, val total: Int?)

data class NotificationListCallback(val status: Boolean?, val data: List<NotificationData>?)

data class NotificationData(val title: String?, val message: String?)
