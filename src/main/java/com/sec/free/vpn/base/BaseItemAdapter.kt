package com.sec.free.vpn.base

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * A RecyclerView adapter over ListItems: each item's getItemType is its view type, and the
 * subclass's holder for that type binds it. The list is the caller's own; after changing it the
 * caller notifies the adapter.
 */
abstract class BaseItemAdapter(context: Activity, private val list: List<ListItem>) :
    RecyclerView.Adapter<BaseItemHolder>() {

    val activityRef: WeakReference<Activity> = WeakReference(context)

    override fun getItemViewType(position: Int): Int {
        return list[position].getItemType()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        holder.bind(list[position], position)
    }
}
