// Stand-in for Firebase Remote Config, whose SDK reaches only Google's servers. The template is a
// JSON file of key to value (a string, or JSON kept as text) at the system property
// "remoteconfig.template" (default: the sample in stubs/), polled on the main looper for updates.
package com.google.firebase.remoteconfig

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig {
    private var minimumFetchMillis = 43200_000L
    private var fetched: Map<String, String>? = null
    private var fetchedAt = 0L
    private var active = emptyMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings) {
        minimumFetchMillis = settings.minimumFetchIntervalInSeconds * 1000
    }

    fun fetchAndActivate() = try {
        if (fetched == null || System.currentTimeMillis() - fetchedAt >= minimumFetchMillis) {
            fetched = readTemplate()
            fetchedAt = System.currentTimeMillis()
        }
        activate()
    } catch (e: Exception) {
        Tasks.forException(FirebaseRemoteConfigException("Fetch failed: $e"))
    }

    fun activate(): Task<Boolean> {
        val values = fetched ?: return Tasks.forResult(false)
        return Tasks.forResult((values != active).also { active = values })
    }

    fun getString(key: String) = active[key] ?: ""

    fun addOnConfigUpdateListener(listener: ConfigUpdateListener) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                try {
                    val values = readTemplate()
                    val old = fetched.orEmpty()
                    val changed = (values.keys + old.keys).filterTo(HashSet()) { values[it] != old[it] }
                    fetched = values
                    if (changed.isNotEmpty()) listener.onUpdate(ConfigUpdate(changed))
                } catch (e: Exception) {
                    listener.onError(FirebaseRemoteConfigException("Update failed: $e"))
                }
                handler.postDelayed(this, 1000)
            }
        }, 1000)
    }

    private fun readTemplate() = File(System.getProperty("remoteconfig.template") ?: "stubs/remote_config.json")
        .reader().use { JsonParser.parseReader(it) }.asJsonObject.entrySet()
        .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
    }
}

class ConfigUpdate(val updatedKeys: Set<String>)

interface ConfigUpdateListener {
    fun onUpdate(updatedKeys: ConfigUpdate)
    fun onError(error: FirebaseRemoteConfigException)
}

class FirebaseRemoteConfigException(message: String) : Exception(message)
