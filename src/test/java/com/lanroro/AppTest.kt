package com.lanroro

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.app.Activity.RESULT_OK
import android.app.AlertDialog.*
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.*
import android.view.Gravity.START
import android.view.View
import android.view.ViewGroup
import android.webkit.*
import android.widget.ListView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lanroro.activity.*
import com.lanroro.stubs.NotificationServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = NotificationServer(File("stubs/notifications.json"), 8765)
    private val template = File.createTempFile("config", ".json")
    private val MainActivity.toolbar get() = binding.appBarMain.toolbar
    private val MainActivity.menu get() = binding.customSideMenu

    @After
    fun stop() = server.stop()

    /** Writes the sample config with [changes] to lanroro_json, then runs the looper for [seconds]. */
    private fun config(vararg changes: Pair<String, Any?>, seconds: Long = 0) {
        val config = JsonParser.parseString(File("stubs/remote_config.json").readText()).asJsonObject
        changes.forEach { (key, value) -> config.getAsJsonObject("lanroro_json").add(key, Gson().toJsonTree(value)) }
        template.writeText(config.toString())
        idle(seconds)
    }

    private fun start(vararg changes: Pair<String, Any?>, grant: Boolean = true) =
        config(*changes).let { startMain(template.path, grant) }.also { idle() }

    private fun listView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView?

    private fun MainActivity.awaitCount(text: String) = waitUntil { toolbar.tvNotifText!!.text == text }

    @Test
    fun startUpLoadsTheConfig() = with(start()) {
        assertEquals(listOf("Beranda", "Bantuan", "Ubah Nama & Ikon"), menuLabels(this))
        assertEquals(View.GONE, menu.loadingSideBar.visibility)
        assertEquals("https://example.com/" to "Minigame", pageUrl(this) to toolbar.btnMinigames.text)
        assertNull(getLatestAlertDialog())
        awaitCount("2 Notifikasi belum dibaca")
    }

    @Test
    fun errorsShowToastsAndLeaveTheMenuLoading() {
        startMain(template.path + "-missing")
        idle()
        assertEquals("Terjadi masalah ,silahkan coba lagi", getTextOfLatestToast())
        template.writeText("""{"lanroro_json": "{not json"}""")
        val activity = startMain(template.path)
        assertEquals(View.VISIBLE, activity.menu.loadingSideBar.visibility)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
        server.stop()
        config(seconds = 2)
        waitUntil { getTextOfLatestToast() == "terjadi masalah ,silahkan coba lagi" }
    }

    @Test
    fun liveUpdateRebuildsMenuAndPage() = with(start()) {
        config("side_menu" to listOf(mapOf("label" to "Baru")), "source_link" to "https://new", seconds = 2)
        assertEquals(listOf("Baru", "Ubah Nama & Ikon"), menuLabels(this))
        assertEquals("https://new", pageUrl(this))
    }

    @Test
    fun updatePromptForNewerVersion() = with(start("version_code" to 2)) {
        assertEquals("New update available", shadowOf(getLatestAlertDialog()).message)
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://example.com/download", shadowOf(this).nextStartedActivity.dataString)
        config("version_code" to 3, seconds = 2)
        getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(getLatestAlertDialog().isShowing)
    }

    @Test
    fun sideMenuAndMinigameOpenTheirPages() = with(start()) {
        val settle = { idle(1); binding.drawerLayout.computeScroll(); idle() }
        toolbar.ivMenu.performClick()
        settle()
        assertTrue(binding.drawerLayout.isDrawerOpen(START))
        menuLabels(this)
        menu.sideMenuList.getChildAt(1).performClick()
        settle()
        assertFalse(binding.drawerLayout.isDrawerOpen(START))
        assertEquals("https://example.com/help", pageUrl(this))
        menu.sideMenuList.getChildAt(2).performClick()
        assertEquals(EditAppNameIcon::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        toolbar.btnMinigamesContainer.performClick()
        idle()
        assertEquals("https://example.com/game", pageUrl(this))
        config("game" to mapOf("label" to "Minigame"), seconds = 2)
        toolbar.btnMinigamesContainer.performClick()
        idle()
        assertEquals("https://example.com/", pageUrl(this))
    }

    @Test
    fun webPageAnswersProxyAuthAndOpensTheFileChooser() = with(start("proxy_address_v2" to "127.0.0.1:3128",
        "proxy_address_v2_username" to "user", "proxy_address_v2_password" to "secret")) {
        val webView = fragment.view as WebView
        assertTrue(webView.settings.javaScriptEnabled)
        var answer: Any? = null
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answer = username to password }
        }, "127.0.0.1", "")
        assertEquals("user" to "secret", answer)
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, {}, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        // Reading the picked file back needs the device's WebView provider, which the host lacks.
        assertEquals(REQUEST_SELECT_FILE, shadowOf(this).nextStartedActivityForResult.requestCode)
        assertNotNull(uploadMessage)
    }

    @Test
    fun notificationListMarksReadAndTheCountIsFetchedAgain() = with(start()) {
        awaitCount("2 Notifikasi belum dibaca")
        toolbar.tvNotifText!!.performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        val list = buildActivity(NotificationList::class.java, request.intent).setup().get()
        waitUntil { listView(list)?.count == 2 }
        assertEquals(RESULT_OK, shadowOf(list).resultCode)
        shadowOf(this).receiveResult(request.intent, RESULT_OK, null)
        awaitCount("Tidak ada notifikasi")
    }

    @Test
    fun deniedPermissionIsRequestedThenTheCountFetched() = with(start(grant = false)) {
        assertEquals(READ_PHONE_STATE, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        shadowOf(application).grantPermissions(READ_PHONE_STATE)
        onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        awaitCount("2 Notifikasi belum dibaca")
    }

    @Test
    fun pickedNameAndIconBecomesTheLauncherEntry() = with(buildActivity(EditAppNameIcon::class.java).setup().get()) {
        listView(this)!!.performItemClick(null, 1, 1)
        val state = { name: String -> packageManager.getComponentEnabledSetting(ComponentName(this, "com.lanroro.activity.$name")) }
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED to COMPONENT_ENABLED_STATE_DISABLED, state("MainActivityAlt") to state("MainActivityDefault"))
        assertEquals(1, listView(buildActivity(EditAppNameIcon::class.java).setup().get())!!.checkedItemPosition)
    }
}
