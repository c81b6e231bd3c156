/*
 * Tests home's connect flow and related views against the local CloudServer that AppHost.up starts
 * and returns, so config fetches and influx lines go to it. home() builds HomeActivity and waits
 * until VpnViewModel holds a config; a tap before that takes the fetch path, which one test covers
 * on its own. A connect is observed through the tip text, the StateView,
 * VpnStateService.lastBundle and logged FirebaseAnalytics events. The other tests cover a missing
 * network, a refused VPN permission, disallowed apps, mode switches, the arc views, stopping
 * animators, and the result screen's timer, stars and share.
 */
package com.sec.free.vpn.jobs

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.activity.ResultActivity
import com.sec.free.vpn.activity.result.ResultFragment
import com.sec.free.vpn.dialog.ConnectingDialog
import com.sec.free.vpn.recyleview.item.MockModeType
import com.sec.free.vpn.ui.ArcProgress
import com.sec.free.vpn.ui.ArcProgress2
import com.sec.free.vpn.ui.StateView
import com.sec.free.vpn.util.FirebaseConfigHelper
import com.sec.free.vpn.viewmodel.VpnViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import server.CloudServer

/** Job 8: the home screen connects, disconnects and switches modes; the result screen rates. */
@RunWith(RobolectricTestRunner::class)
class HomeJobTest {
    /**
     * The server from AppHost.up; tests read the influx lines and verify bodies it has received.
     */
    private lateinit var server: CloudServer

    @Before fun setUp() { server = AppHost.up() }
    @After fun tearDown() = AppHost.down()

    /** Home on a fresh install, once it has its config from the stand-in server. */
    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val vm = ViewModelProviders.of(home).get(VpnViewModel::class.java)
        // Runs the looper until the config LiveData holds a value, so the taps that follow take
        // the direct connect path.
        AppHost.until("the config") { vm.configLiveData.value != null }
        return home
    }

    /**
     * The tip text is the tests' main view of connection state: connect_warning while connecting,
     * connected, and tap_connect when idle.
     */
    private fun tip(home: HomeActivity) = home.findViewById<TextView>(R.id.tip_text).text.toString()

    private fun tapConnect(home: HomeActivity) {
        home.findViewById<View>(R.id.state_view).performClick()
        AppHost.idle()
    }

    @Test fun connectSendsRegionProfileAndOpensResult() {
        // Turns influx reporting on and points it at the local server, so the connect report lands
        // where the test can read it.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("update_influx" to true, "influxdb_url" to server.url()))
        val home = home()
        home.findViewById<View>(R.id.state_view).performClick()
        // Runs main-looper tasks one at a time and stops as soon as the tip reads connect_warning,
        // so the connecting dialog can be seen before the connect completes.
        while (tip(home) != home.getString(R.string.connect_warning)) shadowOf(Looper.getMainLooper()).runOneTask()
        val connecting = ShadowDialog.getLatestDialog() as ConnectingDialog
        assertTrue("shown while connecting", connecting.isShowing)
        AppHost.idle()
        assertFalse("gone once connected", connecting.isShowing)
        assertEquals(home.getString(R.string.connected), tip(home))
        assertEquals("Optimal Location", home.findViewById<TextView>(R.id.server_name).text.toString())
        val bundle = VpnStateService.lastBundle!!
        // Either of two gateway addresses is accepted, since the shown code does not fix which one
        // is picked.
        assertTrue(bundle.getString("gateway") in listOf("127.0.0.2", "127.0.0.3"))
        assertEquals("Optimal Location", bundle.getString("name"))
        assertEquals("stand-in-user", bundle.getString("username"))
        assertEquals("stand-in-password", bundle.getString("password"))
        assertEquals("vpn.stand-in.local", bundle.getString("remote_id"))
        assertEquals(1, FirebaseAnalytics.events.count { it.name == "all_connect" && it.params.getString("is_success") == "yes" })
        AppHost.idle(1000)
        // The result screen opens within 1000 ms; any() walks all started intents because others
        // may have been started too.
        assertTrue(generateSequence { shadowOf(home).nextStartedActivity }.any { it.component?.className == ResultActivity::class.java.name })
        AppHost.until("the influx line") { server.influxLines().isNotEmpty() }
        // Influx line format: measurement connect2, tag host = the gateway and tag region with its
        // space turned into "_" (Optimal Location → Optimal_Location), with fields ending
        // click=1,success=1,failed=0,disCon=0.
        assertTrue(server.influxLines()[0], server.influxLines()[0].startsWith("connect2,host=${bundle.getString("gateway")},region=Optimal_Location,"))
        assertTrue(server.influxLines()[0].endsWith("click=1,success=1,failed=0,disCon=0"))
    }

    @Test fun tapWhileConnectedDisconnects() {
        val home = home()
        tapConnect(home)
        assertEquals(home.getString(R.string.connected), tip(home))
        assertTrue(home.findViewById<StateView>(R.id.state_view).isConnected())
        // Clearing events here leaves only those from the disconnect tap.
        FirebaseAnalytics.events.clear()
        tapConnect(home)
        assertEquals(home.getString(R.string.tap_connect), tip(home))
        assertFalse(home.findViewById<StateView>(R.id.state_view).isConnected())
        assertEquals(home.getString(R.string.con_to_vpn), home.findViewById<TextView>(R.id.tv_con_state).text.toString())
        val events = FirebaseAnalytics.events
        assertTrue(events.any { it.name == "click_connected" })
        assertTrue(events.any { it.name == "stateChange" && it.params.getString("state") == "disconnect" })
        // A stop by the user is no failed attempt.
        assertTrue(events.none { it.name == "all_connect" })
    }

    @Test fun aRemoteConfigFetchOnConnectLogsItsResultOnceKnown() {
        // configEnabled is set to false before home is built; the connect then logs two
        // featch_firebase events, both with result "1".
        FirebaseConfigHelper.configEnabled = false
        val home = home()
        FirebaseAnalytics.events.clear()
        tapConnect(home)
        assertEquals(home.getString(R.string.connected), tip(home))
        assertEquals(listOf("1", "1"), FirebaseAnalytics.events.filter { it.name == "featch_firebase" }.map { it.params.getString("result") })
    }

    @Test fun noNetworkShowsDialogAndConnectsNothingThenConnectsOnceOnline() {
        val cm = AppHost.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps the current network info so it can be restored after simulating no network.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tapConnect(home)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(home.getString(R.string.no_intent_dialog_content),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Without a network, no profile reaches VpnStateService and the server records no verify
        // bodies.
        assertNull(VpnStateService.lastBundle)
        assertTrue(server.verifyBodies().isEmpty())
        assertEquals(home.getString(R.string.tap_connect), tip(home))
        // Back online without a config: the tap fetches one and the connect resumes when it arrives.
        shadowOf(cm).setActiveNetworkInfo(online)
        tapConnect(home)
        // This home was built without waiting for a config, so the tap fetches one, and the
        // connect carries on when it arrives.
        AppHost.until("the resumed connect") { VpnStateService.lastBundle != null }
        AppHost.idle()
        assertEquals(home.getString(R.string.connected), tip(home))
    }

    @Test fun refusedVpnPermissionConnectsNothingAndAsksAgainOnTheNextTap() {
        // A non-null prepare intent means VPN permission must be asked for, so the first tap
        // starts that request for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val home = home()
        tapConnect(home)
        // Answering with RESULT_CANCELED brings up the "Dialog" fragment with the no-permission
        // text, and no profile is sent.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        AppHost.idle()
        val refused = home.supportFragmentManager.findFragmentByTag("Dialog") as DialogFragment
        assertTrue(AppHost.texts(refused.dialog!!.window!!.decorView).contains(home.getString(R.string.vpn_not_supported_no_permission)))
        assertNull(VpnStateService.lastBundle)
        refused.dismiss()
        // The next tap asks for permission again, and RESULT_OK lets this connect finish.
        tapConnect(home)
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        AppHost.idle()
        assertEquals(home.getString(R.string.connected), tip(home))
    }

    @Test fun disallowBtAddsBrowsersToTheStoredDisallowedApps() {
        RemoteConfigPrefs.getInstance(AppHost.app).setDisallowAppsJson("[\"com.example.bank\"]")
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply {
            packageName = "com.example.browser"; name = "Browser"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.browser" } } }
        // Registers an app that handles a browsable VIEW of a .torrent file; with disallow_bt on,
        // its package is appended after the stored entry in dis_allow_apps.
        shadowOf(AppHost.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("file:///haha/haha.torrent")).addCategory(Intent.CATEGORY_BROWSABLE), browser)
        val home = home()
        AttributionPrefs.getInstance(AppHost.app).result.disallow_bt = true
        tapConnect(home)
        assertEquals(listOf("com.example.bank", "com.example.browser"), VpnStateService.lastBundle!!.getStringArrayList("dis_allow_apps"))
    }

    @Test fun modeSwitchStoresAtOnceWhenDisconnectedAndAsksFirstWhenConnected() {
        val home = home()
        // While disconnected, tv_cat_3 stores "streaming" at once, underlines that tab and
        // connects nothing.
        home.findViewById<View>(R.id.tv_cat_3).performClick()
        AppHost.idle()
        assertEquals("streaming", RemoteConfigPrefs.getInstance(home).getCurrentMode())
        assertTrue(home.findViewById<TextView>(R.id.tv_cat_3).paint.isUnderlineText)
        assertEquals(home.getString(R.string.model_sec_proxy), MockModeType.getModeLabel(MockModeType.SECURITY))
        assertNull(VpnStateService.lastBundle)
        tapConnect(home)
        val first = VpnStateService.lastBundle
        home.findViewById<View>(R.id.tv_cat_2).performClick()
        AppHost.idle()
        // While connected, a mode tap first shows a confirm dialog and keeps the old mode; only
        // Positive stores "game" and reconnects with a new bundle.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("streaming", RemoteConfigPrefs.getInstance(home).getCurrentMode())
        assertEquals(home.getString(R.string.connected), tip(home))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals("game", RemoteConfigPrefs.getInstance(home).getCurrentMode())
        assertTrue(home.findViewById<TextView>(R.id.tv_cat_2).paint.isUnderlineText)
        assertTrue(VpnStateService.lastBundle !== first)
        assertEquals(home.getString(R.string.connected), tip(home))
    }

    /**
     * Native graphics make the bitmap hold real drawn pixels, so getPixel can read its colour.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun arcProgress2MeasuresAtZeroSizeThenCoversItsInside() {
        val arc = ArcProgress2(AppHost.app)
        // a scrolling container first asks with an unspecified, zero size
        arc.measure(0, 0)
        // After the zero-size pass, an exact 400×100 measure must still build rectBitmap, with its
        // centre pixel (200, 50) in the main background colour.
        arc.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        assertEquals(AppHost.app.getColor(R.color.main_bg_color), arc.rectBitmap.getPixel(200, 50))
    }

    @Test fun endlessAnimatorsStopWhenDoneOrDetached() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val state = home.findViewById<StateView>(R.id.state_view)
        val parent = state.parent as ViewGroup
        // ArcProgress starts its animations before it is attached; arc2 goes loading, then
        // finished, which stops its rotation, then loading again.
        val arc = ArcProgress(home).apply { startAnimations() }
        val arc2 = ArcProgress2(home)
        parent.addView(arc)
        parent.addView(arc2)
        arc2.showLoading()
        arc2.showFinish()
        assertFalse(arc2.rotateAnim.isRunning)
        arc2.showLoading()
        state.startConnectingAnimation()
        // Removing each view from its parent has to stop its running animator.
        listOf(state, arc, arc2).forEach { parent.removeView(it) }
        assertEquals(listOf(false, false, false), listOf(state.connectingAnimation.isRunning, arc.rotateAnim.isRunning, arc2.rotateAnim.isRunning))
    }

    @Test fun resultScreenStarsAndShare() {
        // The result screen gets the region, server IP and country code as extras and passes them
        // to its fragment as arguments.
        val result = Robolectric.buildActivity(ResultActivity::class.java, Intent(AppHost.app, ResultActivity::class.java)
            .putExtra("region_name", "Dallas").putExtra("server_ip", "127.0.0.13").putExtra("country_code", "us")).setup().get()
        AppHost.idle()
        val args = result.supportFragmentManager.findFragmentById(R.id.container)!!.requireArguments()
        assertEquals(listOf("Dallas", "127.0.0.13", "us"), listOf("region_name", "server_ip", "country_code").map { args.getString(it) })
        // what the fragment manager does to restore a result fragment after a recreation
        FragmentFactory().instantiate(result.classLoader, ResultFragment::class.java.name)
        val time = result.findViewById<TextView>(R.id.connect_time)
        assertEquals("00:00:00", time.text.toString())
        // The connection timer counts up from 00:00:00, so 3000 ms of looper time reads 00:00:03.
        AppHost.idle(3000)
        assertEquals("00:00:03", time.text.toString())
        // Three stars log score "3", and after 1000 ms the second thank-you toast appears; five
        // stars instead open the app's store page.
        result.findViewById<View>(R.id.iv_score3).performClick()
        assertEquals("3", FirebaseAnalytics.events.last { it.name == "rateus_click" }.params.getString("rateus_score"))
        AppHost.idle(1000)
        assertEquals(result.getString(R.string.dialog_score_toast_msg2), ShadowToast.getTextOfLatestToast())
        result.findViewById<View>(R.id.iv_score5).performClick()
        AppHost.idle(1000)
        val store = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=" + result.packageName, store.dataString)
        // Share opens a chooser whose inner intent carries the same store link as EXTRA_TEXT.
        result.findViewById<View>(R.id.share_img).performClick()
        val share = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(store.dataString, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
