/*
 * Lets the user choose which of two launcher aliases, each with its own name, is enabled. The list
 * shows both names and checks the last enabled alias. A tap enables the chosen alias and disables
 * the other without killing the app.
 */
package com.lanroro.activity

import android.content.ComponentName
import android.content.pm.PackageManager.*
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.lanroro.R

class EditAppNameIcon : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val aliases = listOf("MainActivityDefault", "MainActivityAlt").map { ComponentName(this, "$packageName.activity.$it") }
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice,
            listOf(getString(R.string.app_name), getString(R.string.app_name_alt)))
        // indexOfLast gives -1 when neither alias reports ENABLED, for example while both still
        // have their default state, so coerceAtLeast(0) checks the first row.
        list.setItemChecked(aliases.indexOfLast {
            packageManager.getComponentEnabledSetting(it) == COMPONENT_ENABLED_STATE_ENABLED
        }.coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ ->
            aliases.forEachIndexed { index, alias ->
                val state = if (index == position) COMPONENT_ENABLED_STATE_ENABLED
                else COMPONENT_ENABLED_STATE_DISABLED
                packageManager.setComponentEnabledSetting(alias, state, DONT_KILL_APP)
            }
        }
        setContentView(list)
    }
}
