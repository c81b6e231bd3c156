/*
 * Shows a fixed FAQ layout under a toolbar titled from menu_faq, with an up arrow that acts as
 * Back.
 */
package com.sec.free.vpn.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.sec.free.vpn.R

/**
 * Questions and answers about what the app does; the texts are in the layout.
 */
class FAQActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_faq)
    }

    /**
     * The up arrow arrives as android.R.id.home. Every item, handled or not, still goes on to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
