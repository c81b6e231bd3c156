/*
 * Runs the VPN home screen: it wires the region, category, premium and connect controls, asks the
 * system for VPN consent, and reflects the VpnViewModel connection state in the state view, bottom
 * button and tip text. A tap passes through toggleConnection or confirmCategorySwitch to
 * requestVpnPermission, which either launches the consent screen or calls onActivityResult
 * directly, and onActivityResult then calls connect() on the view model. State changes return
 * through stateLiveData in onCreate, where CONNECTING, CONNECTED and DISABLED are logged to
 * Firebase Analytics and passed to updateStateUi. The companion keeps the last seen state and
 * connect time so a recreated screen resumes with them, and HomeAdController calls surround many
 * of the screens this activity starts.
 */
package com.sec.free.vpn.activity.HomeActivity

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.AboutActivity
import com.sec.free.vpn.activity.AppUseVpnActivity
import com.sec.free.vpn.activity.BaseActivity
import com.sec.free.vpn.activity.FAQActivity
import com.sec.free.vpn.activity.FeedbackActivity
import com.sec.free.vpn.activity.PurchaseActivity
import com.sec.free.vpn.activity.RegionActivity
import com.sec.free.vpn.activity.ResultActivity
import com.sec.free.vpn.activity.VIPPlanActivity
import com.sec.free.vpn.analytics.ClickEventLogger
import com.sec.free.vpn.ads.AdConfig
import com.sec.free.vpn.dialog.ConnectingDialog
import com.sec.free.vpn.dialog.QuestionDialog
import com.sec.free.vpn.dialog.RateUsDialog
import com.sec.free.vpn.dialog.UpdateDialog
import com.sec.free.vpn.fragment.VpnNotSupportedDialog
import com.sec.free.vpn.ui2.dismissSafely
import com.sec.free.vpn.ui2.showSafely
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.util.FirebaseConfigHelper
import com.sec.free.vpn.util.Logger
import com.sec.free.vpn.util.ResourceHelper
import com.sec.free.vpn.viewmodel.VpnViewModel
import com.sec.free.vpn.analytics.VpnServiceManager
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.analytics2.RegionConfig
import kotlinx.android.synthetic.main.activity_home2.*
import org.strongswan.android.logic.VpnStateService

/**
 * Implements OnNavigationItemSelectedListener so drawer taps arrive in onNavigationItemSelected;
 * the bottom sheet built in showNavigationSheet reaches the same handleNavItem through its own
 * click listeners.
 */
class HomeActivity : BaseActivity(),
    NavigationView.OnNavigationItemSelectedListener {
    private val useNewHomeUi =
        "v1".equals(
            FirebaseRemoteConfig.getInstance().getString("home_ui"),
            ignoreCase = true
        )



    /**
     * Built on first use and then reused; updateStateUi shows it on CONNECTING and dismisses it on
     * CONNECTED or DISABLED, so one instance serves every connection attempt.
     */
    private val loadingStateDialog: Dialog by lazy { ConnectingDialog(this) }
    /**
     * Assigned inside loadBannerAd; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adView: AdView
    /**
     * Whether a VPN permission request is currently in progress.
     */
    private var vpnPending = false

    companion object {
        /**
         * onActivityResult compares request codes in the order VPN, region, settings; the three
         * values 0, 1 and 2 must stay distinct or a result would reach the wrong branch.
         */
        private val VPN_REQUEST_CODE: Int = 0

        /**
         * Last state acted on by the stateLiveData observer. Because it lives in the companion it
         * outlives a recreated activity: onCreate paints it with updateStateUi before observing,
         * and the observer skips a state equal to it, so a CONNECTED redelivered after rotation
         * neither logs again nor schedules another ad.
         */
        private var currentState: VpnStateService.State = VpnStateService.State.DISABLED

        /** When the VPN last connected; kept here so a screen recreated while connected knows it. */
        private var lastConnectTime = 0L

        private var regionRequestCode: Int = 1
        private var settingsRequestCode: Int = 2


    }

    /**
     * Set true at the start of onResume and false in onPause.
     */
    var resumed = false
    /**
     * A no-argument Handler binds to the looper of the creating thread, which is the main thread
     * for an activity field; it delays drawer navigation, the post-connect ad and the update
     * check.
     */
    var handler = Handler()

    /**
     * Lazily cloned from home_parent in a separately inflated app_bar_home_b layout; onCreate
     * applies it to this screen's home_parent, so views whose ids appear in that layout take its
     * constraints. The inflated copy is dropped after cloning.
     */
    private val bPlan: ConstraintSet by lazy {
        val homeParent = LayoutInflater.from(this)
            .inflate(R.layout.app_bar_home_b, null)
            .findViewById<ConstraintLayout>(R.id.home_parent)
        ConstraintSet().apply { clone(homeParent) }
    }

    /**
     * Binds the click handlers for the region, premium, category and connect controls. Called once
     * from onCreate after setContentView, because the synthetic view properties resolve against
     * the inflated layout. The nested functions capture vpnViewModel, so they act on the same
     * instance onCreate then initializes.
     */
    private fun setupViews(vpnViewModel: VpnViewModel) {

        setSupportActionBar(findViewById(R.id.toolbar))
        // Cleared so the toolbar shows no title text.
        toolbar.title = ""


        // The region picker is started for a result; onActivityResult handles regionRequestCode by
        // restoring the chosen session and going through the permission and connect path.
        buttons.setOnClickListener {
            val intent = Intent(this, RegionActivity::class.java)
            startActivityForResult(intent, regionRequestCode)
        }

        // inflateHeaderView adds a new header on every call, so this relies on setupViews running
        // once per activity instance.
        val headerView = nav_view.inflateHeaderView(R.layout.nav_header_home)
        // Premium status is read once here; the header text and the visibility of the two upsell
        // views stay as set while this activity instance lives.
        if (UserManager2.isVip) {
            home_vip_icon.visibility = View.GONE
            home_vip_text.visibility = View.GONE
            headerView.findViewById<AppCompatTextView>(R.id.header_vip_text).text = getString(R.string.premium_plan)
        } else {
            home_vip_icon.visibility = View.VISIBLE
            home_vip_text.visibility = View.VISIBLE
            headerView.findViewById<AppCompatTextView>(R.id.header_vip_text).text = getString(R.string.go_premium)

        }
        // Premium users go to VIPPlanActivity and others to PurchaseActivity; both paths call
        // HomeAdController.setAdShowing(true) after starting the screen, as the two upsell views
        // below do.
        headerView.setOnClickListener {
            if (UserManager2.isVip) {
                val intent = Intent()
                intent.setClass(this, VIPPlanActivity::class.java)
                startActivity(intent)
                HomeAdController.setAdShowing(true)
            } else {
                val intent = Intent()
                intent.setClass(this, PurchaseActivity::class.java)
                startActivity(intent)
                HomeAdController.setAdShowing(true)
            }
        }
        home_vip_icon.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, PurchaseActivity::class.java)
            startActivity(intent)
            HomeAdController.setAdShowing(true)
        }
        home_vip_text.setOnClickListener {
            val intent = Intent()
            intent.setClass(this, PurchaseActivity::class.java)
            startActivity(intent)
            HomeAdController.setAdShowing(true)
        }
        // Stores the mode string for the tapped category, marks the connect source as home,
        // refreshes the flag, name and highlight, and reconnects only when asked. An id outside
        // the three categories stores no mode but still runs the remaining steps.
        fun onCategorySelected(id: Int, reconnect: Boolean) {
            when (id) {
                R.id.tv_cat_1 -> RemoteConfigPrefs.getInstance(this@HomeActivity)
                    .setCurrentMode("security")

                R.id.tv_cat_2 -> RemoteConfigPrefs.getInstance(this@HomeActivity)
                    .setCurrentMode("game")

                R.id.tv_cat_3 -> RemoteConfigPrefs.getInstance(this@HomeActivity)
                    .setCurrentMode("streaming")
            }
            RegionConfig.connectSource = "home"
            updateServerInfo()
            // reconnect is true only from the disconnect dialog in confirmCategorySwitch, so a
            // switch made while connected goes straight into requestVpnPermission after
            // disconnect(); while disconnected the mode changes without starting a connection.
            if (reconnect){
                requestVpnPermission()
            }
        }

        // Gate for category taps: when connected it asks before disconnecting; when not connected
        // it requires an available network and otherwise shows showNoNetworkDialog, leaving the
        // mode unchanged.
        fun confirmCategorySwitch(id: Int) {
            if (vpnViewModel.isConnected()) {
                val builder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.title_disconn)
                    setMessage(R.string.msg_switch_mode)
                    setCancelable(true)
                    // The order disconnect(), dismiss, then onCategorySelected(id, true) stores
                    // the new mode before requestVpnPermission runs, so the reconnect uses it. The
                    // negative button keeps both the connection and the current mode.
                    setPositiveButton(R.string.disconnect) { dialog, _ ->
                        vpnViewModel.disconnect()
                        dialog.dismiss()
                        onCategorySelected(id, true)
                    }
                    setNegativeButton(R.string.no_intent_dialog_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
                builder.create().show()
            } else {
                // activeNetworkInfo is null when there is no default network, and a network whose
                // isAvailable is false also counts as offline.
                val hasNetwork = run {
                    val cm = baseContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val netInfo = cm.activeNetworkInfo
                    netInfo != null && netInfo.isAvailable
                }
                if (!hasNetwork) {
                    showNoNetworkDialog()
                } else {
                    onCategorySelected(id, false)
                }
            }

        }
        // Each click is logged after confirmCategorySwitch returns, so it is recorded even when
        // the user then cancels the dialog or has no network.
        val clickLogger = ClickEventLogger()
        tv_cat_1.setOnClickListener {
            confirmCategorySwitch(it.id)
            clickLogger.logClick("security")
        }
        tv_cat_2.setOnClickListener {
            confirmCategorySwitch(it.id)
            clickLogger.logClick("game")
        }
        tv_cat_3.setOnClickListener {
            confirmCategorySwitch(it.id)
            clickLogger.logClick("streaming")
        }

        // Connect and disconnect entry for both the state view and the bottom button. When
        // connected it disconnects at once, logs click_connected and calls showAdOnHome; otherwise
        // it requires a network, goes through requestVpnPermission and logs click_connect.
        fun toggleConnection() {
            if (vpnViewModel.isConnected()) {
                vpnViewModel.disconnect()
                val params = HashMap<String, String?>()
                // A null or empty country falls back to the literal written here, so this key
                // never carries an empty value.
                params["usercountry"] =
                    RemoteConfigPrefs.getInstance(this@HomeActivity.applicationContext)
                        .userCountry.takeUnless { it.isNullOrEmpty() } ?: "default"

                val bundle = Bundle()
                var mix = ""
                // Common params go first, then the event params, and mix appends each value
                // followed by a comma. With common params {k: x}, usercountry US, a non-premium
                // user and local hour 14, mix ends as x,US,common,14,. A null event param is
                // written as null in mix.
                for (key in AnalyticsTracker.getCommonParams().keys) {
                    val value = AnalyticsTracker.getCommonParams()[key]
                    bundle.putString(key, value)
                    mix += value + ","
                }
                for (i in params.keys) {
                    val s = params[i]
                    bundle.putString(i, s)
                    mix += "$s,"
                }
                // The same stored country is read again through the application instance; a null
                // or empty value gets the fallback literal written on this key.
                val country =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                bundle.putString(
                    "ip_country", country.takeUnless { it.isNullOrEmpty() } ?: "defalut"
                )
                bundle.putString(
                    "users_type",
                    if (UserManager2.isVip) "vip" else "common"
                )
                // HH gives the 24-hour hour with two digits, so 9:05 becomes 09. The hour is read
                // again for mix, so the two values can differ if the hour turns between the calls.
                bundle.putString(
                    "local_time",
                    "" + DateFormat.format("HH", System.currentTimeMillis())
                )
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + ","
                            + DateFormat.format("HH", System.currentTimeMillis()) + ","
                )

                Logger.log("click_connected", "" + bundle)
                // Analytics failures are caught and printed, so the tap still completes.
                try {
                    val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                    fa.logEvent("click_connected", bundle)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Called after disconnect() has been issued and the event logged.
                HomeAdController.showAdOnHome(this@HomeActivity)
            } else {
                // Same connectivity test as in confirmCategorySwitch; with no network the method
                // returns before any connect attempt or event.
                val hasNetwork = run {
                    val cm = baseContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val netInfo = cm.activeNetworkInfo
                    netInfo != null && netInfo.isAvailable
                }
                if (!hasNetwork) {
                    showNoNetworkDialog()
                    return
                }

                // Set before requestVpnPermission because that call can reach viewModel.connect()
                // synchronously when consent is already granted.
                RegionConfig.connectSource = "home"

                // When VpnService.prepare returns null this connects before the click_connect
                // event below is built; otherwise the consent screen starts and the event is
                // logged while it is on screen.
                requestVpnPermission()

                val params = HashMap<String, String?>()
                params["usercountry"] =
                    RemoteConfigPrefs.getInstance(this@HomeActivity.applicationContext)
                        .userCountry.takeUnless { it.isNullOrEmpty() } ?: "default"
                val bundle = Bundle()
                var mix = ""
                for (key in AnalyticsTracker.getCommonParams().keys) {
                    val value = AnalyticsTracker.getCommonParams()[key]
                    bundle.putString(key, value)
                    mix += value + ","
                }
                for (i in params.keys) {
                    val s = params[i]
                    bundle.putString(i, s)
                    mix += "$s,"
                }
                val country =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                bundle.putString(
                    "ip_country",
                    country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
                bundle.putString(
                    "users_type",
                    if (UserManager2.isVip) "vip" else "common"
                )
                bundle.putString(
                    "local_time",
                    "" + DateFormat.format("HH", System.currentTimeMillis())
                )
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + ","
                            + DateFormat.format("HH", System.currentTimeMillis()) + ","
                )
                // Logged for every attempt that passes the network check, including ones whose
                // permission is later refused.
                Logger.log("click_connect", "" + bundle)
                try {
                    val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                    fa.logEvent("click_connect", bundle)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Both the state view and the bottom button route to toggleConnection, so they behave the
        // same.
        state_view.setOnClickListener {
            toggleConnection()
        }
        cs_btm_group.setOnClickListener { toggleConnection() }
    }


    /**
     * Maps a state to the screen; states other than CONNECTING, CONNECTED and DISABLED leave the
     * screen as it was. Called from onCreate with the stored state and from the observer after
     * each change.
     */
    private fun updateStateUi(state: VpnStateService.State) {
        when (state) {
            // The tip shows the warning text and the bottom button keeps its disconnected look
            // until CONNECTED arrives.
            VpnStateService.State.CONNECTING -> {
                loadingStateDialog.showSafely()
                state_view.startConnectingAnimation()
                updateConnectButton(false)
                tip_text.text = getString(R.string.connect_warning)

            }

            // CONNECTED and DISABLED both close the loading dialog, so the dialog opened for
            // CONNECTING ends whichever way the attempt goes.
            VpnStateService.State.CONNECTED -> {



                loadingStateDialog.dismissSafely()

                tip_text.text = getString(R.string.connected)
                state_view.playConnectedAnimation()
                updateConnectButton(true)

            }

            VpnStateService.State.DISABLED -> {

                loadingStateDialog.dismissSafely()
                state_view.playDisconnectedAnimation()
                tip_text.text = getString(R.string.tap_connect)
                updateConnectButton(false)

            }
            else -> {}
        }
    }

    /**
     * Anchored adaptive banner size for the current orientation, computed from the container width
     * in dp.
     */
    private fun getBannerAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        // Before layout the container width is 0, so the full screen width is used instead.
        var adWidthPixels = ad_view_container.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Converts pixels to dp with truncation: a 1080 px width at density 2.75 gives 392.7, so
        // 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Passes region name, server IP and country code from the view model to ResultActivity, then
     * calls showAdOnHome. ViewModelProviders.of(this) returns the activity-scoped instance that
     * onCreate configured.
     */
    private fun openResultPage() {
        val viewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
        val intent = Intent(this, ResultActivity::class.java)
        intent.putExtra("region_name", viewModel.regionNameLiveData.value)
        intent.putExtra("server_ip", viewModel.currentIp)
        intent.putExtra("country_code", viewModel.currentCountry)
        startActivity(intent)
        HomeAdController.showAdOnHome(this)
    }

    /**
     * Every connect path in this class calls this method, and the actual viewModel.connect()
     * happens in onActivityResult.
     */
    protected fun requestVpnPermission() {
        // While a consent screen is open, repeated taps return here instead of launching a second
        // one; onActivityResult and the ActivityNotFoundException branch clear the flag.
        if (vpnPending) {
            return
        }
        val intent: Intent?
        try {
            // VpnService.prepare returns an Intent when the user must grant consent and null when
            // this app is already prepared.
            intent = VpnService.prepare(application)
        } catch (e: IllegalStateException) {
            VpnNotSupportedDialog.factory.show(this, R.string.vpn_not_supported_during_lockdown)
            return
        } catch (e: NullPointerException) {
            VpnNotSupportedDialog.factory.show(this, R.string.vpn_not_supported)
            return
        }
        if (intent != null) {
            try {
                // Set before launching so a second tap during the launch is ignored; reset below
                // when no activity handles the intent.
                vpnPending = true
                startActivityForResult(intent, VPN_REQUEST_CODE)
                HomeAdController.setAdShowing(true)
            } catch (e: ActivityNotFoundException) {
                VpnNotSupportedDialog.factory.show(this, R.string.vpn_not_supported)
                vpnPending = false
            }
        } else {
            // No consent needed: the result path is reused directly with RESULT_OK, which clears
            // vpnPending and calls viewModel.connect().
            onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null)
        }
    }

    /**
     * Refreshes the server flag, server name and category highlight from the stored country and
     * mode. Runs from onResume and after each category change.
     */
    fun updateServerInfo() {
        // The synthetic property is null when the current layout has no server_icon; then nothing
        // here runs, including the category highlight.
        if (server_icon != null) {
            val countryCode = RemoteConfigPrefs.getInstance(applicationContext).getCurrentCountry()
            val mode = RemoteConfigPrefs.getInstance(applicationContext).getCurrentMode()
            // The drawable depends on both country and mode, so changing only the category can
            // change the flag image.
            val iconRes = ResourceHelper.getFlagDrawableIdForMode(countryCode, true, mode)
            (server_icon as AppCompatImageView).setImageResource(iconRes)
            val nameRes = ResourceHelper.getFlagStringId(countryCode)
            val viewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
            (server_name as AppCompatTextView).setText(nameRes)
            // A name on the selected region, when present, replaces the string-resource name set
            // just above.
            viewModel.selectedRegion?.name?.let {
                (server_name as AppCompatTextView).text = it
            }

            // Underlines and highlights the selected category, resets the other two
            fun highlightCategory(selectTv: TextView, offTv1: TextView, offTv2: TextView) {
                // Underline, face and color are set on all three views on each call, so the
                // previous selection is cleared without being tracked.
                selectTv.paint.isUnderlineText = true
                offTv1.paint.isUnderlineText = false
                offTv2.paint.isUnderlineText = false
                selectTv.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
                offTv1.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                offTv2.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                val selectedColor = Color.parseColor("#1DCD87")
                val normalColor = Color.parseColor("#29333E")
                selectTv.setTextColor(selectedColor)
                offTv1.setTextColor(normalColor)
                offTv2.setTextColor(normalColor)
            }
            // A mode other than the three known strings leaves the category styles as they were;
            // the order of the two unselected views makes no difference.
            when (mode) {
                "security" -> highlightCategory(tv_cat_1, tv_cat_2, tv_cat_3)
                "game" -> highlightCategory(tv_cat_2, tv_cat_1, tv_cat_3)
                "streaming" -> highlightCategory(tv_cat_3, tv_cat_2, tv_cat_1)
            }
        }
    }

    /**
     * Builds a new bottom sheet on each call with the same header and items as the drawer; each
     * item runs handleNavItem and then dismisses the sheet.
     */
    fun showNavigationSheet() {
        val sheet = BottomSheetDialog(this, R.style.BottomSheetDialog)
        sheet.setCancelable(true)
        val view = LayoutInflater.from(this).inflate(R.layout.home_navigation_view, null)
        sheet.setContentView(view)
        // The header repeats the drawer header's premium routing and also dismisses the sheet
        // after starting the screen.
        val header = view.findViewById<View>(R.id.nav_header)
        if (UserManager2.isVip) {
            header.findViewById<AppCompatTextView>(R.id.header_vip_text).text = getString(R.string.premium_plan)
        } else {
            header.findViewById<AppCompatTextView>(R.id.header_vip_text).text = getString(R.string.go_premium)
        }
        header.setOnClickListener {
            if (UserManager2.isVip) {
                val intent = Intent()
                intent.setClass(this, VIPPlanActivity::class.java)
                startActivity(intent)
                HomeAdController.setAdShowing(true)
            } else {
                val intent = Intent()
                intent.setClass(this, PurchaseActivity::class.java)
                startActivity(intent)
                HomeAdController.setAdShowing(true)
            }
            sheet.dismiss()
        }
        // These six ids must exist in home_navigation_view, since a null from findViewById would
        // throw on setOnClickListener. R.id.vip is not in the list; the header covers the premium
        // route.
        val itemIds = intArrayOf(
            R.id.nav_rate, R.id.app_use, R.id.nav_share,
            R.id.nav_faq, R.id.nav_about, R.id.nav_feedback
        )
        for (itemId in itemIds) {
            // itemId is a fresh val on each iteration, so every listener captures its own id.
            view.findViewById<View>(itemId).setOnClickListener {
                handleNavItem(itemId)
                sheet.dismiss()
            }
        }
        view.findViewById<View>(R.id.nav_close).setOnClickListener { sheet.dismiss() }
        sheet.show()
    }

    /**
     * The drawer starts closing now and the action runs 300 ms later through handler; returning
     * true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        handler.postDelayed( { handleNavItem(item.itemId)},300)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Offline prompt shared by the category and connect paths; the cancel button only closes the
     * dialog.
     */
    fun showNoNetworkDialog() {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.no_intent_dialog_title)
            setIcon(R.mipmap.ic_launcher_round)
            setMessage(R.string.no_intent_dialog_content)
            setPositiveButton(R.string.no_intent_dialog_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                // Started for a result so that coming back from settings triggers
                // loadConfig(false) in onActivityResult.
                startActivityForResult(intent, settingsRequestCode)
            }
            setNegativeButton(R.string.no_intent_dialog_cancel) { _, _ ->
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Two looks for the bottom button: the connected one shows the disconnect label, the other
     * shows the connect label.
     */
    fun updateConnectButton(isConnected: Boolean) {
        if (isConnected) {
            cs_btm_group.setBackgroundResource(R.drawable.bg_btn_light_fill)
            iv_con_state.setImageResource(R.drawable.ic_btm_con)
            tv_con_state.text = getString(R.string.disconnect)
            tv_con_state.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            cs_btm_group.setBackgroundResource(R.drawable.bg_btn_lt_stk_dk_fill)
            iv_con_state.setImageResource(R.drawable.ic_btm_discon)
            tv_con_state.text = getString(R.string.con_to_vpn)
            tv_con_state.setTextColor(Color.parseColor("#29333E"))
        }
    }
    override fun finish() {
        Logger.log("load", "HomeActivity Finish")
        super.finish()
    }

    /**
     * Dispatches by request code: the VPN branch connects or explains the refusal, the region
     * branch applies the chosen server and reconnects, and the settings branch reloads config.
     * Other codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val viewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
        if (requestCode == VPN_REQUEST_CODE) {
            // Cleared for any result code, so a refused consent does not block the next attempt.
            vpnPending = false
            if (resultCode == Activity.RESULT_OK) {
                viewModel.connect()

            } else {
                val fragmentManager = supportFragmentManager
                // When the fragment manager is already destroyed, the method returns without
                // showing the refusal dialog.
                if (fragmentManager.isDestroyed) return
                VpnNotSupportedDialog.factory.show(
                    this, R.string.vpn_not_supported_no_permission
                )
            }
        } else if (requestCode == regionRequestCode) {
            // A result without extras, such as backing out of the picker, changes nothing.
            if (data != null && data.extras != null) {
                RegionConfig.connectSource = "server"
                // The session is restored from the picker's extras before requestVpnPermission, so
                // the connection uses the chosen region; connectSource is marked server for this
                // path.
                viewModel.restoreSession(data.extras!!)
                requestVpnPermission()
                HomeAdController.setAdShowing(true)
            }
        } else if (requestCode == settingsRequestCode) {
            // Runs for whatever result code the settings screen returns.
            viewModel.loadConfig(false)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is closed.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters: setContentView precedes bPlan.applyTo and setupViews so the synthetic views
     * exist, initialize precedes loadConfig, and the stored state is painted before the state
     * observer is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log("load", "HomeActivity")
        // Called before super.onCreate, as onNewIntent also does on re-entry.
        HomeAdController.setAdShowing(false)
        try {
            val installTime = packageManager.getPackageInfo(packageName, 0).firstInstallTime
            val installedMinutes = (System.currentTimeMillis() - installTime) / 1000 / 60
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home2)
        bPlan.applyTo(home_parent)

        // ViewModelProviders scopes the view model to this activity; the later lookups in
        // onActivityResult, updateServerInfo, onResume and onDestroy get this same instance.
        val vpnViewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
        setupViews(vpnViewModel)
        AppUtils.listTorrentApps()
        // The toggle ties the toolbar's home button to the drawer, and syncState sets its
        // indicator from the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
            this,
            drawer_layout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        // Each call is guarded separately against an absent action bar.
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (supportActionBar != null) supportActionBar!!.setDisplayShowHomeEnabled(true)
        if (supportActionBar != null) supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_drawer_menu)
        nav_view.setNavigationItemSelectedListener(this)
        if (supportActionBar != null) supportActionBar!!.setTitle("")
        // initialize receives the application context before loadConfig(false); the same
        // loadConfig(false) call runs again when the user returns from the settings screen.
        vpnViewModel.initialize(applicationContext)
        vpnViewModel.loadConfig(false)
        vpnViewModel.regionNameLiveData.observe(this) {

        }
        // Hands this activity to the shared VpnServiceManager obtained with the application
        // context.
        VpnServiceManager.getOrCreate(applicationContext).activity = this
        // Paints the state kept from a previous instance before any LiveData delivery; on a first
        // launch it is DISABLED.
        updateStateUi(currentState)
        // Observed with this activity as owner, so deliveries stop once the activity is destroyed.
        vpnViewModel.stateLiveData.observe(this) { state ->
            Logger.log("jdoe", "state change $state")
            // Null deliveries and repeats of currentState are ignored. currentState is updated
            // before the when, so a state outside the three handled ones is remembered but changes
            // no UI.
            if (state != currentState && state != null) {
                currentState = state
                when (state) {
                    VpnStateService.State.DISABLED -> {
                        // MyApplication.ready is false after any disconnect and becomes true again
                        // on CONNECTED.
                        MyApplication.ready = false
                        // A disconnect with an error state logs stateChange with state error and
                        // the error name; a clean one logs state disconnect. Either way the
                        // disconnect event with the connected time follows.
                        if (vpnViewModel.getErrorState() != VpnStateService.ErrorState.NO_ERROR) {
                            // failed
                            val region = vpnViewModel.regionId

                            val params = HashMap<String, String?>()
                            params["region"] = region
                            params["state"] = "error"
                            params["error_code"] = vpnViewModel.getErrorState().name
                            val bundle = Bundle()
                            var mix = ""
                            for (key in AnalyticsTracker.getCommonParams().keys) {
                                val value = AnalyticsTracker.getCommonParams()[key]
                                bundle.putString(key, value)
                                mix += value + ","
                            }
                            for (i in params.keys) {
                                val s = params[i]
                                bundle.putString(i, s)
                                mix += "$s,"
                            }
                            val country =
                                RemoteConfigPrefs.getInstance(MyApplication.application!!)
                                    .userCountry
                            bundle.putString(
                                "ip_country",
                                country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
                            bundle.putString(
                                "users_type",
                                if (UserManager2.isVip) "vip" else "common"
                            )
                            bundle.putString(
                                "local_time",
                                "" + DateFormat.format("HH", System.currentTimeMillis())
                            )
                            bundle.putString(
                                "mix",
                                mix + (if (UserManager2.isVip) "vip" else "common") + ","
                                        + DateFormat.format(
                                    "HH",
                                    System.currentTimeMillis()
                                ) + ","
                            )

                            Logger.log("stateChange", "" + bundle)
                            try {
                                val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                                fa.logEvent("stateChange", bundle)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            Logger.log("jdoe", "influx disconnect error")
                        } else {
                            Logger.log("jdoe", "influx disconnect normal")
                            // Clean disconnect: same event name as the error branch, told apart by
                            // the state value disconnect and the absence of error_code.
                            val params = HashMap<String, String?>()
                            params["region"] = vpnViewModel.regionId
                            params["state"] = "disconnect"

                            val bundle = Bundle()
                            var mix = ""
                            for (key in AnalyticsTracker.getCommonParams().keys) {
                                val value = AnalyticsTracker.getCommonParams()[key]
                                bundle.putString(key, value)
                                mix += value + ","
                            }
                            for (i in params.keys) {
                                val s = params[i]
                                bundle.putString(i, s)
                                mix += "$s,"
                            }
                            val country =
                                RemoteConfigPrefs.getInstance(MyApplication.application!!)
                                    .userCountry
                            bundle.putString(
                                "ip_country",
                                country.takeUnless { it.isNullOrEmpty() }
                                    ?: "defalut")
                            bundle.putString(
                                "users_type",
                                if (UserManager2.isVip) "vip" else "common"
                            )
                            bundle.putString(
                                "local_time",
                                "" + DateFormat.format("HH", System.currentTimeMillis())
                            )
                            bundle.putString(
                                "mix",
                                mix + (if (UserManager2.isVip) "vip" else "common") + ","
                                        + DateFormat.format(
                                    "HH",
                                    System.currentTimeMillis()
                                ) + ","
                            )

                            Logger.log("stateChange", "" + bundle)
                            try {
                                val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                                fa.logEvent("stateChange", bundle)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Whole minutes since the last CONNECTED by integer division: 150000 ms
                        // gives 150 s and then 2 minutes.
                        val connectedMinutes = (System.currentTimeMillis() - lastConnectTime) / 1000 / 60
                        val params = HashMap<String, String?>()
                        params["time"] = connectedMinutes.toString()
                        val bundle = Bundle()
                        var mix = ""
                        for (key in AnalyticsTracker.getCommonParams().keys) {
                            val value = AnalyticsTracker.getCommonParams()[key]
                            bundle.putString(key, value)
                            mix += value + ","
                        }
                        for (i in params.keys) {
                            val s = params[i]
                            bundle.putString(i, s)
                            mix += "$s,"
                        }
                        val country =
                            RemoteConfigPrefs.getInstance(MyApplication.application!!)
                                .userCountry
                        bundle.putString(
                            "ip_country",
                            country.takeUnless { it.isNullOrEmpty() } ?: "defalut"
                        )
                        bundle.putString(
                            "users_type",
                            if (UserManager2.isVip) "vip" else "common"
                        )
                        bundle.putString(
                            "local_time",
                            "" + DateFormat.format("HH", System.currentTimeMillis())
                        )
                        bundle.putString(
                            "mix",
                            mix + (if (UserManager2.isVip) "vip" else "common") + ","
                                    + DateFormat.format("HH", System.currentTimeMillis()) + ","
                        )

                        Logger.log("disconnect", "" + bundle)
                        try {
                            val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                            fa.logEvent("disconnect", bundle)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The screen updates only after all disconnect events have been built and
                        // logged.
                        updateStateUi(state)
                    }
                    // Logs the connecting state with the region id, then shows the loading dialog
                    // and animation.
                    VpnStateService.State.CONNECTING -> {
                        val params = HashMap<String, String?>()
                        params["region"] = vpnViewModel.regionId
                        params["state"] = "connecting"
                        val bundle = Bundle()
                        var mix = ""
                        for (key in AnalyticsTracker.getCommonParams().keys) {
                            val value = AnalyticsTracker.getCommonParams()[key]
                            bundle.putString(key, value)
                            mix += value + ","
                        }
                        for (i in params.keys) {
                            val s = params[i]
                            bundle.putString(i, s)
                            mix += "$s,"
                        }
                        val country =
                            RemoteConfigPrefs.getInstance(MyApplication.application!!)
                                .userCountry
                        bundle.putString(
                            "ip_country",
                            country.takeUnless { it.isNullOrEmpty() } ?: "defalut"
                        )
                        bundle.putString(
                            "users_type",
                            if (UserManager2.isVip) "vip" else "common"
                        )
                        bundle.putString(
                            "local_time",
                            "" + DateFormat.format("HH", System.currentTimeMillis())
                        )
                        bundle.putString(
                            "mix",
                            mix + (if (UserManager2.isVip) "vip" else "common") + ","
                                    + DateFormat.format("HH", System.currentTimeMillis()) + ","
                        )

                        Logger.log("stateChange", "" + bundle)
                        try {
                            val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
                            fa.logEvent("stateChange", bundle)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        updateStateUi(state)
                    }
                    // When FirebaseConfigHelper.configEnabled is false it fetches remote config
                    // and logs the outcome; every CONNECTED then marks the app ready, records the
                    // connect time, updates the screen and schedules an ad.
                    VpnStateService.State.CONNECTED -> {

                        if (!FirebaseConfigHelper.configEnabled) {
                            var params = HashMap<String, String?>()
                            // fetchResult stays 0 unless the fetch succeeds, in which case the
                            // listener sets it to 1 before logging; the exception path logs 0.
                            var fetchResult = 0
                            // Local function capturing params and fetchResult, so the value
                            // written by the completion listener is the one sent in
                            // featch_firebase.
                            fun logFetchResult() {
                                params["result"] = "" + fetchResult
                                val bundle = Bundle()
                                var mix = ""
                                for (key in AnalyticsTracker.getCommonParams().keys) {
                                    val value = AnalyticsTracker.getCommonParams()[key]
                                    bundle.putString(key, value)
                                    mix += value + ","
                                }
                                for (i in params.keys) {
                                    val s = params[i]
                                    bundle.putString(i, s)
                                    mix += "$s,"
                                }
                                val country =
                                    RemoteConfigPrefs.getInstance(MyApplication.application!!)
                                        .userCountry
                                bundle.putString(
                                    "ip_country",
                                    country.takeUnless { it.isNullOrEmpty() } ?: "defalut"
                                )
                                bundle.putString(
                                    "users_type",
                                    if (UserManager2.isVip) "vip" else "common"
                                )
                                bundle.putString(
                                    "local_time",
                                    "" + DateFormat.format("HH", System.currentTimeMillis())
                                )
                                bundle.putString(
                                    "mix",
                                    mix + (if (UserManager2.isVip) "vip" else "common") + ","
                                            + DateFormat.format("HH", System.currentTimeMillis()) + ","
                                )


                                Logger.log("featch_firebase", "" + bundle)
                                try {
                                    val utilFb = FirebaseAnalytics.getInstance(MyApplication.application!!)
                                    utilFb.logEvent("featch_firebase", bundle)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                            try {
                                Logger.log("fetchFirebaseConfig", "0")
                                var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                                // A minimum fetch interval of 3600 seconds means a fetch within an
                                // hour of the last successful one is answered from the cached
                                // values instead of the network.
                                val configSettings = FirebaseRemoteConfigSettings.Builder()
                                    .setMinimumFetchIntervalInSeconds(3600)
                                    .build()
                                remoteConfig.setConfigSettingsAsync(configSettings)
                                // fetchAndActivate completes asynchronously; the listener logs
                                // the event once the result is known.
                                remoteConfig.fetchAndActivate()
                                    .addOnCompleteListener(OnCompleteListener<Boolean?> { task ->
                                        if (task.isSuccessful) {
                                            Logger.log("fetchFirebaseConfig", "1")
                                            val updated = task.result
                                            Logger.log(
                                                "fetchFirebaseConfig",
                                                "Fetch and activate succeeded: $updated"
                                            )
                                            // On success FirebaseConfigHelper.featchFirebaseConfig
                                            // runs and fetchResult becomes 1 before the event is
                                            // logged; a failed task logs 0.
                                            FirebaseConfigHelper.featchFirebaseConfig()
                                            fetchResult = 1
                                        } else {
                                            Logger.log("fetchFirebaseConfig", "2")
                                        }
                                        logFetchResult()
                                    })
                            } catch (e: Exception) {
                                Logger.log("fetchFirebaseConfig", "3")
                                // A synchronous exception sets configEnabled to false and logs
                                // result 0 at once, without waiting for the listener.
                                FirebaseConfigHelper.configEnabled = false
                                e.printStackTrace()
                                logFetchResult()
                            }

                        }
                        MyApplication.ready = true
                        // Read by the DISABLED branch to compute the connected minutes.
                        lastConnectTime = System.currentTimeMillis()
                        updateStateUi(state)
                        // getLong returns 0 for an absent key, so an unset wait_ad_time gives a
                        // 1000 ms delay; any other value is used as milliseconds.
                        var waitTime = FirebaseRemoteConfig.getInstance().getLong("wait_ad_time")
                        if (waitTime == 0L) {
                            waitTime = 1000
                        }
                        Logger.log("jdoe", "wait ad time : $waitTime")
                        // The isFinishing check keeps the delayed ad from running on an activity
                        // that is closing.
                        handler.postDelayed({
                            if (!isFinishing) {
                                HomeAdController.showAdOnHome(this)
                            }
                        }, waitTime)
                    }
                    else -> {}
                }
            }
        }

        // Logs a MainActivity event with the source extra from the launching intent; an absent
        // extra becomes a null param, written as null in mix.
        val source = getIntent().getStringExtra("source")
        val params = HashMap<String, String?>()
        params["source"] = source
        val bundle = Bundle()
        var mix = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            mix += value + ","
        }
        for (i in params.keys) {
            val s = params[i]
            bundle.putString(i, s)
            mix += "$s,"
        }
        val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        bundle.putString("ip_country", country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
        bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
        bundle.putString("local_time", "" + DateFormat.format("HH", System.currentTimeMillis()))
        bundle.putString(
            "mix",
            mix + (if (UserManager2.isVip) "vip" else "common") + ","
                    + DateFormat.format("HH", System.currentTimeMillis()) + ","
        )

        Logger.log("MainActivity", "" + bundle)
        try {
            val fa = FirebaseAnalytics.getInstance(MyApplication.application!!)
            fa.logEvent("MainActivity", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The banner loads only when the attribution result enables it; loadBannerAd applies its
        // own ad config and container checks on top.
        if (AttributionPrefs.getInstance(applicationContext).result.homeBannerShow) {
            loadBannerAd()
        }

        QuestionDialog.show(this)
    }

    /**
     * Creates a new AdView, adds it to the container, sets the unit id and size, then requests an
     * ad. The size is read at this point, so before layout it falls back to the screen width.
     */
    private fun loadBannerAd() {
        if (AdConfig.shouldShowAd() && ad_view_container != null) {
            adView = AdView(this)
            ad_view_container.addView(adView)
            adView.adUnitId = AdConfig.homeBannerId
            adView.setAdSize(getBannerAdSize())
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
        }
    }

    /**
     * Stops the view model's listening when the activity is destroyed; the LiveData observers
     * registered with this owner are removed by the lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("load", "HomeActivity Destory")
        val viewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
        viewModel.stopListening()
    }


    /**
     * Resets the ad flag when the activity is brought back with a new intent, as onCreate does.
     */
    override fun onNewIntent(intent: Intent?) {
        HomeAdController.setAdShowing(false)
        super.onNewIntent(intent)
    }

    /**
     * Returns true without inflating any menu resource.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        when (id) {
            // The home/up press is consumed here and goes no further.
            android.R.id.home -> return true
            R.id.action_servers -> {
                startActivityForResult(Intent(this, RegionActivity::class.java), regionRequestCode)
                return true
            }
            // Both branches start PurchaseActivity and call setAdShowing(true).
            R.id.action_vip -> {
                if (UserManager2.isVip) {
                    val intent = Intent()
                    intent.setClass(this, PurchaseActivity::class.java)
                    startActivity(intent)
                    HomeAdController.setAdShowing(true)
                } else {
                    val intent = Intent()
                    intent.setClass(this, PurchaseActivity::class.java)
                    startActivity(intent)
                    HomeAdController.setAdShowing(true)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        Logger.log("jdoe_activity", "onPause")
        resumed = false
        super.onPause()
    }

    /**
     * resumed is set before the isFinishing check; the update check is posted so it runs after
     * onResume returns and is skipped if the activity started finishing meanwhile. super.onResume
     * runs last.
     */
    override fun onResume() {
        resumed = true
        if (!isFinishing) {
            val viewModel = ViewModelProviders.of(this).get(VpnViewModel::class.java)
            viewModel.refresh()
            handler.post(Runnable {
                if (!isFinishing) {
                    UpdateDialog.checkForUpdate(this)
                }
            })
            RateUsDialog.showIfNeeded(this)
        }

        // These two calls run even when the activity is finishing.
        updateServerInfo()
        HomeAdController.showAdOnHome(this)
        super.onResume()
    }

    /**
     * Shared target of drawer and bottom-sheet items. mix is declared once, but only one branch
     * runs per call, so it starts empty each time.
     */
    fun handleNavItem(id: Int) {
        var mix = ""
        when (id) {
            R.id.vip -> {
                if (UserManager2.isVip) {
                    val intent = Intent()
                    intent.setClass(this, VIPPlanActivity::class.java)
                    startActivity(intent)
                    HomeAdController.setAdShowing(true)
                } else {
                    val intent = Intent()
                    intent.setClass(this, PurchaseActivity::class.java)
                    startActivity(intent)
                    HomeAdController.setAdShowing(true)
                }
            }
            R.id.nav_rate -> {
                var storeUrl = AppUtils.getStoreUrl()
                val packageName = "com.android.vending"
                // When the package named above is installed, the store URL intent is pinned to it;
                // if starting it throws, or the package is absent, the URL opens through
                // AppUtils.openInBrowser.
                if (AppUtils.isPackageInstalled(this, packageName)) {
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                    intent.setPackage(packageName)
                    try {
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        AppUtils.openInBrowser(this, storeUrl)
                    }

                } else {
                    AppUtils.openInBrowser(this, storeUrl)
                }
                // The rate, share and about events carry only the common params plus country, user
                // type and hour, with no event-specific params, so mix here holds just the common
                // values, user type and hour.
                val bundle = Bundle()
                for (key in AnalyticsTracker.getCommonParams().keys) {
                    val value = AnalyticsTracker.getCommonParams()[key]
                    bundle.putString(key, value)
                    mix += value + ","
                }
                val country =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                bundle.putString(
                    "ip_country",
                    country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
                bundle.putString(
                    "users_type",
                    if (UserManager2.isVip) "vip" else "common"
                )
                bundle.putString(
                    "local_time",
                    "" + DateFormat.format("HH", System.currentTimeMillis())
                )
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + "," + DateFormat.format(
                        "HH",
                        System.currentTimeMillis()
                    ) + ","
                )
                try {
                    val utilFb = FirebaseAnalytics.getInstance(MyApplication.application!!)
                    utilFb.logEvent("reate_us_click", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            R.id.nav_share -> {

                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getStoreUrl())
                sendIntent.type = "text/plain"
                // The store URL is sent as plain text through a system chooser titled with
                // share_title.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)))
                val bundle = Bundle()
                for (key in AnalyticsTracker.getCommonParams().keys) {
                    val value = AnalyticsTracker.getCommonParams()[key]
                    bundle.putString(key, value)
                    mix += value + ","
                }
                val country =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                bundle.putString(
                    "ip_country",
                    country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
                bundle.putString(
                    "users_type",
                    if (UserManager2.isVip) "vip" else "common"
                )
                bundle.putString(
                    "local_time",
                    "" + DateFormat.format("HH", System.currentTimeMillis())
                )
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + "," + DateFormat.format(
                        "HH",
                        System.currentTimeMillis()
                    ) + ","
                )
                try {
                    val utilFb = FirebaseAnalytics.getInstance(MyApplication.application!!)
                    utilFb.logEvent("share_click", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Feedback, app-use and FAQ items start their screen with no event and no setAdShowing
            // call.
            R.id.nav_feedback -> {
                val intent = Intent()
                intent.setClass(this, FeedbackActivity::class.java)
                startActivity(intent)
            }
            R.id.app_use -> {
                val intent = Intent()
                intent.setClass(this, AppUseVpnActivity::class.java)
                startActivity(intent)
            }
            // The about event is logged before AboutActivity starts.
            R.id.nav_about -> {

                val bundle = Bundle()
                for (key in AnalyticsTracker.getCommonParams().keys) {
                    val value = AnalyticsTracker.getCommonParams()[key]
                    bundle.putString(key, value)
                    mix += value + ","
                }
                val country =
                    RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
                bundle.putString(
                    "ip_country",
                    country.takeUnless { it.isNullOrEmpty() } ?: "defalut")
                bundle.putString(
                    "users_type",
                    if (UserManager2.isVip) "vip" else "common"
                )
                bundle.putString(
                    "local_time",
                    "" + DateFormat.format("HH", System.currentTimeMillis())
                )
                bundle.putString(
                    "mix",
                    mix + (if (UserManager2.isVip) "vip" else "common") + "," + DateFormat.format(
                        "HH",
                        System.currentTimeMillis()
                    ) + ","
                )
                try {
                    val utilFb = FirebaseAnalytics.getInstance(MyApplication.application!!)
                    utilFb.logEvent("about_click", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


                val intent = Intent()
                intent.setClass(this, AboutActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_faq -> {

                val intent = Intent()
                intent.setClass(this, FAQActivity::class.java)
                startActivity(intent)
            }
        }
    }

}
