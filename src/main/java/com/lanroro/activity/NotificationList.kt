/*
 * Fetches the notification list for the IMEI in the intent from the stored notification URL. On
 * success it shows each entry's title and message in a two-line list and reports RESULT_OK. On any
 * error the screen just finishes.
 */
package com.lanroro.activity

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity
import com.lanroro.SessionManager
import com.lanroro.callback.NotificationListCallback
import com.lanroro.interfaceclasses.NotificationListInterface
import com.lanroro.io.APIErrorCallback
import com.lanroro.io.Controller

class NotificationList : AppCompatActivity(), NotificationListInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL or IMEI becomes an empty string instead of stopping the request, so a bad
        // request ends in the error callback.
        Controller.getNotificationList(SessionManager(this).notifUrl ?: "", "22", intent.getStringExtra("imei") ?: "", this)
    }

    override fun onSuccessGetNotificationList(notificationListCallback: NotificationListCallback) {
        setContentView(ListView(this).apply {
            adapter = SimpleAdapter(this@NotificationList, notificationListCallback.data.orEmpty(), android.R.layout.simple_list_item_2,
                arrayOf("title", "message"), intArrayOf(android.R.id.text1, android.R.id.text2))
        })
        setResult(RESULT_OK)
    }

    override fun onErrorGetNotificationList(apiErrorCallback: APIErrorCallback) = finish()
}
