package com.sec.free.vpn.ui2

import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.view.View
import com.sec.free.vpn.MyApplication

fun View.setGone() = run { visibility = View.GONE }

fun View.setInvisible() = run { visibility = View.INVISIBLE }

fun View.setVisible() = run { visibility = View.VISIBLE }

// Shows the dialog unless its activity is finishing or already destroyed
fun Dialog.showSafely() = context.run {
    // Contexts that are not an Activity, such as the application context, always show.
    if (this !is Activity || !(isFinishing || isDestroyed)) show()
}

// Dismisses the dialog unless its activity is finishing or already destroyed
fun Dialog.dismissSafely() = context.run {
    if (this !is Activity || !(isFinishing || isDestroyed)) dismiss()
}

/**
 * MyApplication.application must be set before the first call.
 */
fun getAppResources(): Resources = MyApplication.application.resources
