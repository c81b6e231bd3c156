/*
 * Shows the server region picker as two tabs under a toolbar with an up arrow. A ViewPager gets
 * its pages from RegionPagerAdapter, and TabLayout takes the titles through setupWithViewPager.
 * Tab 0 is VipLocationFragment under faster_server, and tab 1 is FreeLocationFragment under
 * free_server.
 */
package com.sec.free.vpn.activity

import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.sec.free.vpn.R
import com.sec.free.vpn.fragment.FreeLocationFragment
import com.sec.free.vpn.fragment.VipLocationFragment

class RegionActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_region)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        var actionBar: ActionBar? = supportActionBar;
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // Titles are looked up with the application context. Pages are created through each
        // fragment's factory.
        val adapter = RegionPagerAdapter(applicationContext,supportFragmentManager);
        val pager = findViewById<ViewPager>(R.id.viewpager)
        pager.adapter = adapter
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))
    }

    /**
     * The up arrow (android.R.id.home) behaves like Back. super is still called for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item!!.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * BEHAVIOR_SET_USER_VISIBLE_HINT keeps the older setUserVisibleHint callbacks for the page
     * fragments.
     */
    public inner class RegionPagerAdapter(private val mContext: Context, fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> mContext.getString(R.string.faster_server)
                1 -> mContext.getString(R.string.free_server)
                else -> null
            }
        }

        /**
         * getCount returns 2, so normally only positions 0 and 1 are requested. Any other position
         * falls back to the VIP list.
         */
        override fun getItem(position: Int): Fragment {
            if(position==0){
                return VipLocationFragment.factory.newInstance()
            }else if(position==1){
                return FreeLocationFragment.factory.newInstance()
            }else{
                return VipLocationFragment.factory.newInstance()
            }
        }

        override fun getCount(): Int{
            return 2
        }
    }
}
