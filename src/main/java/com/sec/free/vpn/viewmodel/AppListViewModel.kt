/*
 * Collects the launchable apps of every user profile on the device into a sorted list, and keeps
 * the packages chosen to be disallowed. refreshApps runs loadInstalledApps on a new thread and
 * posts the result to appsLiveData, so observers receive it on the main thread. loadInstalledApps
 * asks LauncherApps for each profile's launcher activities and resolves each one through the
 * PackageManager. It drops unknown or unlabeled entries and two package names, then sorts by first
 * letter. The disallow methods forward to disAllowApps.
 */
package com.sec.free.vpn.viewmodel

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.os.UserManager
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.model.AppInfo
import com.sec.free.vpn.model.DisAllowApps
import java.util.Collections

open class AppListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until the first refreshApps completes; each refresh replaces the whole list.
     */
    var appsLiveData: MutableLiveData<List<AppInfo>> = MutableLiveData()
    var disAllowApps = DisAllowApps.createIns()


    fun refreshApps() {
        // A RuntimeException during loading ends the thread quietly and leaves appsLiveData as it
        // was.
        Thread {
            try {
                val list = loadInstalledApps(getApplication())
                appsLiveData.postValue(list)
            } catch (ex: java.lang.RuntimeException) {
            }

        }.start()
    }

    /**
     * Exceptions are printed and not rethrown, so loadInstalledApps still returns its list.
     */
    private fun sortApps(listApps: MutableList<AppInfo>) {
        try {
            Collections.sort(listApps, AppNameComparator())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Compares only first characters, so names with the same first letter give 0 and keep their
     * loading order, because Collections.sort is stable. loadInstalledApps adds no empty names, so
     * the -1 branch is not reached from there.
     */
    class AppNameComparator : Comparator<AppInfo> {
        override fun compare(info0: AppInfo, info1: AppInfo): Int {
            val appName0 = info0.appName
            val appName1 = info1.appName
            if (appName0.isNotEmpty() && appName1.isNotEmpty()) {
                val chars0 = appName0[0]
                val chars1 = appName1[0]
                return compareFirstLetters(chars0, chars1)
            }
            return -1
        }

        /**
         * Example: 'b' (98) minus 0x20 becomes 'B' (66), and against 'A' (65) the result is 1, so
         * a name starting with b sorts after one starting with A.
         */
        private fun compareFirstLetters(c0: Char, c1: Char): Int {
            var fc0 = c0
            var fc1 = c1
            // If lower case letter, change to upper case
            if (fc0.toInt() >= 'a'.toInt()) {
                fc0 = (fc0.toInt() - 0x20).toChar()
            }
            if (fc1.toInt() >= 'a'.toInt()) {
                fc1 = (fc1.toInt() - 0x20).toChar()
            }
            return fc0.toInt() - fc1.toInt()
        }
    }

    fun loadInstalledApps(context: Context): List<AppInfo> {
        val pm = context.applicationContext.packageManager
        val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
        val userManager = context.getSystemService(Context.USER_SERVICE) as UserManager
        val profiles = userManager.userProfiles
        var mainActivities: MutableList<LauncherActivityInfo>?
        var appInfo: ApplicationInfo
        var appName: String
        val appInfos: MutableList<AppInfo> = ArrayList()
        if (profiles != null) {
            for (profile in profiles) {
                // A null package asks for every launcher activity of that profile.
                mainActivities = launcherApps.getActivityList(null, profile)
                if (!mainActivities.isNullOrEmpty()) {
                    val iterator: MutableIterator<LauncherActivityInfo> = mainActivities.iterator()
                    while (iterator.hasNext()) {
                        val app = iterator.next()
                        val componentName = app.componentName
                        // An app this user's package manager does not know (another profile's, or
                        // one just removed) is left out.
                        appInfo = try { pm.getApplicationInfo(componentName.packageName, 0) } catch (e: PackageManager.NameNotFoundException) { continue }
                        // Leaves out this app's own package and one fixed package name.
                        if (componentName.packageName == context.getPackageName() || componentName.packageName == "app.anylink.vpn")
                            continue
                        // Reset for each entry, so a failed label lookup yields an empty name,
                        // which the check below drops.
                        appName = ""
                        try {
                            appName = pm.getApplicationLabel(appInfo).toString()
                        } catch (ignored: PackageManager.NameNotFoundException) {
                        }
                        if (!TextUtils.isEmpty(appName)) {
                            // An updated preinstalled app carries FLAG_UPDATED_SYSTEM_APP, so it
                            // counts as a system app and gets addtoDisallow false.
                            val isSystemApp = appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 || appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
                            val addtoDisallow = !isSystemApp
                    Logger.d("componentName.className = " + componentName.className)
                            // Adds one entry per launcher activity, so a package with two launcher
                            // activities appears twice.
                            appInfos.add(AppInfo(componentName.className, componentName.packageName, appName, app.getIcon(0), addtoDisallow, true))
                        }
                    }
                }
            }
        }
        sortApps(appInfos)
        return appInfos
    }


    /**
     * Disallowed apps are keyed by package name, not by the activity class stored in AppInfo.
     */
    fun addDisallowedApp(pkgName: String) {
        disAllowApps.addDisAllowApp(pkgName)
    }

    fun removeDisallowedApp(pkgName: String) {
        disAllowApps.removeDisAllowApp(pkgName)
    }

    fun restoreDisallowApps() {
        disAllowApps.restore()
    }

    fun isDisallowedApp(pkgName: String): Boolean {
        return disAllowApps.isInDisAllowApps(pkgName)
    }


}
