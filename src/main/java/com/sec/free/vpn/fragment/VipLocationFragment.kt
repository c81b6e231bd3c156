/*
 * Shows the full region list from the shared config in a RecyclerView, in the same way as the free
 * list. It reads region instead of freeRegion and maps it with RegionItemMapper.mapRegions.
 * onViewCreated sets a fixed-size linear layout, turns off change animations, adds
 * FreeLocationFragment's EdgeSpacingDecoration, then calls observeConfig. observeConfig asks the
 * activity-scoped DefaultViewModel to load the config and passes each non-null value to
 * showConfig, which installs a new LocationListAdapter. onResume asks an existing adapter to
 * rebind its rows each time the fragment returns to the foreground.
 */
package com.sec.free.vpn.fragment

import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.sec.free.vpn.R
import com.sec.free.vpn.adapter.LocationListAdapter
import com.sec.free.vpn.model.ConfigModel
import com.sec.free.vpn.recyleview.item.RegionItemMapper
import com.sec.free.vpn.util.ResourceHelper
import com.sec.free.vpn.viewmodel.DefaultViewModel
import kotlin.jvm.JvmStatic

class VipLocationFragment : Fragment()
    {


    private var uriListener: OnUriSelectedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    /**
     * Declares a single callback that takes a Uri. uriListener holds an implementation of it.
     */
    interface OnUriSelectedListener {
        fun onUriSelected(uri: Uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vip_location,container,false)
    }


    override fun onDetach() {
        super.onDetach()
        // Clearing the listener on detach means no reference to the old host outlives the
        // attachment.
        uriListener = null
    }



    fun showConfig(configModel: ConfigModel) {
        // Only the activity is checked here. Unlike the free list, region is passed straight to
        // mapRegions without a null check.
        if (activity == null)
        {
            return
        }

        val regions = RegionItemMapper.mapRegions(
            configModel.region
        ).toMutableList()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.vip_recyclerView)
        // Each call builds a fresh adapter and replaces any earlier one.
        recyclerView.adapter = LocationListAdapter(activity!!, regions)


    }

    fun observeConfig() {
        if (activity == null)
        {
            return
        }
        val viewModel: DefaultViewModel = ViewModelProviders.of(activity!!)[DefaultViewModel::class.java]

        viewModel.loadConfig(false)

        // The fragment is the owner, so updates stop when it is destroyed. Any value already
        // stored is delivered at once.
        viewModel.configLiveData.observe(this,
            Observer<ConfigModel?>
            { configModel ->
                if (configModel == null)
                {
                    return@Observer
                }

                showConfig(configModel)
            })
    }

    override fun onResume() {
        // The view can be null when onResume runs, so the check uses view?. first, because
        // requireView() would throw without a view. notifyDataSetChanged then rebinds every row of
        // the existing adapter.
        if (view?.findViewById<RecyclerView>(R.id.vip_recyclerView) != null  && requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).adapter != null) {
            requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).adapter?.notifyDataSetChanged()
        }
        super.onResume()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These are the same values as the free list: edge 0 dp, extra 10 dp, top 8 dp.
        val edgeSpacing = ResourceHelper.dpToPx(resources, 0f).toInt()
        val extraSpacing =     ResourceHelper.dpToPx(resources, 10f).toInt()
        val topSpacing = ResourceHelper.dpToPx(resources, 8f).toInt()

        // Reuses the free list's decoration so both lists have the same spacing: 8 dp above every
        // row but the first, and 0 at both ends of the list.
        val outBoxDeco = FreeLocationFragment.
        EdgeSpacingDecoration(
            requireView().findViewById<RecyclerView>(R.id.vip_recyclerView),
            edgeSpacing,
            extraSpacing,
            0,
            topSpacing,
            0,
            0)

        requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
        requireView().findViewById<RecyclerView>(R.id.vip_recyclerView).addItemDecoration(outBoxDeco)
        observeConfig()


    }

    /**
     * Puts space on the left, right and bottom of every row, but on top of only the first row.
     * With space 10, the gap between two rows is therefore 10, not 20.
     */
    class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, position: Int, parent: RecyclerView
        ) {
            outRect.left = space
            outRect.right = space
            outRect.bottom = space
            if (position == 0) outRect.top = space
        }
    }



    /**
     * newInstance takes no arguments, so this fragment has no bundle to restore.
     */
    companion object factory {
        @JvmStatic
        fun newInstance(): VipLocationFragment {
            return VipLocationFragment()
        }

    }

}
