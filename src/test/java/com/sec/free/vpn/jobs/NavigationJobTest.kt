/*
 * Tests, under Robolectric, where each home entry point leads: the drawer items, the navigation
 * sheet's rows, the drawer header and the toolbar actions. It also tests the feedback screen's
 * submit rules, the per-app VPN switch and the About screen's policy rows. A screen change is
 * followed by taking the next started Intent from the shadow activity and building the target
 * activity from that same Intent. The split-tunnelling test first fills the shadow package manager
 * and LauncherApps with fake launcher apps. It then reads the excluded packages from the bundle
 * that VpnStateService.lastBundle holds after a connect.
 */
package com.sec.free.vpn.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Process
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.AboutActivity
import com.sec.free.vpn.activity.AppUseVpnActivity
import com.sec.free.vpn.activity.FAQActivity
import com.sec.free.vpn.activity.FeedbackActivity
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.activity.PrivacyPolicyActivity
import com.sec.free.vpn.activity.PurchaseActivity
import com.sec.free.vpn.activity.RegionActivity
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.viewmodel.VpnViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.strongswan.android.logic.VpnStateService

/** Job 10: home's navigation, feedback, app use (split tunnelling), FAQ and about. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {
    /**
     * Runs after every test, so each test starts from a host that AppHost.up brings up again.
     */
    @After fun tearDown() = AppHost.down()

    /**
     * The host must be up before setup() runs HomeActivity's create, start and resume.
     */
    private fun home(): HomeActivity {
        AppHost.up()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Each call removes one Intent from the shadow's queue, so the checks must read starts in the
     * order the screens started them.
     */
    private fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

    /**
     * Building the target from the started Intent passes its extras on to the new screen.
     */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        val intent = started(from)
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * The drawer pass covers seven ids and the sheet pass covers six, with no vip. Rate, share and
     * about therefore each fire twice, and the event count below expects that.
     */
    @Test fun eachNavItemStartsItsScreenOrIntent() {
        val home = home()
        val screens = mapOf(R.id.vip to PurchaseActivity::class.java, R.id.nav_feedback to FeedbackActivity::class.java,
            R.id.app_use to AppUseVpnActivity::class.java, R.id.nav_faq to FAQActivity::class.java, R.id.nav_about to AboutActivity::class.java)
        // Rate must be a VIEW Intent on the store URL. Share must be a chooser whose wrapped
        // Intent carries that URL as its text. Every other id is looked up in screens.
        fun check(id: Int) {
            val intent = started(home)
            when (id) {
                R.id.nav_rate -> assertEquals(Intent.ACTION_VIEW to AppUtils.getStoreUrl(), intent.action to intent.dataString)
                R.id.nav_share -> assertEquals(Intent.ACTION_CHOOSER to AppUtils.getStoreUrl(), intent.action to
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
                else -> assertEquals(screens[id]?.name, intent.component?.className)
            }
        }
        val drawer = home.findViewById<NavigationView>(R.id.nav_view)
        for (id in listOf(R.id.vip, R.id.nav_rate, R.id.nav_share, R.id.nav_feedback, R.id.app_use, R.id.nav_faq, R.id.nav_about)) {
            // The idle after each action lets work posted by the click run before the started
            // Intent is read.
            drawer.menu.performIdentifierAction(id, 0)
            AppHost.idle(300)
            check(id)
        }
        for (id in listOf(R.id.nav_rate, R.id.app_use, R.id.nav_share, R.id.nav_faq, R.id.nav_about, R.id.nav_feedback)) {
            // The sheet is shown again on every pass, so the latest dialog is this pass's sheet.
            // The sheet must be closed after its row is clicked.
            home.showNavigationSheet()
            val sheet = ShadowDialog.getLatestDialog()
            sheet.findViewById<View>(id).performClick()
            AppHost.idle()
            check(id)
            assertFalse(sheet.isShowing)
        }
        // The event names are compared as spelled in the code. Each of the three is logged once
        // per pass, which gives 2 each.
        assertEquals(listOf(2, 2, 2), listOf("reate_us_click", "share_click", "about_click").map { n -> FirebaseAnalytics.events.count { it.name == n } })
        // the VIP header and the toolbar's actions
        drawer.getHeaderView(0).performClick()
        check(R.id.vip)
        shadowOf(home).clickMenuItem(R.id.action_vip)
        check(R.id.vip)
        shadowOf(home).clickMenuItem(R.id.action_servers)
        assertEquals(RegionActivity::class.java.name, started(home).component?.className)
        // rate goes to the store app once it is installed
        shadowOf(home.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        drawer.menu.performIdentifierAction(R.id.nav_rate, 0)
        AppHost.idle(300)
        assertEquals("com.android.vending", started(home).`package`)

        // FAQ is opened once more, this time through open, so the screen's toolbar title can be
        // checked.
        drawer.menu.performIdentifierAction(R.id.nav_faq, 0)
        AppHost.idle(300)
        val faq = open(home, FAQActivity::class.java)
        assertEquals(faq.getString(R.string.menu_faq), faq.supportActionBar?.title)
    }

    /**
     * The offline check comes first: with no active network, submit shows the required toast
     * before the message is looked at. Online but with an empty message, it shows the no-message
     * toast and the screen stays open.
     */
    @Test fun feedbackNeedsANetworkAndAMessageThenThanksAndCloses() {
        AppHost.up()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val manager = feedback.applicationContext.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        fun submit(): String? {
            shadowOf(feedback).clickMenuItem(R.id.feedback_submit)
            return ShadowToast.getTextOfLatestToast()
        }
        // The current network info is saved here so it can be put back after the offline check.
        val online = manager.activeNetworkInfo
        network.setActiveNetworkInfo(null)
        assertEquals(feedback.getString(R.string.feedback_toast_required), submit())
        network.setActiveNetworkInfo(online)
        assertEquals(feedback.getString(R.string.feedback_toast_no_message), submit())
        assertFalse(feedback.isFinishing)

        val rows = listOf(R.id.feed_problem_group_q1, R.id.feed_problem_group_q2, R.id.feed_problem_group_q3)
            .map { feedback.findViewById<AppCompatCheckedTextView>(it) }
        // Clicking all three rows and then the third again leaves it unchecked. This shows that
        // each row toggles.
        rows.forEach { it.performClick() }
        rows[2].performClick()
        assertEquals(listOf(true, true, false), rows.map { it.isChecked })
        feedback.findViewById<AppCompatEditText>(R.id.feed_user_email).setText("user@mail.example")
        feedback.findViewById<AppCompatEditText>(R.id.feed_problem_message).setText("Slow at night")
        // Neither rejected submit may log a feedback event.
        assertTrue("rejected submits send none", FirebaseAnalytics.events.none { it.name == "feedback" })
        assertEquals(feedback.getString(R.string.feedback_toast_thank), submit())
        assertTrue(feedback.isFinishing)
        // The count is 3, one submit_feedback event for each of the three submits, including the
        // two that were rejected.
        assertEquals(3, FirebaseAnalytics.events.count { it.name == "submit_feedback" })
        // The problem string expected here starts with the email, then holds the two checked rows'
        // texts joined by '&', and ends with an empty field and the message.
        assertEquals("email:user@mail.example&${rows[0].text}&${rows[1].text}&&others:Slow at night",
            FirebaseAnalytics.events.single { it.name == "feedback" }.params.getString("problem"))
    }

    /**
     * The host's part: an installed app with a MAIN/LAUNCHER activity, as the package manager
     * resolves it; then the launcher service lists every such activity, as Android's does.
     */
    private fun install(pkg: String, label: String) {
        // The non-localized label is the name the app list is expected to show, so its case is
        // kept as given, as with "notes".
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val main = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo; exported = true }
        val pm = shadowOf(AppHost.app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        // The activity gets a MAIN/LAUNCHER filter so that the queryIntentActivities call in
        // publishLaunchers resolves it.
        pm.addOrUpdateActivity(main)
        pm.addIntentFilterForActivity(ComponentName(pkg, main.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Each activity the package manager resolves for MAIN/LAUNCHER is wrapped and registered with
     * the shadow LauncherApps under the current user. It must run after install and before any
     * package is removed.
     */
    private fun publishLaunchers() {
        val user = Process.myUserHandle()
        val launcher = shadowOf(AppHost.app.getSystemService(LauncherApps::class.java))
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (found in AppHost.app.packageManager.queryIntentActivities(main, 0)) {
            val internal = LauncherActivityInfoInternal(found.activityInfo, IncrementalStatesInfo(false, 1f, 0L), user)
            // LauncherActivityInfo is built by reflection from the context and the internal info,
            // and then added to the shadow launcher service.
            launcher.addActivity(user, ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
                from(Context::class.java, AppHost.app), from(LauncherActivityInfoInternal::class.java, internal)))
        }
    }

    /**
     * A package is removed after publishLaunchers, so the launcher still lists it but the package
     * manager no longer knows it. The app list is expected to leave it out.
     */
    @Test fun anAppSwitchedOffIsLeftOutOfTheNextConnectAndBackOnItIsNot() {
        install("org.example.notes", "notes")
        install("org.example.atlas", "Atlas")
        install("org.example.gone", "Gone")
        publishLaunchers()
        // still listed by the launcher, but no longer known to the package manager (just removed)
        shadowOf(AppHost.app.packageManager).removePackage("org.example.gone")
        val home = home()
        val vm = ViewModelProviders.of(home).get(VpnViewModel::class.java)
        // Connecting needs the view model's config, so the test waits for it first.
        AppHost.until("the config") { vm.config != null }

        // Each call opens the app-use screen afresh from the drawer and flips only the notes row's
        // switch. It checks the switch's state before and after the click.
        fun switchNotes(on: Boolean) {
            home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.app_use, 0)
            AppHost.idle(300)
            val appUse = open(home, AppUseVpnActivity::class.java)
            val list = appUse.findViewById<RecyclerView>(R.id.app_use_vpn_list)
            AppHost.until("the app list") { list.adapter!!.itemCount > 0 }
            // The list is measured and laid out at 1080x1920 so that the RecyclerView binds rows
            // that getChildAt can return.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            // this app is not listed; the others by first letter, whatever its case
            assertEquals(listOf("Atlas", "notes"), rows.map { it.findViewById<TextView>(R.id.item_app_name).text.toString() })
            // The rows are sorted Atlas then notes, so rows[1] is notes.
            val switch = rows[1].findViewById<SwitchCompat>(R.id.item_switch)
            assertEquals(!on, switch.isChecked)
            switch.performClick()
            assertEquals(on, switch.isChecked)
            appUse.finish()
        }
        // lastBundle is cleared first so the wait only ends on the bundle from this connect.
        fun connectedWithout(): List<String?> {
            VpnStateService.lastBundle = null
            home.findViewById<View>(R.id.cs_btm_group).performClick()
            AppHost.until("the connect") { VpnStateService.lastBundle != null && vm.isConnected() }
            return VpnStateService.lastBundle!!.getStringArrayList("dis_allow_apps")!!
        }

        switchNotes(on = false)
        assertTrue("org.example.notes" in connectedWithout())
        // Clicking the same control while connected disconnects. The wait lets the next connect
        // start from the disconnected state.
        home.findViewById<View>(R.id.cs_btm_group).performClick()
        AppHost.until("the disconnect") { !vm.isConnected() }
        switchNotes(on = true)
        assertFalse("org.example.notes" in connectedWithout())
        // switchNotes runs twice, and the test expects two such events in total.
        assertEquals(2, FirebaseAnalytics.events.count { it.name == "app use click" })
    }

    /**
     * Each About row must open PrivacyPolicyActivity with its own toolbar title and load the page
     * named in its triple.
     */
    @Test fun aboutRowsOpenThePolicyScreenWithItsTwoTitles() {
        AppHost.up()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        for ((row, title, page) in listOf(Triple(R.id.about_privacy_policy, R.string.activity_toolbar_title_policy, "privacy-policy"),
                Triple(R.id.about_terms_of_use, R.string.about_term_use, "terms-of-use"))) {
            about.findViewById<View>(row).performClick()
            val policy = open(about, PrivacyPolicyActivity::class.java)
            assertEquals(about.getString(title), policy.supportActionBar?.title)
            assertEquals("https://docs.example/$page.html", shadowOf(policy.findViewById<WebView>(R.id.policy_webview)).lastLoadedUrl)
        }
    }
}
