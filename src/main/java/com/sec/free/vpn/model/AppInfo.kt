/*
 * Holds one app's names, icon and flags, and two instances are equal when their packageName
 * matches.
 */
package com.sec.free.vpn.model

import android.graphics.drawable.Drawable

class AppInfo(
    var className: String,
    var packageName: String,
    var appName: String,
    var icon: Drawable,
    var isSystemApp: Boolean,
    var isSelected: Boolean
) {
    override fun equals(other: Any?): Boolean {
        return packageName == (other as AppInfo).packageName
    }
}
