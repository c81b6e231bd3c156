package com.sec.free.vpn.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication

/**
 * The packages kept out of the VPN, as a JSON array of package names. The server's default list
 * is stored by fetchDisallowApps (disallowAppsJson) on every start, so the user's own changes are
 * stored apart (selectedApps) and win over it until restore drops them.
 */
class DisAllowApps private constructor(private val prefs: RemoteConfigPrefs) {
    var disAllowApps: ArrayList<String?> = load()

    fun addDisAllowApp(pkgName: String) {
        if (!disAllowApps.contains(pkgName)) disAllowApps.add(pkgName)
        save()
    }

    fun removeDisAllowApp(pkgName: String) {
        disAllowApps.remove(pkgName)
        save()
    }

    fun isInDisAllowApps(pkgName: String): Boolean = disAllowApps.contains(pkgName)

    /**
     * Back to the server's default list.
     */
    fun restore() {
        prefs.setSelectedApps("")
        disAllowApps = load()
    }

    private fun load(): ArrayList<String?> {
        var json = prefs.getSelectedApps()
        if (json.isNullOrEmpty()) json = prefs.getDisallowAppsJson()
        if (json.isNullOrEmpty()) return ArrayList()
        return Gson().fromJson(json, object : TypeToken<ArrayList<String?>>() {}.type)
    }

    private fun save() {
        prefs.setSelectedApps(Gson().toJson(disAllowApps))
    }

    companion object {
        /**
         * A new instance with the stored list; each caller edits its own copy of the list.
         */
        fun createIns(): DisAllowApps = DisAllowApps(RemoteConfigPrefs.getInstance(MyApplication.application))
    }
}
