/*
 * Runs the VPN connect flow and mirrors the service state into stateLiveData. initialize must run
 * first: it creates the Handler, registers for state changes and restores the saved region.
 * connect picks a random server of the selected region and passes credentials and excluded
 * packages to VpnServiceManager. If the config or region is not ready, it requests a fetch and
 * sets FEATCH_CONFIG, and onConfigLoaded retries once the config arrives. A performance trace
 * started in connect records the chosen ip and region name.
 */
package com.sec.free.vpn.viewmodel

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateFormat
import androidx.lifecycle.MutableLiveData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.analytics.VpnServiceManager
import com.sec.free.vpn.model.ConfigModel
import com.sec.free.vpn.model.DisAllowApps
import com.sec.free.vpn.model.Region
import com.sec.free.vpn.j.InfluxReporter
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.util.Logger
import org.strongswan.android.data.VpnProfile
import org.strongswan.android.data.VpnType
import org.strongswan.android.logic.VpnStateService

class VpnViewModel(application: Application) : BaseViewModel(application), VpnStateService.VpnStateListener {
    private val vpnServiceManager: VpnServiceManager = VpnServiceManager.getOrCreate(application)
    /**
     * Seeded with the service's current state so observers have a value before any callback.
     */
    val stateLiveData: MutableLiveData<VpnStateService.State?> = MutableLiveData<VpnStateService.State?>().apply { value = vpnServiceManager.state }

    /**
     * Created in initialize; onConfigLoaded uses it with !!, so initialize must run before any
     * config callback.
     */
    private var handler: Handler? = null
    private var trace: Trace? = null

    /**
     * A null bundle does nothing; otherwise the stored config is applied, or fetched, and the
     * region saved under "_id" and "name" is restored.
     */
    fun restoreSession(bundle: Bundle?) {
        bundle?.let {
            loadConfig(false)
            updateRegion(it.getString("_id"), it.getString("name"))
        }
    }

    fun connect() {
        trace = FirebasePerformance.getInstance().newTrace("click_connect")
        trace?.start()
        trace?.let {
            // If the country is null, appending "" stores the text "null" instead.
            it.putAttribute("user_country", RemoteConfigPrefs.getInstance(getApplication()).getUserCountry() + "")
        }
        connectToRegion()
    }

    fun disconnect() {
        vpnServiceManager.stopVpn()
    }

    fun initialize(context: Context) {
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, such as the main thread.
        handler = Handler()
        vpnServiceManager.addListener(this)
        syncState()
        updateRegion(RemoteConfigPrefs.getInstance(context).getNewCurrentRegion(), RemoteConfigPrefs.getInstance(context).getCurrentName())
    }

    /**
     * Set by connectToRegion to the last chosen server ip and region country; empty before the
     * first connect.
     */
    var currentIp = ""; var currentCountry = ""

    fun getErrorState(): VpnStateService.ErrorState = vpnServiceManager.errorState
    fun isConnected(): Boolean = vpnServiceManager.isActive

    override fun onConfigLoaded(model: ConfigModel) {
        super.onConfigLoaded(model)
        // This is queued after applyConfig's postValue, so when the handler is on the main thread,
        // configLiveData.value already holds the new config. It reconnects only when a connect was
        // waiting in FEATCH_CONFIG.
        handler!!.postDelayed({
            if (stateLiveData.value === VpnStateService.State.FEATCH_CONFIG) connectToRegion()
        }, 10)
    }

    /**
     * onCleared removes only the config listener, so the state listener stays until this is
     * called.
     */
    fun stopListening() { vpnServiceManager.removeListener(this) }
    private fun syncState() { stateLiveData.postValue(vpnServiceManager.state) }

    /**
     * A failed load shows DISABLED, so a later onConfigLoaded will not reconnect unless the state
     * returns to FEATCH_CONFIG.
     */
    override fun onError() { super.onError(); stateLiveData.postValue(VpnStateService.State.DISABLED) }
    override fun stateChanged() { syncState() }

    fun refresh() { syncState() }

    val selectedRegion: Region?
        get() {
            var match: Region? = null
            val cfg = config
            // VIP modes search the full region list and other modes search freeRegion. The result
            // is null when a list is missing or no region id equals regionId.
            val regions = if (cfg?.region != null && cfg.region.isNotEmpty()) {
                if (regionId.contains("vip")) {
                    cfg.region
                } else {
                    cfg.freeRegion ?: return null
                }
            } else return null
            // Example: regionId "vip_x" is matched in cfg.region and "free_opt" in freeRegion; in
            // both cases cfg.region must be non-empty or the result is null.
            for (r in regions) if (r.id == regionId) { match = r; break }
            return match
        }

    private fun connectToRegion() {
        val cfg = configLiveData.value
        val region = selectedRegion
        // Any missing config, region or server list triggers a fetch and FEATCH_CONFIG;
        // onConfigLoaded then calls back here.
        if (region == null || cfg == null || region.server == null || region.server.isEmpty()) { fetchConfig(); stateLiveData.postValue(VpnStateService.State.FEATCH_CONFIG); return }

        // One server is chosen at random; the list is non-empty by the check above.
        val ip = region.server.shuffled().take(1)[0].ip

        val profile = VpnProfile()

        // The remote id and credentials come from cfg.a and are the same for every region; only
        // the gateway and name vary.
        profile.remoteId = cfg.a.r
        profile.name = region.name
        profile.password = cfg.a.p
        profile.username = cfg.a.u
        profile.gateway = ip
        profile.vpnType = VpnType.IKEV2_EAP
        // Builds the bundle and starts the service before currentIp and the trace attributes are
        // set.
        prepareProfileBundle(profile)
        currentIp = ip; currentCountry = region.country;
        trace?.putAttribute("ip", ip)
        trace?.putAttribute("name", region.name)
        InfluxReporter.markPending(ip, profile.name)
        Logger.log("devlog", " gateway : " + ip + " remoteid : " + profile.remoteId)
    }

    private fun startVpnService(extras: Bundle?) { vpnServiceManager.connect(extras!!) }

    /**
     * Copies the profile into string extras and adds the package list under "dis_allow_apps"
     * before starting the service.
     */
    private fun prepareProfileBundle(profile: VpnProfile) {
        val bundle = Bundle()
        bundle.putString("_uuid", profile.uuid.toString())
        bundle.putString("name", profile.name)
        bundle.putString("username", profile.username)
        bundle.putString("password", profile.password)
        bundle.putString("gateway", profile.gateway)
        bundle.putString("remote_id", profile.remoteId)
        val disAllow = DisAllowApps.createIns()
        // Starts from the saved disallowed packages. Torrent apps are appended below without
        // duplicates.
        val list: ArrayList<String?> = disAllow.disAllowApps

        val torrentApps = AppUtils.listTorrentApps()
        // A remote config flag adds one fixed package name, with no duplicate check.
        if (FirebaseRemoteConfig.getInstance().getBoolean("disallow_self")) {
            list.add("com.vpn.secure.unlimited.proxy")
            Logger.log("devlg", "add self disallow")
        }
        if (!torrentApps.isEmpty()) {
            for (bt in torrentApps) {
                // Torrent apps are excluded only when the attribution result sets disallow_bt. In that
                // case one "bt_app" event is logged per app.
                if (AttributionPrefs.getInstance(MyApplication.application!!).result.disallow_bt) {
                    if (!list.contains(bt)) list.add(bt)
                    // These params are put after the common tracker params, so a shared key takes
                    // its value from params.
                    val params: MutableMap<String?, String?> = HashMap<String?, String?>()
                    params["package"] = bt
                    params["size"] = "" + torrentApps.size
                    val bundle = Bundle()
                    var mix = ""
                    for (key in AnalyticsTracker.getCommonParams().keys) {
                        val value: String? = AnalyticsTracker.getCommonParams()[key]
                        bundle.putString(key, value)
                        mix += value + ","
                    }
                    for (key in params.keys) {
                        val value = params[key]
                        bundle.putString(key, value)
                        mix += value + ","
                    }
                    var userCountry = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
                    // An empty or null country is reported with a fixed placeholder.
                    if (TextUtils.isEmpty(userCountry)) userCountry = "defalut"
                    bundle.putString("ip_country", userCountry!!)
                    bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
                    // Hour of day from 00 to 23, e.g. "14" at 2 pm.
                    bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())


                    // "mix" joins every value with a trailing comma. With no common params,
                    // package p, 2 torrent apps, a non-VIP user at 14:00, it gives "p,2,common,14,",
                    // with package and size in HashMap order.
                    mix += (if (UserManager2.isVip()) "vip" else "common") + "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
                    bundle.putString("mix", mix)

                    Logger.log("bt_app", bundle.toString())
                    // A logging failure is printed and does not stop the loop.
                    try {
                        FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("bt_app", bundle)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                Logger.log("devlog", "bt app : $bt")
            }
        }
        // Set after the loop so the list carries any torrent apps that were added.
        bundle.putStringArrayList("dis_allow_apps", list)
        Logger.log("connect", "ip : " + profile.gateway)
        startVpnService(bundle)
    }
}
