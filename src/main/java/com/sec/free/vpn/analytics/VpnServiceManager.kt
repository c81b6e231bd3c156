/*
 * Keeps one process-wide link to the strongSwan VpnStateService and turns its state callbacks into
 * analytics, timing and UI steps. getOrCreate builds the single instance and binds the service.
 * Once onServiceConnected runs, the instance registers itself, and only then do connect, stopVpn
 * and the state getters reach the service. Each stateChanged is first passed to registered
 * listeners, then acted on only when the state differs from the last one seen. CONNECTED sends
 * success reports, starts timing and schedules ad preloading and the result screen, while DISABLED
 * sends failure and session-length reports, with the last state and connect start time held in the
 * companion.
 */
package com.sec.free.vpn.analytics

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.AttributionPrefs
import com.sec.free.vpn.activity.HomeActivity.HomeAdController
import com.sec.free.vpn.activity.ResultActivity
import com.sec.free.vpn.j.InfluxReporter
import com.sec.free.vpn.util.Logger
import org.strongswan.android.logic.VpnStateService

/**
 * VPN service lifecycle manager */
class VpnServiceManager(var context: Context) : VpnStateService.VpnStateListener {

    /**
     * Null until the bind completes and after the service disconnects; the getters below then fall
     * back to DISABLED and NO_ERROR.
     */
    private var service: VpnStateService? = null
    private val listeners: MutableSet<VpnStateService.VpnStateListener> = HashSet()
    /**
     * Created with the calling thread's Looper, so delayed tasks run on the thread that first
     * built the manager.
     */
    var handler = Handler()
    /**
     * Replaced on each connect and cleared by stopVpn, so a disable after a user stop sends no
     * failure event.
     */
    var eventLogger: ConnectEventLogger? = null
    var profileInfo: Bundle? = null
    var activity: Activity? = null

    companion object {
        private var instance: VpnServiceManager? = null
        /**
         * Zero means no connected session is being timed.
         */
        private var mConnectStartTime: Long = 0
        /**
         * Starts at DISABLED, so a first callback reporting DISABLED counts as no change and is
         * ignored.
         */
        private var mLastState: VpnStateService.State = VpnStateService.State.DISABLED
        /**
         * Synchronized so two threads cannot both create and bind; the context from the first call
         * is kept and later contexts are ignored.
         */
        @Synchronized
        fun getOrCreate(context: Context): VpnServiceManager {
            if (instance == null) {
                instance = VpnServiceManager(context)
                instance!!.bindVpnService()
            }
            return instance!!
        }
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Registering here is what routes later state callbacks into stateChanged.
            this@VpnServiceManager.service = (service as VpnStateService.LocalBinder).service
            this@VpnServiceManager.service?.registerListener(this@VpnServiceManager)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }
    val state: VpnStateService.State
        get() = if (service != null) service!!.state else VpnStateService.State.DISABLED

    val errorState: VpnStateService.ErrorState
        get() = if (service != null) service!!.errorState else VpnStateService.ErrorState.NO_ERROR

    /**
     * Opens ResultActivity from the stored activity and does nothing while it is null.
     */
    private fun launchResultActivity() {
        if (activity != null) {
            val intent = Intent(activity, ResultActivity::class.java)
            val activity = activity
            if (activity != null) {
                activity.startActivity(intent)
            }
        }
    }

    val isActive: Boolean
        get() = service != null && (service!!.state == VpnStateService.State.CONNECTED || service!!.state == VpnStateService.State.CONNECTING)

    fun stopVpn() {
        if (service != null) {
            service!!.disconnect()
        }
        eventLogger = null
    }

    fun bindVpnService() {
        if (service == null) {
            context.bindService(Intent(context, VpnStateService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun addListener(listener: VpnStateService.VpnStateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: VpnStateService.VpnStateListener) {
        listeners.remove(listener)
    }

    override fun stateChanged() {
        if (listeners.size != 0) {
            for (listener in listeners) {
                listener.stateChanged()
            }
        }
        if (service!!.errorState != VpnStateService.ErrorState.NO_ERROR) {
            service!!.disconnect()
        }
        if (service == null) {
            return
        }
        val currentState = service!!.state
        // Repeated callbacks with an unchanged state stop here, e.g. several CONNECTED updates
        // trigger one success report and one result screen.
        if (mLastState === currentState) {
            return
        }
        mLastState = currentState
        when (currentState) {
            VpnStateService.State.CONNECTED -> {
                if (eventLogger != null) {
                    eventLogger!!.reportConnectSuccess(
                        if (profileInfo == null) null else profileInfo!!.getString("gateway"),
                        if (profileInfo == null) null else profileInfo!!.getString("name")
                    )
                }
                Logger.log("VPNServiceManager", "connected")
                InfluxReporter.reportSuccess(service!!.profile.gateway, service!!.profile.name)
                mConnectStartTime = System.currentTimeMillis()
                if (AttributionPrefs.getInstance(context).result.adinfo.load_connect_ad) {
                    // When enabled, the result ads start loading 500 ms after connecting,
                    // independent of the result-screen delay.
                    handler.postDelayed(PreloadResultAdTask, 500)
                }
                // A missing key also reads as 0, so with no remote value the result screen opens
                // after 1000 ms; a value of 3000 waits three seconds.
                var waitAdTime = FirebaseRemoteConfig.getInstance().getLong("wait_ad_time")
                if (waitAdTime == 0L) waitAdTime = 1000
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        launchResultActivity()
                    }
                }, waitAdTime)
            }
            VpnStateService.State.DISABLED -> {
                val errorState = service!!.errorState
                // A clean disable with NO_ERROR also reaches reportConnectFailure when a logger
                // exists; after a success, the logger's flag drops it.
                if (eventLogger != null) {
                    eventLogger!!.reportConnectFailure(
                        if (profileInfo == null) null else profileInfo!!.getString("gateway"),
                        if (profileInfo == null) null else profileInfo!!.getString("name"),
                        errorState
                    )
                }
                if (errorState == VpnStateService.ErrorState.NO_ERROR) {
                    Logger.log("VPNServiceManager", "normal")
                } else {
                    Logger.log("VPNServiceManager", "error")
                    InfluxReporter.reportFailure(service!!.profile.gateway, service!!.profile.name)
                }
                // Duration is sent once for each successful connect; the start time is reset
                // after it, so a later failed attempt reports none.
                if (mConnectStartTime != 0L) {
                    val timeUsed = System.currentTimeMillis() - mConnectStartTime
                    InfluxReporter.reportDisconnect(service!!.profile.gateway, service!!.profile.name, timeUsed)
                    mConnectStartTime = 0L
                }
            }
            else -> {
            }
        }
    }

    /**
     * Does nothing until the service is bound. Otherwise it keeps the profile for the gateway and
     * name reports and starts a fresh logger, so the new attempt may report again.
     */
    fun connect(profileInfo: Bundle) {
        if (service != null) {
            service!!.connect(profileInfo)
            Logger.log("ConnectEvent", profileInfo.toString())
            this.profileInfo = profileInfo
            eventLogger = ConnectEventLogger()
        }
    }

    /**
     * A single shared object, so the same task instance is posted after each connect.
     */
    private object PreloadResultAdTask : Runnable {
        override fun run() {
            HomeAdController.preloadResultAd()
        }
    }
}
