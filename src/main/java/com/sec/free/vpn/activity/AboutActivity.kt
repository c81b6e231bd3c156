package com.sec.free.vpn.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.sec.free.vpn.R
import com.sec.free.vpn.util.AppUtils

/**
 * The app's name and version, and the rows that open the privacy policy and the terms of use.
 */
class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_about)

        findViewById<TextView>(R.id.about_version).text =
            getString(R.string.about_version, AppUtils.getVersionName())
        // The policy screen shows the privacy policy for true and the terms of use for false.
        findViewById<View>(R.id.about_privacy_policy).setOnClickListener {
            PrivacyPolicyActivity.start(this, true)
        }
        findViewById<View>(R.id.about_terms_of_use).setOnClickListener {
            PrivacyPolicyActivity.start(this, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
