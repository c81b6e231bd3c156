/*
 * Checks the dialogs home shows under different remote-config defaults: the question dialog, the
 * update dialog in its forced and cancelable forms, and rate us. Defaults are set with
 * setDefaultsAsync before home is built. Each home() builds a new HomeActivity and idles so
 * dialogs posted on resume appear. Dialogs are found among all shown dialogs by their message or
 * alert title. Their effects are read from logged FirebaseAnalytics events, toasts and started
 * intents.
 */
package com.sec.free.vpn.jobs

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.AppHost
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.HomeActivity.HomeActivity
import com.sec.free.vpn.dialog.RateUsDialog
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 12: the app's dialogs as home shows them: question, update, rate us, VPN not supported. */
@RunWith(RobolectricTestRunner::class)
class DialogsJobTest {
    /**
     * One day in milliseconds, used to back-date the install.
     */
    private val day = 24 * 3600_000L
    private val storeUrl = "https://play.google.com/store/apps/details?id=com.sec.free.vpn"

    @Before fun setUp() { AppHost.up() }
    @After fun tearDown() = AppHost.down()

    private fun home(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        AppHost.idle()
        return home
    }

    /** The dialogs shown so far whose message view (or title view) reads [text]. */
    private fun shown(text: String): List<Dialog> = ShadowDialog.getShownDialogs().filter { d ->
        listOf(android.R.id.message, androidx.appcompat.R.id.alertTitle).any { d.findViewById<TextView>(it)?.text?.toString() == text }
    }

    @Test fun questionShownOnceAfterItsDelayAndAnswerLogged() {
        // Items take the form "label~code"; the list built from this JSON shows 2 of the 3 items,
        // and the entry without a "~" is not among them. dely_day is 3.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("question" to
            """{"question":"Why a VPN?","questionKey":"q_why","items":["Privacy~p","Games~g","bad"],"selection_type":0,"dely_day":3}"""))
        home()
        assertTrue("not before its delay", shown("Why a VPN?").isEmpty())

        // Back-dating the install by 4 days puts it past the 3-day delay, so the next home shows
        // the question.
        RemoteConfigPrefs.getInstance(AppHost.app).setFristInstallTime(System.currentTimeMillis() - 4 * day)
        home()
        val dialog = shown("Why a VPN?").single() as AlertDialog
        assertTrue(dialog.isShowing)
        val list = dialog.listView
        assertEquals(2, list.adapter.count)
        val games = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Games" }
        // Clicks the Games row through its own view so it is checked before Positive confirms the
        // choice.
        list.performItemClick(list.adapter.getView(games, null, list), games, games.toLong())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        val ans = FirebaseAnalytics.events.single { it.name == "question_ans" }.params
        assertEquals("q_why", ans.getString("keyword"))
        // The logged answer is each picked code followed by "&": picking Games gives "g&".
        assertEquals("g&", ans.getString("answer"))
        assertEquals(AppHost.app.getString(R.string.thank_answer), ShadowToast.getTextOfLatestToast())

        home()
        // A third home shows nothing new: a question key that has been shown is not shown again.
        assertEquals("shown once per question key", 1, shown("Why a VPN?").size)

        // A new key with dely_day 0 shows at once; confirming with nothing picked logs the answer
        // as the string "null".
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("question" to
            """{"question":"Where to?","questionKey":"q_where","items":["Home~h","Work~w"],"selection_type":1,"dely_day":0}"""))
        home()
        (shown("Where to?").single() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals("no earlier picks", "null", FirebaseAnalytics.events.last { it.name == "question_ans" }.params.getString("answer"))
        assertTrue("rate us is off by default", FirebaseAnalytics.events.none { it.name == "rateus_dialog" })
    }

    @Test fun forcedUpdateIsNotCancelableAndShownEveryTime() {
        // Setting both the offered and the required version to 1010900 makes the update forced: it
        // is shown on every home, cannot be cancelled, and is logged with cancel "false".
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("update_version" to 1010900, "must_update_veriosn" to 1010900))
        home()
        home()
        val dialogs = shown(AppHost.app.getString(R.string.new_version_dialog_content))
        assertEquals(2, dialogs.size)
        assertFalse(shadowOf(dialogs[1]).isCancelable)
        assertEquals(listOf("false", "false"), FirebaseAnalytics.events.filter { it.name == "update_dialog" }.map { it.params.getString("cancel") })
        (dialogs[1] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // Drains the app's started intents and keeps the last one, the store page opened by the
        // positive button.
        val store = generateSequence { shadowOf(AppHost.app).nextStartedActivity }.last()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(storeUrl, store.dataString)
    }

    @Test fun cancelableUpdateShownOncePerVersion() {
        // An offered version of 1010803 shows no dialog, as the assertion message below states.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("update_version" to 1010803))
        home()
        assertTrue("none below the app's version", shown(AppHost.app.getString(R.string.new_version_dialog_content)).isEmpty())
        // Offered 1010900 with a required 1010803 gives a cancelable dialog, shown only once over
        // two homes and logged once.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("update_version" to 1010900, "must_update_veriosn" to 1010803))
        home()
        home()
        val dialog = shown(AppHost.app.getString(R.string.new_version_dialog_content)).single()
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(1, FirebaseAnalytics.events.count { it.name == "update_dialog" })
    }

    @Test fun rateUsCountsThenShowsThenWaitsItsDaysAndFiveStarsOpenTheStore() {
        // With count 2 the first resume only counts, the second shows the dialog, and a resume
        // soon after showing it shows nothing more.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf("rate_us_dialog" to true, "rate_us_dialog_count" to 2, "rate_us_dialog_time" to 2))
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The rate dialog is a fragment tagged "Dialog"; null means it is not showing.
        val rateTag = { home.supportFragmentManager.findFragmentByTag("Dialog") as RateUsDialog? }
        AppHost.idle()
        assertNull("the first resume only counts", rateTag())
        controller.pause().resume()
        AppHost.idle()
        val rate = rateTag()!!
        assertEquals(1, FirebaseAnalytics.events.count { it.name == "rateus_dialog" })
        rate.dialog!!.findViewById<View>(R.id.iv_score5).performClick()
        // 2000 ms lets the five-star click log its score, open the store and dismiss the dialog.
        AppHost.idle(2000)
        assertEquals("5", FirebaseAnalytics.events.last { it.name == "rateus_click" }.params.getString("rateus_score"))
        val store = generateSequence { shadowOf(home).nextStartedActivity }.last()
        assertEquals(storeUrl, store.dataString)
        assertFalse(rate.dialog?.isShowing ?: false)
        controller.pause().resume()
        AppHost.idle()
        assertEquals("not again within its days", 1, FirebaseAnalytics.events.count { it.name == "rateus_dialog" })
    }
}
