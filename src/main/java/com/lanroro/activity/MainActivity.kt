/*
 * Hosts the app's main screen: it downloads a JSON document from Firebase Remote Config, parses it
 * with Gson into a FlagsmithRemoteDataModel, and builds the side menu, the toolbar minigame button
 * and a WebFragment from it. initData runs after the first fetchAndActivate and again on every
 * live config update, so each update rebuilds the menu and reloads the main page. At the end of
 * every initData, checkPermission either asks for READ_PHONE_STATE or calls getNotification, which
 * sends a device ID to Controller and writes the unread count into the toolbar. Activity results
 * refresh that count after the notification list closes and pass WebView file-chooser picks back
 * through uploadMessage.
 */
package com.lanroro.activity

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.flagsmith.Flagsmith
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import com.lanroro.R
import com.lanroro.SessionManager
import com.lanroro.adapter.SideMenuListAdapter
import com.lanroro.callback.NotificationCountCallback
import com.lanroro.databinding.ActivityMainBinding
import com.lanroro.interfaceclasses.NotificationCountInterface
import com.lanroro.io.APIErrorCallback
import com.lanroro.io.Controller
import com.lanroro.model.FlagsmithRemoteDataModel
import com.lanroro.model.SideMenuData

import java.util.ArrayList

@Suppress("NAME_SHADOWING")
class MainActivity : AppCompatActivity() ,OSSubscriptionObserver{

    /**
     * Built in onCreate before any config arrives, so initData's null check only matters if
     * initData is called earlier.
     */
    var session: SessionManager? = null
    private lateinit var appBarConfiguration: AppBarConfiguration
    lateinit var binding : ActivityMainBinding
    private lateinit var navController: NavController
    private lateinit var sideMenuAdapter: SideMenuListAdapter
    lateinit var flagsmith : Flagsmith
    /**
     * Pending WebView file-chooser callback. onActivityResult fires it once for
     * REQUEST_SELECT_FILE and then clears it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the last fragment passed to loadFragment. Reading it before the first successful
     * loadFragment throws, because it is lateinit.
     */
    lateinit var fragment : Fragment
    private lateinit var configUpdateRegistration: ConfigUpdateListenerRegistration
    /**
     * Notification endpoint from the config. getNotification sends it to Controller; it stays
     * empty until initData runs.
     */
    var notiflink : String = ""
    /**
     * Request code for the NotificationList screen. A RESULT_OK from that screen triggers a fresh
     * count fetch.
     */
    var REQUEST_RESUME_ACTIVITY = 1
    val REQUEST_SELECT_FILE = 100
    /**
     * After initData this refers to the same list as data.side_menu, so it also holds the extra
     * change-icon entry added there.
     */
    var sideMenuData: ArrayList<SideMenuData>? = ArrayList<SideMenuData>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        session = SessionManager(this)


        OneSignal.initWithContext(this)
        OneSignal.addSubscriptionObserver(this)
        OneSignal.setAppId("ONESIGNAL_APP_ID")

        FirebaseApp.initializeApp(this)


        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // 7200 seconds is two hours. Within that window, fetchAndActivate reuses cached values
            // instead of going to the network.
            minimumFetchIntervalInSeconds = 7200
        }
        remoteConfig.setConfigSettingsAsync(configSettings)




        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // The whole menu and page setup comes from this one key. A bad or missing
                    // value becomes null in parseJsonToMyData.
                    val json = remoteConfig.getString("lanroro_json")
                    val globalData = parseJsonToMyData(json)
                    initData(globalData)

                } else {

                    Toast.makeText(this, "Terjadi masalah ,silahkan coba lagi", Toast.LENGTH_SHORT)
                        .show()
                }
            }


        // Reload the menu and content whenever the remote config changes
        configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(updatedKeys: ConfigUpdate) {

                // Real-time updates are only fetched at this point, so they must be activated
                // before getString returns the new values.
                remoteConfig.activate().addOnCompleteListener(OnCompleteListener {
                    val json = remoteConfig.getString("lanroro_json")
                    val globalData = parseJsonToMyData(json)
                    initData(globalData)
                })

            }

            // Update errors are ignored; the values already applied stay in place.
            override fun onError(error: FirebaseRemoteConfigException) {
            }
        })


        binding.appBarMain.toolbar.ivMenu.setOnClickListener {
            binding.drawerLayout.openDrawer(GravityCompat.START)
        }


    }

    /**
     * Returns null instead of throwing when the string is not valid JSON for the model, so callers
     * must handle null.
     */
    fun parseJsonToMyData(jsonString: String): FlagsmithRemoteDataModel? {
        val gson = Gson()
        return try {
            gson.fromJson(jsonString, FlagsmithRemoteDataModel::class.java)
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Applies one parsed config. Plain fields are set on the calling thread. All view work runs
     * inside runOnUiThread, so it happens on the main thread whichever callback calls this.
     */
    fun initData(data: FlagsmithRemoteDataModel? ){
        if (session != null) {
            session!!.notifUrl = data?.notif_link
        }
        notiflink = data?.notif_link ?: ""
        sideMenuData = data?.side_menu
        apkName = data?.apk_name ?: ""
        val proxy = data?.proxy_address_v2
        val proxyname = data?.proxy_address_v2_username
        val proxypassword = data?.proxy_address_v2_password

        runOnUiThread {
            try {



                val pinfo = packageManager.getPackageInfo(packageName, 0)
                val currentVersionCode = pinfo.versionCode



                // A missing version_code counts as 0, so no prompt appears. Example: remote 12
                // against installed 10 shows the dialog; 10 against 10 does not.
                if (data != null && (data.version_code ?: 0) > currentVersionCode){
                    val alertDialog = AlertDialog.Builder(this).create()
                    alertDialog.setTitle("Alert")
                    alertDialog.setMessage("New update available")
                    alertDialog.setCancelable(true)
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE, "Update!",
                        DialogInterface.OnClickListener { dialog, which ->
                            val updateLink = data.update_link
                            // Opens update_link in whatever app handles ACTION_VIEW for that URI,
                            // usually a browser.
                            val i = Intent(Intent.ACTION_VIEW)
                            i.setData(Uri.parse(updateLink))
                            startActivity(i)
                        })

                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE, "Not now",
                        DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

                    alertDialog.show()
                }

                sideMenuAdapter =
                    SideMenuListAdapter(this@MainActivity) { item: SideMenuData ->
                        binding.drawerLayout.closeDrawer(GravityCompat.START)
                        // Matching is by label text, so any remote entry whose label equals the
                        // change_icon string also opens the editor.
                        if(item.label == resources.getString(R.string.change_icon)){
                            startActivity(Intent(this@MainActivity,EditAppNameIcon::class.java))
                        }else{
                            // Each menu item opens its link in a new WebFragment using the same
                            // proxy host and credentials as the main page.
                            loadFragment(
                                WebFragment.newInstance(
                                    item.link,
                                    proxy,
                                    proxyname,
                                    proxypassword
                                )
                            )
                        }

                    }

            val linearLayoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.VERTICAL, false)
             // Extra menu entry that opens the app name/icon editor
             data?.side_menu?.add(  SideMenuData(resources.getString(R.string.change_icon),""))
            // When data or its side_menu is null, the !! throws here. The catch below then shows
            // the toast, and the sidebar keeps its loading state.
            sideMenuAdapter.setListData(data?.side_menu!!)

            binding.customSideMenu. sideMenuList.adapter = sideMenuAdapter
            binding.customSideMenu. sideMenuList.setHasFixedSize(true)
            binding.customSideMenu. sideMenuList.layoutManager = linearLayoutManager

                // Replaces whatever page is open with source_link, so a live config update also
                // resets the page the user is viewing.
                loadFragment(WebFragment.newInstance(data?.source_link,proxy,proxyname,proxypassword))
            // Fades the button's background white to red to white over 1500 ms. REVERSE with
            // INFINITE repeat keeps it pulsing, and each initData call starts another animator.
            val colorAnim: ObjectAnimator = ObjectAnimator.ofInt(binding.appBarMain.toolbar.btnMinigames, "backgroundColor", Color.WHITE, Color.RED, Color.WHITE)
            colorAnim.duration = 1500
            colorAnim.setEvaluator(ArgbEvaluator())
            colorAnim.repeatMode = ValueAnimator.REVERSE
            colorAnim.repeatCount = Animation.INFINITE
            colorAnim.start()

            // The container is only made visible here and never hidden. Its click handler is set
            // regardless, and with no game it loads a WebFragment with a null url.
            if(data?.game != null){
                binding.appBarMain.toolbar.btnMinigamesContainer.visibility = View.VISIBLE
                binding.appBarMain.toolbar.btnMinigames.text = data?.game?.label
            }

            binding.appBarMain.toolbar.btnMinigamesContainer.setOnClickListener({

                val url = data?.game?.link
                loadFragment(WebFragment.newInstance(url, proxy, proxyname, proxypassword))
            })

                // Swaps the loading indicator for the list only when all the setup above finished
                // without an exception.
                binding.customSideMenu. sideMenuList.visibility = View.VISIBLE
                binding.customSideMenu. loadingSideBar.visibility = View.GONE
            } catch (e: Exception) {
                Log.d("new expcetion", e.toString())
                Toast.makeText(this, "Terjadi masalah ,silahkan coba lagi", Toast.LENGTH_SHORT).show()
            }
        }

        // Runs on every config apply, so each apply triggers a permission request or a new
        // notification count call.
        checkPermission()

    }

    override fun onDestroy() {
        // Unregisters the config listener so later updates do not call initData on a destroyed
        // activity.
        configUpdateRegistration.remove()
        super.onDestroy()
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        OneSignal.setAppId("ONESIGNAL_APP_ID")
    }



    /**
     * Receives the result of Controller.getNotificationCount. Example: status true and total 3
     * gives "3 Notifikasi belum dibaca"; total 0 gives the "no notifications" text.
     */
    private val notificationCountInterface = object : NotificationCountInterface {
        override fun onSuccessGetNotificationCount(notificationCountCallback: NotificationCountCallback) {
            if (notificationCountCallback.status == true) {
                if (notificationCountCallback.total == 0) {
                    binding.appBarMain.toolbar.tvNotifText!!.text = "Tidak ada notifikasi"
                } else {
                    binding.appBarMain.toolbar.tvNotifText?.text =
                        "${notificationCountCallback.total} Notifikasi belum dibaca"
                }
            }

            // The click handler is attached after every successful response, even when status is
            // not true.
            binding.appBarMain.toolbar.tvNotifText!!.setOnClickListener {

                // The device ID goes along as an extra. The screen is opened for a result so
                // onActivityResult can refresh the count.
                var intent = Intent(this@MainActivity, NotificationList::class.java)
                intent.putExtra("imei", getImeiId())
                startActivityForResult(
                    intent,
                    REQUEST_RESUME_ACTIVITY
                )
            }
        }

        // The toast only shows when the callback carries an error object.
        override fun onErrorGetNotificationCount(apiErrorCallback: APIErrorCallback) {
            if (apiErrorCallback.error != null) {
                Toast.makeText(
                    this@MainActivity,
                    "terjadi masalah ,silahkan coba lagi",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    /**
     * Uses notiflink as set by the latest initData, so before any config arrives it sends an empty
     * link.
     */
    fun getNotification() {

        Controller.getNotificationCount(
            notiflink,
            "22",
            getImeiId(),
            notificationCountInterface
        )
    }




    /**
     * replace removes the fragment currently in fragment_container. commit is asynchronous, so the
     * swap happens on a later main-thread pass. A null fragment changes nothing and returns false.
     */
    fun loadFragment(fragment: Fragment?): Boolean {

        if (fragment != null) {
            this.fragment = fragment
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
            return true
        }

        return false

    }

    fun checkPermission() {
        val permission = android.Manifest.permission.READ_PHONE_STATE

        val grant = ContextCompat.checkSelfPermission(this, permission)

        // Above API 22, runtime grants apply, so the permission is checked and requested if
        // missing. On older versions it is granted at install, so the count is fetched directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (grant == PackageManager.PERMISSION_GRANTED) {

                getNotification()
            } else {
                requestPhoneStatePermission()
            }
        } else {
            getNotification()
        }
    }

    fun requestPhoneStatePermission() {
        // Request code 1 is matched in onRequestPermissionsResult. It shares its value with
        // REQUEST_RESUME_ACTIVITY, but the two arrive through different callbacks.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.READ_PHONE_STATE),
            1
        )
    }


    fun getImeiId(): String {

        var imei = ""
        // From API 28 (P) the ANDROID_ID setting is always used. Below that, the telephony device
        // ID is preferred and ANDROID_ID is used when it is null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            imei = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } else {
            val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.deviceId != null){
                imei = telephonyManager.deviceId
            } else {
                imei = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            }
        }

        return imei
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.d("granted result", grantResults.toString())

        when (requestCode) {
            // Matches the request code passed in requestPhoneStatePermission. The grant is re-read here
            // instead of trusting grantResults.
            1 -> {
                val permission = android.Manifest.permission.READ_PHONE_STATE

                val grant = ContextCompat.checkSelfPermission(this, permission)


                // A denial does nothing, so no count is fetched until checkPermission runs again
                // on the next initData.
                if (grant == PackageManager.PERMISSION_GRANTED) {

                    getNotification()
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_RESUME_ACTIVITY && resultCode == Activity.RESULT_OK) {
            getNotification()
        }
        // parseResult turns the chooser's result into URIs, or null when nothing was picked. The
        // callback is cleared afterwards so it is never invoked twice.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null) return
            uploadMessage!!.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    data
                )
            )
            uploadMessage = null
        }else if (requestCode == INSTALL_UNKNOWN_APP_REQUEST) {
            // Only a refusal is logged; a grant triggers no further step here.
            if (resultCode != Activity.RESULT_OK) {

                Log.e("InstallPermission", "Permission denied to install unknown apps.")
            }
        }
    }


    private val INSTALL_UNKNOWN_APP_REQUEST = 123

    /**
     * Set from apk_name in each initData, with an empty string when the config omits it.
     */
    var apkName = ""


}
