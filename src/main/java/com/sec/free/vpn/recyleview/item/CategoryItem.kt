/*
 * A list row that carries a category type string and reports item type 2.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.base.ListItem

class CategoryItem(var categoryType: String) : ListItem() {
    override fun getItemType(): Int {
        return 2
    }
}
