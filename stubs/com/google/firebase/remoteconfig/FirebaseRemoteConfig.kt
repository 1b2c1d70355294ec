// Stand-in for Firebase Remote Config (its SDK reaches only Google): the template is a JSON file of key
// to value (its path: README), polled for updates.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig {
    private var settings = FirebaseRemoteConfigSettings()
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L
    private var active = emptyMap<String, String>()

    /**
     * Returns nothing, unlike Firebase, whose setConfigSettingsAsync returns a Task.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        this.settings = settings
    }

    /**
     * Reads the file synchronously and returns an already-completed Task; Firebase fetches from
     * its servers asynchronously.
     */
    fun fetchAndActivate() = try {
        if (fetched == null || System.currentTimeMillis() - fetchedAt >= settings.minimumFetchIntervalInSeconds * 1000) {
            fetched = readTemplate()
            fetchedAt = System.currentTimeMillis()
        }
        activate()
    } catch (e: Exception) {
        Tasks.forException(FirebaseRemoteConfigException(e.toString()))
    }

    fun activate() = Tasks.forResult(fetched.let { it != null && it != active }).also { active = fetched ?: active }

    fun getString(key: String) = active[key] ?: ""

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener): ConfigUpdateListenerRegistration {
        var removed = false
        val handler = Handler(Looper.getMainLooper())
        // Polls the template every second on the main looper, whereas Firebase gets updates pushed
        // from its servers.
        handler.postDelayed(object : Runnable {
            var old = fetched.orEmpty()
            override fun run() {
                if (removed) return
                try {
                    val values = readTemplate()
                    val changed = (values.keys + old.keys).filterTo(HashSet()) { values[it] != old[it] }
                    fetched = values
                    old = values
                    if (changed.isNotEmpty()) listener.onUpdate(ConfigUpdate(changed))
                } catch (e: Exception) {
                    listener.onError(FirebaseRemoteConfigException(e.toString()))
                }
                handler.postDelayed(this, 1000)
            }
        }, 1000)
        return ConfigUpdateListenerRegistration { removed = true }
    }

    private fun readTemplate() = File(System.getProperty("remoteconfig.template") ?: "stubs/remote_config.json")
        .reader().use { JsonParser.parseReader(it) }.asJsonObject.entrySet()
        .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }
}

class FirebaseRemoteConfigSettings {
    var minimumFetchIntervalInSeconds = 43200L
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(updatedKeys: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

fun interface ConfigUpdateListenerRegistration {
    fun remove()
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
