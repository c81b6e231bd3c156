/*
 * A list row that holds optional app info and reports item type 1.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.AppInfo

class AppItem(): ListItem() {
    var appInfo: AppInfo? = null
    override fun getItemType(): Int  = 1
}
