// Stand-in for Firebase's FirebaseApp: one for each Android application, holding its remote config.
package com.google.firebase

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class FirebaseApp private constructor(val context: Context) {
    val remoteConfig = FirebaseRemoteConfig()

    companion object {
        private var app: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp {
            if (app?.context != context.applicationContext) app = FirebaseApp(context.applicationContext)
            return app!!
        }

        // Throws NullPointerException before initializeApp; Firebase throws IllegalStateException.
        fun getInstance() = app!!
    }
}
