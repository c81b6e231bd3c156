/*
 * Shows the free regions from the shared config in a RecyclerView. onViewCreated sets the spacing,
 * a linear layout and no change animations, then calls observeConfig. observeConfig asks the
 * activity-scoped DefaultViewModel to load the config and watches its LiveData. Each non-null
 * config goes to showConfig, which maps freeRegion into items and installs a new
 * LocationListAdapter. EdgeSpacingDecoration, which VipLocationFragment also uses, gives every row
 * fixed offsets and then swaps in an edge value at the two ends of the list.
 */
package com.sec.free.vpn.fragment

import android.graphics.Rect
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

class FreeLocationFragment : Fragment() {

    companion object factory {
        @JvmStatic
        fun newInstance(): FreeLocationFragment {
            return FreeLocationFragment()
        }
    }

    fun showConfig(configModel: ConfigModel) {
        // Returns early when the fragment is detached, because the adapter needs the activity. It
        // also returns when the config has no free regions, and then any earlier adapter stays in
        // place.
        if (activity == null || configModel.freeRegion == null)
            return

        val regions = RegionItemMapper.fromRegions(
            configModel.freeRegion
        ).toMutableList()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.free_recyclerView)
        // Every config update builds a new adapter and replaces the old one, so the whole list is
        // rebuilt.
        recyclerView.adapter = LocationListAdapter(activity!!, regions)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_free_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Edge spacing is 0 dp, so the first row gets no top offset and the last row no bottom
        // offset.
        val edgeSpacing = ResourceHelper.dpToPx(resources, 0f).toInt()
        val extraSpacing =     ResourceHelper.dpToPx(resources, 10f).toInt()
        val topSpacing = ResourceHelper.dpToPx(resources, 8f).toInt()

        // Every row but the first gets 8 dp on top, as in the VIP list.
        requireView().findViewById<RecyclerView>(R.id.free_recyclerView).addItemDecoration(EdgeSpacingDecoration(
            requireView().findViewById<RecyclerView>(R.id.free_recyclerView),
            edgeSpacing,
            extraSpacing,
            0,
            topSpacing,
            0,
            0
        ))

        requireView().findViewById<RecyclerView>(R.id.free_recyclerView)
            .setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.free_recyclerView).layoutManager =
            LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(R.id.free_recyclerView).itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(
            false
        )

        // Observation starts only after the RecyclerView has its layout manager and decoration, so
        // showConfig finds the list ready.
        observeConfig()
    }


    fun observeConfig() {
        if (activity == null) {
            return
        }
        val viewModel = ViewModelProviders.of(activity!!)[DefaultViewModel::class.java]
        viewModel.loadConfig(false)
        // The fragment is the lifecycle owner here, so callbacks stop when it is destroyed.
        // LiveData also delivers its latest stored value as soon as observation starts, if one
        // exists.
        viewModel.configLiveData.observe(this,
            Observer<ConfigModel?> { configModel ->
                if (configModel == null)
                    return@Observer

                showConfig(configModel)
            })

    }

    class EdgeSpacingDecoration(
        private val recyclerView: RecyclerView?,
        private val edgeSpacing: Int,
        private val extraSpacing: Int,
        private val leftSpacing: Int,
        private val topSpacing: Int,
        private val rightSpacing: Int,
        private val bottomSpacing: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * Worked example with the values from onViewCreated (top 8 dp, edge 0): the first row gets
         * top 0, every other row gets top 8 dp, and the last row gets bottom 0.
         */
        override fun getItemOffsets(outRect: Rect, position: Int, parent: RecyclerView) {
            outRect.left = leftSpacing;
            outRect.right = rightSpacing;
            outRect.bottom = bottomSpacing;
            outRect.top = topSpacing;

            // Apply top edge spacing to the first item
            if (position == 0) {
                // This replaces topSpacing, so in a list of one item that row takes edgeSpacing at
                // both top and bottom.
                outRect.top = edgeSpacing
            }

            // The last row is found through the adapter of the RecyclerView passed to the
            // constructor, not the parent argument. For 5 items, position 4 matches. If that
            // reference or its adapter is null, no row gets the bottom edge value.
            recyclerView?.adapter?.let { adapter ->
                // Apply bottom edge spacing to the last item
                if (position == adapter.itemCount - 1) {
                    outRect.bottom = edgeSpacing
                }
            }

        }
    }

}
