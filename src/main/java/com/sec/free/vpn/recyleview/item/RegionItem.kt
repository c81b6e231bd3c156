/*
 * A list row for a region, tagged with a mode string and reporting item type 1.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.Region

class RegionItem(var realType: String) : ListItem() {
    var region: Region? = null

    override fun getItemType(): Int{
        return 1
    }
}
