/*
 * Hosts ResultFragment2 in R.id.container and passes it the region name, server IP and country
 * code from the launching Intent.
 */
package com.sec.free.vpn.activity

import android.os.Bundle
import android.view.MenuItem
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sec.free.vpn.R
import com.sec.free.vpn.activity.result.ResultFragment2

class ResultActivity : BaseActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.result_activity)
        // Missing extras become empty strings, so the fragment always receives non-null values.
        val regionName = intent.getStringExtra("region_name") ?: ""
        val serverIp = intent.getStringExtra("server_ip") ?: ""
        val countryCode = intent.getStringExtra("country_code") ?: ""

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = ResultFragment2.newInstance(regionName, serverIp, countryCode)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit()
        }
        FirebaseRemoteConfig.getInstance()
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        // The up arrow goes through onBackPressed, which here also calls finish.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }


}
