/*
 * A list row for a mock mode with an optional region, reporting item type 3.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.Region

class MockItem(private val mockType : String): ListItem() {
    var region: Region? = null
    override fun getItemType(): Int = 3

    /**
     * Read-only access to the mode string passed at construction.
     */
    fun getMockType(): String = mockType

}
