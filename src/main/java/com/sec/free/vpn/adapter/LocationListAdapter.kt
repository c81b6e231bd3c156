/*
 * Builds the rows of the location list and picks a holder by view type. Category headers get their
 * own layout, while the other two kinds share the region layout and differ only in how they are
 * bound.
 */
package com.sec.free.vpn.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sec.free.vpn.R
import com.sec.free.vpn.base.BaseItemAdapter
import com.sec.free.vpn.base.BaseItemHolder
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.holder.CategoryHolder
import com.sec.free.vpn.holder.LocationViewHolder
import com.sec.free.vpn.holder.RegionHolder

class LocationListAdapter(context: Activity, list: List<ListItem>) : BaseItemAdapter(context, list) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        // Type 2 is a category header and 3 a LocationViewHolder row; every other value, including
        // an unknown one, falls back to RegionHolder.
        return when (viewType) {
            2 -> {
                val itemView: View = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.location_type_cat_item, parent, false)
                CategoryHolder(activityRef, itemView)
            }
            3 -> {
                val itemView: View = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.location_region_item, parent, false)
                LocationViewHolder(activityRef, itemView)
            }
            else -> {
                val itemView: View = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.location_region_item, parent, false)
                RegionHolder(activityRef, itemView)
            }
        }
    }
}
