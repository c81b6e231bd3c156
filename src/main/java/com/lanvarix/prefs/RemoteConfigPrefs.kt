/*
 * Persists app settings in the private vpn_remote preferences file through SharedPrefsBase, with
 * one key per setting and a typed setter and getter pair for each. Every setter commits at once,
 * and every getter returns a fixed default until its key has been written. As a result, callers
 * cannot tell a stored value equal to the default from an unset one. getInstance shares one
 * instance built on the application context.
 */
package com.lanvarix.prefs

import android.content.Context

class RemoteConfigPrefs(context: Context) : SharedPrefsBase(context) {
    /**
     * These strings are the names stored on disk, so renaming any of them leaves earlier saved
     * values unreadable under the new name.
     */
    private val protrolKey = "protrol"
    private val remoteConfigKey = "remote_config"
    private val currentNameKey = "current_name"
    private val currentCountryKey = "currentCountry"
    private val currentRegionKey = "current_region"
    private val newCurrentRegionKey = "new_current_region"
    private val userCountryKey = "user_country"
    private val currentModeKey = "current_mode"
    private val lastShowUpdateDialogTimeKey = "last_show_update_dialog_time"
    private val firebaseVersionKey = "firebase_version"
    private val purchaseTimeKey = "purchase_time"
    private val purchaseSkuIdKey = "purchase_sku_id"
    private val fristInstallTimeKey = "frist_install_time"
    private val splashAgreeKey = "splash_agree"
    private val disallowAppsJsonKey = "disallowapps_json"
    private val selectedAppsKey = "selectedApps"
    private val userVipKey = "user_vip"
    private val payOrderId = "pay_order_id"

    /**
     * Read back by isSplashAgree(), which defaults to false.
     */
    fun setSplashAgree(splashAgree: Boolean) {
        putBoolean2(splashAgreeKey, splashAgree)
    }

    /**
     * Stored as an Int, so the key must be read with getInt, as getProtrol does; when unset it
     * reads 0.
     */
    fun setProtrol(protrol: Int) {
        putInt2(protrolKey, protrol)
    }

    fun getProtrol(): Int {
        return getInt(protrolKey, 0)
    }

    fun isSplashAgree(): Boolean {
        return getBoolean(splashAgreeKey, false)
    }

    fun setUserVip(isUserVip: Boolean) {
        putBoolean2(userVipKey, isUserVip)
    }

    fun isUserVip(): Boolean {
        return getBoolean(userVipKey, false)
    }

    fun setRemoteConfig(remoteConfig: String?) {
        putString2(remoteConfigKey, remoteConfig)
    }

    fun getRemoteConfig(): String? {
        return getString(remoteConfigKey, "")
    }

    fun setCurrentName(currentName: String?) {
        putString2(currentNameKey, currentName)
    }

    fun getCurrentName(): String? {
        return getString(currentNameKey, "Optimal Location")
    }

    fun setSelectedApps(selectedApps: String?) {
        putString2(selectedAppsKey, selectedApps)
    }

    fun getSelectedApps(): String? {
        return getString(selectedAppsKey, "")
    }

    fun setPayOrderId(purchaseOrderId: String?) {
        putString2(payOrderId, purchaseOrderId)
    }

    /**
     * Returns an empty string when no order id is stored. Passing null to the setter removes the
     * key, which reads the same way.
     */
    fun getPayOrderId(): String? {
        return getString(payOrderId, "")
    }

    fun setCurrentCountry(currentCountry: String?) {
        putString2(currentCountryKey, currentCountry)
    }

    fun getCurrentCountry(): String? {
        return getString(currentCountryKey, "opt")
    }

    /**
     * Private; the public region methods use the separate new_current_region key, so the two
     * values never mix.
     */
    private fun setCurrentRegion(currentRegion: String?) {
        putString2(currentRegionKey, currentRegion)
    }

    private fun getCurrentRegion(): String? {
        return getString(currentRegionKey, "")
    }

    fun setNewCurrentRegion(newCurrentRegion: String?) {
        putString2(newCurrentRegionKey, newCurrentRegion)
    }

    fun getNewCurrentRegion(): String? {
        return getString(newCurrentRegionKey, "free_Optimal Location")
    }

    fun setUserCountry(userCountry: String?) {
        putString2(userCountryKey, userCountry)
    }

    fun getUserCountry(): String? {
        return getString(userCountryKey, "default")
    }

    /**
     * The JvmName annotations give this property's accessors the JVM names userCountryProperty and
     * setUserCountryProperty, avoiding a signature clash with getUserCountry and setUserCountry;
     * both paths read and write the same key.
     */
    var userCountry: String?
        @JvmName("userCountryProperty") get() = getUserCountry()
        @JvmName("setUserCountryProperty") set(value) = setUserCountry(value)

    fun setCurrentMode(currentMode: String?) {
        putString2(currentModeKey, currentMode)
    }

    fun getCurrentMode(): String? {
        return getString(currentModeKey, "security")
    }

    /**
     * Kept as an Int, unlike the other time values, which are stored as Long, so it must be read
     * with getInt.
     */
    fun setLastShowUpdateDialogTime(lastShowUpdateDialogTime: Int) {
        putInt2(lastShowUpdateDialogTimeKey, lastShowUpdateDialogTime)
    }

    fun getLastShowUpdateDialogTime(): Int {
        return getInt(lastShowUpdateDialogTimeKey, 0)
    }

    fun setFirebaseVersion(firebaseVersion: Long) {
        putLong2(firebaseVersionKey, firebaseVersion)
    }

    /**
     * Returns -1 when no version has been stored, a value distinct from any stored zero.
     */
    fun getFirebaseVersion(): Long {
        return getLong(firebaseVersionKey, -1)
    }

    fun setPurchaseTime(purchaseTime: Long) {
        putLong2(purchaseTimeKey, purchaseTime)
    }

    /**
     * Returns 3600 until setPurchaseTime has stored a value.
     */
    fun getPurchaseTime(): Long {
        return getLong(purchaseTimeKey, 3600)
    }

    fun setPurchaseSkuId(sku: String?) {
        putString2(purchaseSkuIdKey, sku)
    }

    fun getPurchaseSkuId(): String? {
        return getString(purchaseSkuIdKey, "")
    }

    fun setFristInstallTime(fristInstallTime: Long) {
        putLong2(fristInstallTimeKey, fristInstallTime)
    }

    fun getFristInstallTime(): Long {
        return getLong(fristInstallTimeKey, 0)
    }

    private val lastShowRateusDialogTimeKey = "last_show_rateus_dialog_time"
    private val lastShowRateusDialogCountKey = "last_show_rateus_dialog_count"
    private val showAdTimeKey = "show_ad_time"
    private val showTryPageKey = "show_try_page"
    private val temporaryVipStartTimeKey = "temporary_vip_startTime"
    private val temporaryVipSviDurationKey = "temporary_vip_sviduration"

    fun setLastShowRateusDialogTime(lastShowRateusDialogTime: Long) {
        putLong2(lastShowRateusDialogTimeKey, lastShowRateusDialogTime)
    }

    fun getLastShowRateusDialogTime(): Long {
        return getLong(lastShowRateusDialogTimeKey, 0)
    }

    fun setLastShowRateusDialogCount(lastShowRateusDialogCount: Long) {
        putLong2(lastShowRateusDialogCountKey, lastShowRateusDialogCount)
    }

    /**
     * Defaults to 1 when unset, while the matching time getter defaults to 0.
     */
    fun getLastShowRateusDialogCount(): Long {
        return getLong(lastShowRateusDialogCountKey, 1)
    }

    fun setShowAdTime(showAdTime: Long) {
        putLong2(showAdTimeKey, showAdTime)
    }

    fun getShowAdTime(): Long {
        return getLong(showAdTimeKey, 3600)
    }

    fun setShowTryPage(showTryPage: Long) {
        putLong2(showTryPageKey, showTryPage)
    }

    fun getShowTryPage(): Long {
        return getLong(showTryPageKey, 0)
    }

    fun setTemporaryVipStartTime(temporaryVipStartTime: Long) {
        putLong2(temporaryVipStartTimeKey, temporaryVipStartTime)
    }

    /**
     * Start time and duration both read 0 until set, so before any temporary VIP is stored, a
     * caller adding them gets 0.
     */
    fun getTemporaryVipStartTime(): Long {
        return getLong(temporaryVipStartTimeKey, 0)
    }

    fun setTemporaryVipSviDuration(temporaryVipSviDuration: Long) {
        putLong2(temporaryVipSviDurationKey, temporaryVipSviDuration)
    }

    fun getTemporaryVipSviDuration(): Long {
        return getLong(temporaryVipSviDurationKey, 0)
    }

    fun setDisallowAppsJson(disallowAppsJson: String?) {
        putString2(disallowAppsJsonKey, disallowAppsJson)
    }

    /**
     * Returns the raw stored string and leaves parsing to the caller; an unset key gives an empty
     * string.
     */
    fun getDisallowAppsJson(): String? {
        return getString(disallowAppsJsonKey, "")
    }

    /**
     * Names the file opened during base construction, so it returns a constant rather than reading
     * any field of this class.
     */
    override fun getPrefsName(): String {
        return "vpn_remote"
    }

    companion object {
        //prefs实例对象
        private var instance: RemoteConfigPrefs? = null

        fun getInstance(context: Context): RemoteConfigPrefs {
            if (instance == null) {
                // Uses the application context so the shared instance does not hold on to the
                // Activity or Service passed in; later calls reuse the first instance.
                instance = RemoteConfigPrefs(context.applicationContext)
            }
            return instance!!
        }
    }
}
