// Stand-in for what kotlin-android-extensions generated for res/layout/activity_policy.xml.
@file:Suppress("ObjectPropertyName", "unused")

package kotlinx.android.synthetic.main.activity_policy

import android.app.Activity
import android.webkit.WebView
import com.sec.free.vpn.R

val Activity.policy_webview: WebView get() = findViewById(R.id.policy_webview)
