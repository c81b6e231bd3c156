/*
 * Lists the installed apps, one switchable row each, and lets the user reset which apps bypass the
 * VPN. The view model's app list is copied into items as one AppItem per app, and the adapter
 * draws from that same list. The header opens a popup with one entry, which restores the default
 * disallowed list and then rebinds every row. The observer is attached before refreshApps is asked
 * to load.
 */
package com.sec.free.vpn.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sec.free.vpn.R
import com.sec.free.vpn.adapter.AppListAdapter
import com.sec.free.vpn.base.ListItem
import com.sec.free.vpn.model.AppInfo
import com.sec.free.vpn.recyleview.item.AppItem
import com.sec.free.vpn.ui.AppListHeader
import com.sec.free.vpn.viewmodel.AppListViewModel

/**
 * Lists the launchable apps, each with a switch that says whether its traffic goes through the
 * VPN (AppItemHolder keeps the disallowed list through AppListViewModel). The header's menu
 * restores the default list.
 */
class AppUseVpnActivity : BaseActivity() {

    /**
     * Set in onCreate. The restore menu and the observer both notify it after they change what the
     * rows show.
     */
    lateinit var mAdapter: AppListAdapter
    /**
     * The adapter holds this same list instance, so the observer clears and refills it in place.
     * Assigning a new list here would leave the adapter drawing the old one.
     */
    private val items: MutableList<ListItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_use_vpn)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_app_use)

        // The same activity-scoped view model the rows use.
        val viewModel = ViewModelProviders.of(this).get(AppListViewModel::class.java)

        mAdapter = AppListAdapter(this, items)
        val appList = findViewById<RecyclerView>(R.id.app_use_vpn_list)
        appList.layoutManager = LinearLayoutManager(this)
        appList.adapter = mAdapter

        val header = findViewById<AppListHeader>(R.id.app_use_vpn_header)
        header.setOnMenuClickListener(PopupMenu.OnMenuItemClickListener { item ->
            if (item.itemId == MENU_RESTORE) {
                viewModel.restoreDisallowApps()
                // The rows read their switches from the list again.
                mAdapter.notifyDataSetChanged()
            }
            // Every menu click is reported as handled, including clicks on items other than
            // restore.
            true
        })
        header.popupMenu = PopupMenu(this, header)
        // The popup gets a single entry with id MENU_RESTORE, and a tap anywhere on the header
        // shows it.
        header.popupMenu.menu.add(Menu.NONE, MENU_RESTORE, Menu.NONE, R.string.app_use_vpn_restore)
        header.popupMenu.setOnMenuItemClickListener(header.mListener)
        header.setOnClickListener { header.popupMenu.show() }

        // Each delivered list replaces every row. For three apps the list becomes exactly three
        // AppItems, whatever it held before.
        viewModel.appsLiveData.observe(this, Observer<List<AppInfo>> { apps ->
            items.clear()
            for (app in apps) {
                items.add(AppItem().apply { appInfo = app })
            }
            mAdapter.notifyDataSetChanged()
        })
        viewModel.refreshApps()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Menu item id of the restore entry; the header's click listener matches on it.
         */
        private const val MENU_RESTORE = 1
    }
}
