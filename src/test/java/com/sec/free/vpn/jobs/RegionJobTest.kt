/*
 * Tests the cloud config fetch and the region picker against the CloudServer that AppHost.up
 * starts. openApp launches the app and waits for the fetch event and the saved disallowed list.
 * openRegions then builds home, clicks its servers button and builds RegionActivity from the
 * Intent started for result. A pick is handed back to home with receiveResult, and home's connect
 * is read from VpnStateService.lastBundle. The two error tests replace the server: one with a
 * local HttpServer found through the CloudServer.URL_PROPERTY system property, and one with a
 * CloudServer built from a different argument.
 */
package com.sec.free.vpn.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.AttributionPrefs
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.PurchaseActivity
import com.sec.free.vpn.activity.RegionActivity
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.analytics2.RegionConfig
import com.sec.free.vpn.config.CloudConfigManager
import com.sec.free.vpn.config.ConfigListener
import com.sec.free.vpn.model.ConfigModel
import com.sec.free.vpn.model.DisAllowApps
import com.sec.free.vpn.user.UserManager2
import com.android.vending.billing.InAppBillingService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.strongswan.android.logic.VpnStateService
import server.CloudServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/** Job 7: the cloud config from the server stand-in and the server region picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class RegionJobTest {
    /**
     * Runs after every test, so each test brings the host up again.
     */
    @After fun tearDown() = AppHost.down()

    /**
     * A getter, so each read fetches the instance for the app that is current at that moment.
     */
    private val prefs get() = RemoteConfigPrefs.getInstance(AppHost.app)

    /** What the config manager told a listener of its own, in order. */
    private val heard = ArrayList<String>()

    /**
     * The listener is added to the manager's single instance. It logs "loaded" with the size of
     * freeRegion, or "error".
     */
    private fun listen() = CloudConfigManager.getInstance().addListener(object : ConfigListener {
        override fun onConfigLoaded(config: ConfigModel) { heard.add("loaded ${config.freeRegion?.size}") }
        override fun onError() { heard.add("error") }
    })

    /** Runs the main looper until [done] holds (the config is fetched on a background thread). */
    private fun until(done: () -> Boolean) {
        // The wait is capped at 15 s and does not fail by itself on a timeout; the assertions that
        // follow do. The last idle lets callbacks posted at the end run.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) { AppHost.idle(20); Thread.sleep(20) }
        AppHost.idle(100)
    }

    /**
     * This returns only the rows the RecyclerView has attached as children.
     */
    private fun rows(activity: Activity, list: Int): List<View> =
        activity.findViewById<RecyclerView>(list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }

    /** The app opened with the network up: its launcher fetches the config and the disallowed-app list. */
    private fun openApp() {
        AppHost.launch()
        // Both the all_api_req event and a non-empty saved disallowed list must be present before
        // the app counts as open.
        until { FirebaseAnalytics.events.any { it.name == "all_api_req" } && !prefs.getDisallowAppsJson().isNullOrEmpty() }
    }

    /** The app opened, then home and its servers button: RegionActivity as home starts it. */
    private fun openRegions(): Triple<ActivityController<HomeActivity>, Intent, RegionActivity> {
        openApp()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.buttons).performClick()
        // The Intent is returned with the others so receiveResult can later match home's request.
        val started = shadowOf(home.get()).nextStartedActivityForResult
        assertEquals(RegionActivity::class.java.name, started.intent.component!!.className)
        val region = Robolectric.buildActivity(RegionActivity::class.java, started.intent).setup().get()
        // The picker counts as ready only when both tabs' lists have rows.
        until { rows(region, R.id.vip_recyclerView).isNotEmpty() && rows(region, R.id.free_recyclerView).isNotEmpty() }
        return Triple(home, started.intent, region)
    }

    @Test fun fetchedConfigFillsBothTabs() {
        val server = AppHost.up()
        listen()
        val region = openRegions().third

        // one request (the launcher's); home and the list read the saved config back (loadLocalConfig)
        assertTrue(server.verifyBodies().single().contains(AppHost.app.packageName))
        // "loaded 3" means three free regions: Optimal Location, Dallas and Nuremberg. It also
        // means the listener heard only one load.
        assertEquals(listOf("loaded 3"), heard)
        val tabs = region.findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Faster servers", "Free servers"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Each VIP row shows two texts, a country and then a city. Five rows give ten texts.
        assertEquals(listOf("United States", "New York", "United Kingdom", "London", "Germany", "Frankfurt", "Japan", "Tokyo", "Singapore", "Singapore"),
            rows(region, R.id.vip_recyclerView).flatMap { AppHost.texts(it) })
        tabs.getTabAt(1)!!.select()
        AppHost.idle(500)
        val free = rows(region, R.id.free_recyclerView)
        // The Optimal Location row shows that label in both of its text views.
        assertEquals(listOf("Optimal Location", "Optimal Location", "United States", "Dallas", "Germany", "Nuremberg"), free.flatMap { AppHost.texts(it) })
        // the stored region (by default free_Optimal Location) is the one marked selected
        assertEquals(listOf(Color.WHITE, Color.BLACK, Color.BLACK), free.map { it.findViewById<AppCompatTextView>(R.id.region_title).currentTextColor })

        // what the fetch saved: the raw config, the Result, the user country and its first_network event
        assertTrue(prefs.getRemoteConfig()!!.isNotEmpty())
        // The saved Result JSON must contain this marker.
        assertTrue(AttributionPrefs.getInstance(AppHost.app).result_json!!.contains("stand-in/splash-in"))
        assertEquals("us", prefs.getUserCountry())
        val names = FirebaseAnalytics.events.map { it.name }
        assertTrue(names.containsAll(listOf("all_api_req_suc", "first_network", "all_api_req")))
        assertEquals("yes", FirebaseAnalytics.events.first { it.name == "all_api_req" }.params.getString("is_success"))
        // The disallowed list is expected in the order the server sent it.
        assertEquals(listOf("com.android.vending", "com.google.android.gms", "com.google.android.apps.maps"), DisAllowApps.createIns().disAllowApps)
    }

    /**
     * The free list starts with Optimal Location, so index 1 is Dallas.
     */
    @Test fun pickingAFreeRegionReturnsItsBundleAndHomeReconnectsThere() {
        AppHost.up()
        val (home, request, region) = openRegions()
        // Dallas (free_us) has one server, 127.0.0.13
        rows(region, R.id.free_recyclerView)[1].performClick()

        assertTrue(region.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(region).resultCode)
        val result = shadowOf(region).resultIntent
        val extras = result.extras!!
        // This throws unless _uuid parses as a UUID, so it checks the format.
        UUID.fromString(extras.getString("_uuid"))
        assertEquals(mapOf("name" to "Dallas", "username" to "stand-in-user", "password" to "stand-in-password",
            "gateway" to "127.0.0.13", "remote_id" to "vpn.stand-in.local", "_id" to "free_us"),
            listOf("name", "username", "password", "gateway", "remote_id", "_id").associateWith { extras.getString(it) })
        // The pick is saved as the region id, the country, the city name and the mode.
        assertEquals(listOf("free_us", "us", "Dallas", "security"),
            listOf(prefs.getNewCurrentRegion(), prefs.getCurrentCountry(), prefs.getCurrentName(), prefs.getCurrentMode()))
        assertEquals("Dallas", FirebaseAnalytics.events.last { it.name == "change_location" }.params.getString("region_name"))

        // Home receives the pick with the same request Intent it started. It is then expected to
        // connect with connectSource set to "server".
        shadowOf(home.get()).receiveResult(request, Activity.RESULT_OK, result)
        until { VpnStateService.lastBundle != null }
        assertEquals("server", RegionConfig.connectSource)
        val sent = VpnStateService.lastBundle!!
        assertEquals(listOf("127.0.0.13", "Dallas", "stand-in-user", "vpn.stand-in.local"),
            listOf(sent.getString("gateway"), sent.getString("name"), sent.getString("username"), sent.getString("remote_id")))
    }

    @Test fun aVipUsersVipPickReturnsItsBundleAndHomeConnectsToIt() {
        AppHost.up()
        // The test waits until the user is VIP before opening the picker, so the VIP rows are
        // built for a VIP user.
        InAppBillingService.addPurchase("free_vpn_pre_year", System.currentTimeMillis())
        UserManager2.checkVip()
        until { UserManager2.isVip() }
        val (home, request, region) = openRegions()
        // Frankfurt (vip_de) has one server, 127.0.0.31
        rows(region, R.id.vip_recyclerView)[2].performClick()

        val result = shadowOf(region).resultIntent
        assertEquals(listOf("127.0.0.31", "vip_de"), listOf(result.getStringExtra("gateway"), result.getStringExtra("_id")))
        shadowOf(home.get()).receiveResult(request, Activity.RESULT_OK, result)
        until { VpnStateService.lastBundle != null }
        assertEquals(listOf("127.0.0.31", "Frankfurt"), listOf(VpnStateService.lastBundle!!.getString("gateway"), VpnStateService.lastBundle!!.getString("name")))
    }

    @Test fun aVipRegionOpensThePurchaseScreenForANonVipUser() {
        AppHost.up()
        val region = openRegions().third
        // Row 0 is United States, a VIP region. A non-VIP user must get the purchase screen, while
        // the picker stays open, returns no result and keeps the stored region unchanged.
        rows(region, R.id.vip_recyclerView)[0].performClick()

        assertEquals(PurchaseActivity::class.java.name, shadowOf(region).nextStartedActivity.component!!.className)
        assertFalse(region.isFinishing)
        assertNull(shadowOf(region).resultIntent)
        assertEquals("free_Optimal Location", prefs.getNewCurrentRegion())
    }

    @Test fun anErrorStatusForTheDisallowedListReachesOnErrorWithNothingSaved() {
        // Port 0 lets the system pick a free loopback port, which the property below then points
        // to.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/pkgjson") { ex ->
            val page = "<html>Not Found</html>".toByteArray()
            ex.sendResponseHeaders(404, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        http.start()
        // The finally block stops the server and clears the property even if the wait throws, so
        // later tests are not left pointing at this port.
        System.setProperty(CloudServer.URL_PROPERTY, "http://127.0.0.1:${http.address.port}")
        try {
            listen()
            CloudConfigManager.getInstance().fetchDisallowApps()
            // The wait ends on the first listener call, whichever it is.
            until { heard.isNotEmpty() }
        } finally {
            http.stop(0)
            System.clearProperty(CloudServer.URL_PROPERTY)
        }
        assertEquals(listOf("error"), heard)
        assertTrue(prefs.getDisallowAppsJson().isNullOrEmpty())
    }

    @Test fun anAnswerThatDoesNotDecodeReachesOnErrorWithNothingSaved() {
        AppHost.up()
        // The running server is replaced, so openApp's request reaches a server whose answer does
        // not decode.
        AppHost.server!!.stop()
        AppHost.server = CloudServer("00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33").start()
        listen()
        openApp()

        // One request reaches the server. The fetch must still count as failed and leave the
        // config, the Result and the country at their empty or default values.
        assertEquals(1, AppHost.server!!.verifyBodies().size)
        assertEquals(listOf("error"), heard)
        assertEquals("no", FirebaseAnalytics.events.first { it.name == "all_api_req" }.params.getString("is_success"))
        assertEquals("", prefs.getRemoteConfig())
        assertEquals("", AttributionPrefs.getInstance(AppHost.app).result_json)
        assertEquals("default", prefs.getUserCountry())
        assertNull(CloudConfigManager.getInstance().loadLocalConfig())
    }
}
