/*
 * Helpers the tests share, plus a test that runs the app against the sample config and prints its
 * main screen. startMain points remote config at a template, sets a device id, optionally grants
 * the phone permission, and creates and resumes MainActivity. idle runs main-looper work, and
 * waitUntil keeps doing so until a condition holds.
 */
package com.lanroro

import android.Manifest.permission.READ_PHONE_STATE
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import android.widget.TextView
import com.lanroro.activity.MainActivity
import com.lanroro.stubs.NotificationServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

fun startMain(template: String, grant: Boolean = true): MainActivity {
    // FirebaseRemoteConfig reads this property on every template read, so it is set before the
    // activity exists.
    System.setProperty("remoteconfig.template", template)
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "sample-device")
    if (grant) shadowOf(app).grantPermissions(READ_PHONE_STATE)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun waitUntil(condition: () -> Boolean) {
    // Up to 250 checks 20 ms apart, about five seconds in all, each after running pending
    // main-looper work.
    repeat(250) { idle(); if (condition()) return; Thread.sleep(20) }
    throw AssertionError("Timed out")
}

fun menuLabels(activity: MainActivity) = activity.binding.customSideMenu.sideMenuList.run {
    // A fixed layout pass makes the RecyclerView create its row views.
    layout(0, 0, 800, 2000)
    (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
}

fun pageUrl(activity: MainActivity) = shadowOf(activity.fragment.view as WebView).lastLoadedUrl

/** The app in its host: prints the main screen. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val server = NotificationServer(File("stubs/notifications.json"), 8765)
        val activity = startMain("stubs/remote_config.json")
        val toolbar = activity.binding.appBarMain.toolbar
        waitUntil { toolbar.tvNotifText!!.text.isNotEmpty() }
        println("Menu: ${menuLabels(activity)}\nPage: ${pageUrl(activity)}\nMinigame: ${toolbar.btnMinigames.text}\nNotifications: ${toolbar.tvNotifText!!.text}")
        server.stop()
    }
}
