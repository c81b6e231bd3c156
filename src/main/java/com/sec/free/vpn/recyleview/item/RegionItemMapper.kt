/*
 * Turns a list of regions into list rows by wrapping each region in a RegionItem tagged with the
 * security mode.
 */
package com.sec.free.vpn.recyleview.item

import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.Region
import kotlin.jvm.JvmStatic

class RegionItemMapper {

    companion object{

        /**
         * 将Region列表转换为ListItem列表
         */
        @JvmStatic
        fun mapRegions(regions: List<Region>?): List<ListItem> {
            // A null or empty input returns an empty list, so callers never receive null.
            if (regions.isNullOrEmpty()) {
                return emptyList()
            }

            // Order and count are kept: for example, three regions give three items, each holding
            // one region and the security tag.
            return regions.map { region ->
                RegionItem(MockModeType.SECURITY).apply {
                    this.region = region
                }
            }
        }

        /**
         * Gives the same result as mapRegions; JvmStatic lets Java call both as static methods.
         */
        @JvmStatic
        fun fromRegions(regions: List<Region>?): List<ListItem> = mapRegions(regions)
    }
}
