/*
 * Holds the app's remote settings: notification link, side menu, proxy and update details, and the
 * minigame entry; every field may be null.
 */
package com.lanroro.model

data class FlagsmithRemoteDataModel(
    val notif_link: String?,
    val side_menu: ArrayList<SideMenuData>?,
    val apk_name: String?,
    val proxy_address_v2: String?,
    val proxy_address_v2_username: String?,
    val proxy_address_v2_password: String?,
    val version_code: Int?,
    val update_link: String?,
    val source_link: String?,
    val game: SideMenuData?
)
