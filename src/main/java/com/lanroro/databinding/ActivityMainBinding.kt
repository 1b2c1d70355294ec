/*
 * Looks up the main screen's views once from the inflated activity_main layout. It groups them
 * into toolbar and side menu bindings that all search the same DrawerLayout root.
 */
package com.lanroro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.*
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanroro.R

/** View binding of activity_main.xml, written by hand. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val drawerLayout = root
    val appBarMain = AppBarMainBinding(root)
    val customSideMenu = CustomSideMenuBinding(root)

    class AppBarMainBinding(root: View) {
        val toolbar = ToolbarBinding(root)
    }

    class ToolbarBinding(root: View) {
        /**
         * The !! makes construction throw if a required view is missing from the layout; only
         * tv_notif_text may be absent.
         */
        val ivMenu = root.findViewById<ImageView>(R.id.iv_menu)!!
        val tvNotifText: TextView? = root.findViewById(R.id.tv_notif_text)
        val btnMinigames = root.findViewById<Button>(R.id.btn_minigames)!!
        val btnMinigamesContainer = root.findViewById<FrameLayout>(R.id.btn_minigames_container)!!
    }

    class CustomSideMenuBinding(root: View) {
        val sideMenuList = root.findViewById<RecyclerView>(R.id.side_menu_list)!!
        val loadingSideBar = root.findViewById<ProgressBar>(R.id.loading_side_bar)!!
    }

    companion object {
        /**
         * The cast requires activity_main's root view to be a DrawerLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as DrawerLayout)
    }
}
