/*
 * A menu entry's label and link, both nullable.
 */
package com.lanroro.model

data class SideMenuData(val label: String?, val link: String?)
