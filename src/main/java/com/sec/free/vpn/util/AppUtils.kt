/*
 * Gathers package-level helpers for opening a URL in the store app or a browser, reading this
 * app's version from PackageManager, and listing apps that accept a browsable .torrent view
 * intent. Initializing the object builds the store URL from MyApplication.application, so that
 * must be set before any member is used.
 */
package com.sec.free.vpn.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import com.sec.free.vpn.MyApplication
import java.util.ArrayList

object AppUtils {
private val storeUrl = "https://play.google.com/store/apps/details?id=" + MyApplication.application!!.packageName
fun getStoreUrl() = storeUrl

fun openInStore(context: Context, url: String) {
    // When the store app is present, the intent is pinned to it. A launch failure or a missing
    // store app both fall back to openInBrowser.
    if (isPackageInstalled(context, "com.android.vending")) {
        val openUrl = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        openUrl.setPackage("com.android.vending")
        try {
            context.startActivity(openUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            openInBrowser(context, url)
        }

    } else {
        openInBrowser(context, url)
    }
}

private fun getOwnPackageInfo(): PackageInfo? {
    try {
        val packageManager = MyApplication.application?.packageManager
        // Any exception here, including an unknown package, yields null.
        return packageManager?.getPackageInfo(MyApplication.application?.packageName, PackageManager.GET_CONFIGURATIONS)
    } catch (e: Exception) {

    }
    return null
}

// Package names of the apps that can open a browsable .torrent file URI
fun listTorrentApps(): List<String> {
    val resultApps = ArrayList<String>()
    // The URI exists only to match intent filters, and no file is read.
    val uri = Uri.parse("file:///haha/haha.torrent")
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    val resolveInfoList = MyApplication.application!!.packageManager.queryIntentActivities(intent, 0)
    if (resolveInfoList != null && resolveInfoList.size > 0) {
        for (resolveInfo in resolveInfoList) {
            val activityInfo = resolveInfo.activityInfo
            val packageName = activityInfo.applicationInfo.packageName
            // One app can expose several matching activities, so each package is added once, in
            // first-seen order.
            if (!resultApps.contains(packageName)) {
                resultApps.add(packageName)
            }
            Logger.log("xxxxxxxx", packageName)
        }
    }
    return resultApps
}

fun getVersionCode(): Int {
    // -1 here and the empty string below mark a failed package lookup.
    val info = getOwnPackageInfo() ?: return -1
    return info.versionCode
}

fun getVersionName(): String {
    val info = getOwnPackageInfo() ?: return ""
    return info.versionName
}


/**
 *
 * @param context
 * @param pkg 应用程序包名
 * @return 安装了返回true，否则返回false
 */
fun isPackageInstalled(context: Context, pkg: String): Boolean {
    var packageInfo: PackageInfo? = null
    try {
        packageInfo = context.packageManager.getPackageInfo(pkg, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }

    return packageInfo != null
}

fun openInBrowser(context: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets a non-Activity context start the activity. Any failure, such as no app
        // handling the URL, is only printed.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
}
