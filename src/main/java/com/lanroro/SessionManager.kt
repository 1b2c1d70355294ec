/*
 * Keeps the notification URL in the private "session" preferences, read and written through
 * notifUrl.
 */
package com.lanroro

import android.content.Context

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var notifUrl: String?
        get() = prefs.getString("notif_url", null)
        set(value) = prefs.edit().putString("notif_url", value).apply()
}
