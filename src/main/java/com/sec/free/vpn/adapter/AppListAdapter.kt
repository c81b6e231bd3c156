/*
 * Creates the rows of an app list. Every row inflates the same app-item layout and is bound by an
 * AppItemHolder, which shares the adapter's weak activity reference.
 */
package com.sec.free.vpn.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.sec.free.vpn.R
import com.sec.free.vpn.base.BaseItemAdapter
import com.sec.free.vpn.base.BaseItemHolder
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.holder.AppItemHolder

class AppListAdapter(context: Activity, list: MutableList<ListItem>) : BaseItemAdapter(context, list) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        // The referenced activity must still be alive here, or the !! throws.
        val itemView = LayoutInflater.from(activityRef.get()!!).inflate(R.layout.al_item_apps, parent, false)
        return AppItemHolder(activityRef, itemView)
    }
}
