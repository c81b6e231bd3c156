package com.sec.free.vpn.base

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * A row holder of a BaseItemAdapter. The activity is held weakly, so a row never keeps a closed
 * screen alive.
 */
abstract class BaseItemHolder(val activityRef: WeakReference<Activity>, itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: ListItem?, position: Int)
}
