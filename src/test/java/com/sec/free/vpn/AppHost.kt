package com.sec.free.vpn

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.android.vending.billing.InAppBillingService
import com.google.android.gms.ads.AdRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.sec.free.vpn.util.SignatureHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import org.strongswan.android.logic.VpnStateService
import server.CloudServer
import java.io.File

/**
 * Does the host's part that Android does around the app: the app's signing certificate, the
 * binding of its VPN service, the answer to the VPN permission, and the app's servers (the
 * stand-in on 127.0.0.1). Then it launches the manifest's launcher activity as Android would.
 */
object AppHost {
    var server: CloudServer? = null

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun up(): CloudServer {
        val der = CloudServer::class.java.getResourceAsStream("/server/app-signing.der")!!.readBytes()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(der))
        val binder = Robolectric.setupService(VpnStateService::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, VpnStateService::class.java), ComponentName(app, VpnStateService::class.java), binder)
        ShadowVpnService.setPrepareResult(null)
        server = CloudServer(SignatureHelper.getSignatureSha1(app)).start()
        return server!!
    }

    /** Stops the servers and forgets the process-wide state, as a new process of the app would. */
    fun down() {
        // The app's one-shot worker threads (the cloud fetches) finish first, as they would before the
        // process ends; else one re-creates a cleared prefs singleton on this app for the next test.
        Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("Thread-\\d+")) }.forEach { it.join(15_000) }
        server?.stop()
        server = null
        for ((cls, field) in listOf("ad.sdk.callback.AdTaskRunner" to "instance", "ad.sdk.callback.RequestQueueRegistry" to "instance",
                "com.lanvarix.AdManager" to "instance", "com.lanvarix.prefs.AttributionPrefs" to "instance",
                "com.lanvarix.prefs.RemoteConfigPrefs" to "instance", "com.sec.free.vpn.config.CloudConfigManager" to "instance",
                "com.sec.free.vpn.analytics.VpnServiceManager" to "instance", "com.sec.free.vpn.billing.util.BillingHelper" to "instance",
                "com.google.firebase.remoteconfig.FirebaseRemoteConfig" to "instance")) {
            Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseAnalytics.events.clear()
        AdRequest.failingAdUnitIds.clear()
        VpnStateService.lastBundle = null
        InAppBillingService.clearPurchases()
    }

    /** The launcher activity named by the manifest, created, started and resumed. */
    fun launch(): ActivityController<out Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Lets the main looper run what is due now and within the next [ms] milliseconds. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
    }

    /** Runs the main looper until [cond] holds; the app's network calls run on their own threads. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle(50)
        }
    }

    /** The activity now showing: the last one started from [from], or [from] itself. */
    fun showing(from: Activity): Intent? = shadowOf(from).peekNextStartedActivity()

    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val out = ArrayList<String>()
        if (view is TextView && view.text.isNotBlank()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(texts(view.getChildAt(i)))
        return out
    }

    fun screenshot(activity: Activity): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
