/*
 * Shows either the privacy policy or the terms of use in a WebView, chosen by a boolean extra that
 * the companion start() puts into the launch intent. onCreate reads that flag, sets the toolbar
 * title to match, configures the WebView and loads the matching page. The back key first steps
 * back through the WebView's own history before the activity handles it.
 */
package com.sec.free.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.WindowManager
import android.webkit.WebSettings
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.sec.free.vpn.R
import kotlinx.android.synthetic.main.activity_policy.*

class PrivacyPolicyActivity : BaseActivity() {

    // Defaults to the privacy policy and is overwritten from the intent extra in onCreate, so a
    // launch without the extra shows the policy.
    private var isPrivacyPolicy = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_policy)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val ac = supportActionBar!!
        ac.setDisplayHomeAsUpEnabled(true)

        // This key must match the one written in start().
        isPrivacyPolicy = intent.getBooleanExtra("webview_is_privacy_policy", true)
        supportActionBar!!.title = if (isPrivacyPolicy) getString(R.string.activity_toolbar_title_policy) else getString(R.string.about_term_use)

        // Configuring runs before loadUrl, so the settings and client apply to the first page
        // load.
        configureWebView()

        if (isPrivacyPolicy) {
            policy_webview.loadUrl("https://docs.example/privacy-policy.html")
        } else {
            policy_webview.loadUrl("https://docs.example/terms-of-use.html")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back moves through the page history until none is left, then falls to default handling,
        // which closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && policy_webview.canGoBack()) {
            policy_webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    companion object {
        /**
         * Launch helper that sets the extra deciding which document is shown.
         */
        fun start(caller: AppCompatActivity, isPrivacyPolicy: Boolean) {
            val intent = Intent(caller, PrivacyPolicyActivity::class.java)
            intent.putExtra("webview_is_privacy_policy", isPrivacyPolicy)
            caller.startActivity(intent)
        }
    }

    // Wide viewport plus overview mode fits the page to the screen width, and pinch zoom is
    // enabled while the on-screen zoom buttons stay hidden.
    fun configureWebView() {
        val settings = policy_webview.settings
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
        settings.loadsImagesAutomatically = true
        settings.defaultTextEncodingName = "utf-8"
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        policy_webview.webViewClient = PolicyWebViewClient()
    }
}
