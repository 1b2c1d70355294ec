/*
 * Robolectric tests that run the app against a local notification server on port 8765 and a
 * remote-config template file. Each test writes the sample config with some keys changed, starts
 * MainActivity through startMain, then drives the UI. It checks menus, loaded pages, toasts,
 * dialogs and launcher aliases. Later config edits reach a running activity only through the
 * once-a-second template poll, so tests advance the main looper by seconds after rewriting the
 * file.
 */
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

    /**
     * Copies the sample config, replaces the given keys inside its lanroro_json object and writes
     * the result to the template. It then advances the looper by the given seconds so a running
     * activity's poll can see the change.
     */
    private fun config(vararg changes: Pair<String, Any?>, seconds: Long = 0) {
        val config = JsonParser.parseString(File("stubs/remote_config.json").readText()).asJsonObject
        changes.forEach { (key, value) -> config.getAsJsonObject("lanroro_json").add(key, Gson().toJsonTree(value)) }
        template.writeText(config.toString())
        idle(seconds)
    }

    private fun start(vararg changes: Pair<String, Any?>, grant: Boolean = true) =
        config(*changes).let { startMain(template.path, grant) }.also { idle() }

    /**
     * The screens tested here set a bare ListView as their content view. The nullable cast gives
     * null while nothing is set yet, as in NotificationList before its list arrives.
     */
    private fun listView(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView?

    private fun MainActivity.awaitCount(text: String) = waitUntil { toolbar.tvNotifText!!.text == text }

    /**
     * Starts without the phone permission. After the permission result, the count shows one unread
     * item, and the list screen shows that item and returns RESULT_OK. Because the server marked
     * the item read when it served the list, the refreshed count then shows none.
     */
    @Test
    fun startUpLoadsTheConfigThenTheNotificationCountAndList() = with(start(grant = false)) {
        assertEquals(listOf("Beranda", "Bantuan", "Ubah Nama & Ikon"), menuLabels(this))
        assertEquals(View.GONE, menu.loadingSideBar.visibility)
        assertEquals("https://example.com/" to "Minigame", pageUrl(this) to toolbar.btnMinigames.text)
        assertEquals(READ_PHONE_STATE, shadowOf(this).lastRequestedPermission.requestedPermissions[0])
        shadowOf(application).grantPermissions(READ_PHONE_STATE)
        onRequestPermissionsResult(1, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        awaitCount("1 Notifikasi belum dibaca")
        toolbar.tvNotifText!!.performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        val list = buildActivity(NotificationList::class.java, request.intent).setup().get()
        waitUntil { listView(list)?.count == 1 }
        assertEquals(RESULT_OK, shadowOf(list).resultCode)
        shadowOf(this).receiveResult(request.intent, RESULT_OK, null)
        awaitCount("Tidak ada notifikasi")
    }

    /**
     * A missing template must give a toast, and a lanroro_json that is not valid JSON must leave
     * the side menu spinner showing. Once the server is stopped and a valid config restored, a
     * second, differently worded toast must follow.
     */
    @Test
    fun errorsShowToastsAndLeaveTheMenuLoading() {
        startMain(template.path + "-missing")
        idle()
        assertEquals("Terjadi masalah ,silahkan coba lagi", getTextOfLatestToast())
        // Written as a JSON string, this value reaches the app unchanged, as text that fails to
        // parse.
        template.writeText("""{"lanroro_json": "{not json"}""")
        val activity = startMain(template.path)
        assertEquals(View.VISIBLE, activity.menu.loadingSideBar.visibility)
        server.stop()
        config(seconds = 2)
        waitUntil { getTextOfLatestToast() == "terjadi masalah ,silahkan coba lagi" }
    }

    @Test
    fun sideMenuMinigameLiveUpdateAndUpdatePrompt() = with(start()) {
        // Advances time and lets the DrawerLayout finish its open or close animation before the
        // drawer state is checked.
        val settle = { idle(1); binding.drawerLayout.computeScroll(); idle() }
        toolbar.ivMenu.performClick()
        settle()
        assertTrue(binding.drawerLayout.isDrawerOpen(START))
        // Called for its layout pass, so the rows exist before the clicks below.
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
        // This activity is destroyed before the config change. Its menu must keep the three
        // original rows while the live activity shows the two from the new config.
        val destroyed = buildActivity(MainActivity::class.java).setup().destroy().get()
        // Neither the new menu entry nor the game entry has a link, and after the minigame button
        // is clicked the page stays at the default address.
        config("side_menu" to listOf(mapOf("label" to "Baru")), "game" to mapOf("label" to "Minigame"), seconds = 2)
        assertEquals(listOf("Baru", "Ubah Nama & Ikon") to "https://example.com/", menuLabels(this) to pageUrl(this))
        assertEquals(3, destroyed.menu.sideMenuList.adapter!!.itemCount)
        toolbar.btnMinigamesContainer.performClick()
        idle()
        assertEquals("https://example.com/", pageUrl(this))
        // No update dialog appears until version_code is raised below.
        assertNull(getLatestAlertDialog())
        config("version_code" to 2, seconds = 2)
        assertEquals("New update available", shadowOf(getLatestAlertDialog()).message)
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://example.com/download", shadowOf(this).nextStartedActivity.dataString)
    }

    /**
     * Proxy settings in the config make the page answer an auth challenge with the configured
     * credentials. A file-chooser request starts an activity for REQUEST_SELECT_FILE and leaves
     * the callback on MainActivity.
     */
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
            override fun getMode() = 0
            override fun getAcceptTypes() = null
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        assertEquals(REQUEST_SELECT_FILE, shadowOf(this).nextStartedActivityForResult.requestCode)
        assertNotNull(uploadMessage)
    }

    /**
     * Tapping the second row enables MainActivityAlt and disables MainActivityDefault, and a newly
     * opened screen then shows that row checked.
     */
    @Test
    fun pickedNameAndIconBecomesTheLauncherEntry() = with(buildActivity(EditAppNameIcon::class.java).setup().get()) {
        listView(this)!!.performItemClick(null, 1, 1)
        val state = { name: String -> packageManager.getComponentEnabledSetting(ComponentName(this, "com.lanroro.activity.$name")) }
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED to COMPONENT_ENABLED_STATE_DISABLED, state("MainActivityAlt") to state("MainActivityDefault"))
        assertEquals(1, listView(buildActivity(EditAppNameIcon::class.java).setup().get())!!.checkedItemPosition)
    }
}
