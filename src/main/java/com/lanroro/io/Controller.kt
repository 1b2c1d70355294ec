/*
 * Fetches the notification count or list over HTTP on a new background thread and parses the JSON
 * with Gson. It then posts the result or an error to the caller's callback on the main thread. The
 * two public calls differ only in the list flag and the response type.
 */
package com.lanroro.io

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.lanroro.callback.NotificationCountCallback
import com.lanroro.callback.NotificationListCallback
import com.lanroro.interfaceclasses.NotificationCountInterface
import com.lanroro.interfaceclasses.NotificationListInterface
import java.net.URL

object Controller {

    fun getNotificationCount(url: String, appId: String, imei: String, callback: NotificationCountInterface) =
        get(url, appId, imei, "false", NotificationCountCallback::class.java,
            callback::onSuccessGetNotificationCount, callback::onErrorGetNotificationCount)

    fun getNotificationList(url: String, appId: String, imei: String, callback: NotificationListInterface) =
        get(url, appId, imei, "true", NotificationListCallback::class.java,
            callback::onSuccessGetNotificationList, callback::onErrorGetNotificationList)

    private fun <T : Any> get(
        url: String, appId: String, imei: String, list: String, type: Class<T>,
        onSuccess: (T) -> Unit, onError: (APIErrorCallback) -> Unit
    ) = Thread {
        // openStream throws for a non-2xx answer
        val result = runCatching {
            // Only the IMEI is URL-encoded; url and appId go in as given. A JSON null body makes
            // fromJson return null, and the !! turns that into an error as well.
            Gson().fromJson(URL("$url?app_id=$appId&imei=${Uri.encode(imei)}&list=$list").openStream().reader().readText(), type)!!
        }
        Handler(Looper.getMainLooper()).post {
            result.fold(onSuccess) { onError(APIErrorCallback(it.toString())) }
        }
    }.start()
}
