/*
 * Runs the screen shown after a connection: a live connection timer, a native ad slot, a share
 * button and a five-star rating row. newInstance packs region, server IP and country code into the
 * arguments bundle, and onCreate reads them back. onViewCreated places any ready ad, wires the
 * toolbar, starts and observes the ConnectTimer view model and binds the star clicks. A star tap
 * recolours the row, animates the tapped star and logs a Firebase event; when the animation ends
 * it shows a toast or opens the store listing. The fragment is registered as an ad callback from
 * onCreateView to onDestroyView, so an ad that loads later can still fill the empty slot.
 */
package com.sec.free.vpn.activity.result

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.AdManager
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.util.Logger

import ad.sdk.AdCallbacks
import ads.model.AdIdentity

class ResultFragment2 : Fragment(), AdCallbacks.AdCallback  {

    /**
     * Assigned in onViewCreated; onDestroyView reads it to stop the timer, so it relies on
     * onViewCreated having run first.
     */
    private lateinit var viewModel: ConnectTimer
    /**
     * Filled in onCreate from the "region_name" argument; null when the fragment was built without
     * newInstance.
     */
    private var regionName: String? = null
    private var serverIp: String? = null
    private var countryCode: String? = null
    /**
     * Chooses what happens when a star animation ends: when true, the next star lights up in a
     * cascade; when false, a toast or the store link follows. This class only ever clears it
     * (after the cascade resets).
     */
    var animating = false;
    /**
     * Last star count tapped, 1 to 5; stays 0 until the first tap.
     */
    var score = 0
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment, which is
     * where the 700 ms reset in animateStar runs.
     */
    var handler = Handler()

    /**
     * Whole seconds are split into hours, minutes and seconds, each zero-padded to two digits. For
     * example 3725000 ms gives 3725 s, so 3725/3600 = 1, (3725%3600)/60 = 125/60 = 2 and 3725%60 =
     * 5, giving "01:02:05". Hours above 99 simply print more digits, since %02d sets only a
     * minimum width.
     */
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000

        return String.format(
            "%02d:%02d:%02d",
            seconds / 3600,
            (seconds % 3600) / 60,
            (seconds % 60)
        )
    }
    /**
     * Used when the rating animation ends on stars 1 to 4.
     */
    fun showScoreToast(){
        Toast.makeText(activity, R.string.dialog_score_toast_msg2, Toast.LENGTH_LONG).show()
    }
    /**
     * Needs an inflated view because requireView throws without one, so it is called at the end of
     * onViewCreated. Tapping star i turns stars 1 to i yellow and the rest grey, animates the
     * tapped star, stores i in score and logs it through reportRating.
     */
    fun bindStarClicks() {
        requireView().findViewById<AppCompatImageView>(R.id.iv_score1)?.setOnClickListener {
            with(requireView()) {
                findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
            }
            // While animating is false, the end of this animation leads to a toast for stars 1 to
            // 4 or to the store for star 5.
            animateStar(requireView().findViewById(R.id.iv_score1))
            score = 1
            // Passes the score as a string, for example "3", because every bundle value here goes
            // in through putString.
            reportRating(""+score)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_score2)?.setOnClickListener {
            with(requireView()) {
                findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
            }
            animateStar(requireView().findViewById(R.id.iv_score2))
            score = 2
            reportRating(""+score)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_score3)?.setOnClickListener {
            with(requireView()) {
                findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
            }
            animateStar(requireView().findViewById(R.id.iv_score3))
            score = 3
            reportRating(""+score)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_score4)?.setOnClickListener {
            with(requireView()) {
                findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
            }
            animateStar(requireView().findViewById(R.id.iv_score4))
            score = 4
            reportRating(""+score)
        }

        requireView().findViewById<AppCompatImageView>(R.id.iv_score5)?.setOnClickListener {
            with(requireView()) {
                findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_yellow)
            }
            animateStar(requireView().findViewById(R.id.iv_score5))
            score = 5
            reportRating(""+score)
        }
    }

    /**
     * Builds one "rateus_click" event. Its bundle holds every entry of
     * AnalyticsTracker.commonParams, then "rateus_score", then country, user type and hour. "mix"
     * joins those values with a trailing comma after each, in the same order. For example, common
     * values "a" and "b", score "4", a non-VIP user at 09h give "a,b,4,common,09,".
     */
    fun reportRating(score: String) {
        val eventName = "rateus_click"
        val customParams = HashMap<String, String?>()
        customParams["rateus_score"] = score

        val bundle = Bundle()
        var mix = ""

        // Values go in following the key iteration order of commonParams, so the order of "mix"
        // depends on that map.
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            mix += "$value,"
        }

        for (key in customParams.keys) {
            val value = customParams[key]
            bundle.putString(key, value)
            mix += "$value,"
        }

        // MyApplication.application!! throws if the application reference has not been set yet.
        var userCountry =
            RemoteConfigPrefs.getInstance(MyApplication.application!!)
                .userCountry
        // TextUtils.isEmpty is true for both null and "", so the !! on the next line never sees
        // null.
        if (TextUtils.isEmpty(userCountry)) userCountry = "defalut"
        bundle.putString("ip_country", userCountry!!)
        bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
        // "HH" is the 24-hour hour, two digits, taken from the device clock, for example "09" or
        // "21".
        bundle.putString(
            "local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        )
        // Adds the user type and hour to mix in the same order as their bundle entries. The clock
        // is read again here, so across an hour boundary this value can differ from local_time.
        mix += (
                "" + (if (!UserManager2.isVip) "common" else "vip") + "," +
                        DateFormat.format("HH", System.currentTimeMillis()).toString() + ",")
        bundle.putString("mix", mix)

        // The local log runs before the Firebase call, so it is written even when logEvent throws.
        Logger.log(eventName, bundle.toString())

        // Any exception from the analytics call is printed and the event is dropped; the rating
        // flow continues.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent(eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads back the three keys written by newInstance; missing keys leave the fields null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            regionName  = args.getString("region_name")
            serverIp    = args.getString("server_ip")
            countryCode = args.getString("country_code")
        }
    }

    /**
     * A null star is ignored. A fresh animation is loaded on each call, and activity!! throws if
     * the fragment is detached by then.
     */
    fun animateStar(star: ImageView?){
        if(star == null) return
        val animation = AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.star_show)
        animation.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }
            override fun onAnimationEnd(animation: Animation) {
                // Cascade mode: each finished star lights the next one and animates it, so a run
                // that starts at star k goes through every star up to 5.
                if(animating) {
                    when (star.id) {
                        R.id.iv_score1 -> {
                            view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(view?.findViewById(R.id.iv_score2))
                        }

                        R.id.iv_score2 -> {
                            view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(view?.findViewById(R.id.iv_score3))
                        }

                        R.id.iv_score3 -> {
                            view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(view?.findViewById(R.id.iv_score4))
                        }

                        R.id.iv_score4 -> {
                            view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(view?.findViewById(R.id.iv_score5))
                        }

                        R.id.iv_score5 -> {
                            // After the fifth star finishes, the row waits 700 ms, turns fully
                            // grey, replaces the click listeners and clears animating, which ends
                            // cascade mode.
                            handler.postDelayed(object: Runnable{
                                override fun run() {
                                    // If the view has gone by the time this runs, the greying and
                                    // rebinding are skipped, but animating is still cleared.
                                    view?.run {
                                        findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_grey)
                                        findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_grey)
                                        findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                                        findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                                        findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
                                    }
                                    // These replacement listeners recolour, animate and set score
                                    // in the same way as bindStarClicks.
                                    view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setOnClickListener {
                                        with(requireView()){
                                            findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
                                        }
                                        animateStar(requireView().findViewById(R.id.iv_score1))
                                        score = 1
                                    }

                                    view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setOnClickListener {
                                        with(requireView()){
                                            findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
                                        }
                                        animateStar(requireView().findViewById(R.id.iv_score2))
                                        score = 2
                                    }

                                    view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setOnClickListener {
                                        with(requireView()){
                                            findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                                            findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
                                        }
                                        animateStar(requireView().findViewById(R.id.iv_score3))
                                        score = 3
                                    }

                                    view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setOnClickListener {
                                        with(requireView()){
                                            findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)
                                        }
                                        animateStar(requireView().findViewById(R.id.iv_score4))
                                        score = 4
                                    }

                                    view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setOnClickListener {
                                        with(requireView()){
                                            findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                                            findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_yellow)
                                        }
                                        animateStar(requireView().findViewById(R.id.iv_score5))
                                        score = 5
                                    }
                                    animating = false
                                }
                            }, 700)
                        }
                    }
                } else {
                    // Non-cascade mode: the tapped star is the last one animated, so its id picks
                    // the reaction.
                    when (star.id) {
                        R.id.iv_score1 -> {
                            showScoreToast()
                        }
                        R.id.iv_score2 -> {
                            showScoreToast()
                        }
                        R.id.iv_score3 -> {
                            showScoreToast()
                        }
                        R.id.iv_score4 -> {
                            showScoreToast()
                        }
                        R.id.iv_score5 -> {
                            // Five stars open the store listing. An intent pinned to the
                            // "com.android.vending" package is used when that package is
                            // installed. If starting it throws, or if the package is absent, the
                            // URL opens in a browser.
                            activity!!.let { context ->
                                val storeUrl = AppUtils.getStoreUrl()
                                if (AppUtils.isPackageInstalled(context, "com.android.vending")) {
                                    val intent =
                                        Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                                    intent.setPackage("com.android.vending")
                                    try {
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        AppUtils.openInBrowser(context, storeUrl)
                                    }
                                } else {
                                    AppUtils.openInBrowser(context, storeUrl)
                                }
                            }
                        }
                    }
                }
            }
            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        star.startAnimation(animation)
    }

    /**
     * Registers before the view exists so that an ad finishing its load later reaches onSuccess.
     * onDestroyView removes the registration.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AdCallbacks.addAdCallback(this)
        return inflater.inflate(R.layout.result_fragment, container, false)
    }

    /**
     * The callback is removed before the timer stops. Together these undo the work of onCreateView
     * and onViewCreated.
     */
    override fun onDestroyView() {
        AdCallbacks.removeAdCallback(this)
        viewModel.stopTimer()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If an ad is ready already, it is placed now. Otherwise onSuccess may place it later.
        val adManager = AdManager.getInstance(activity!!.applicationContext)

        if (adManager.hasAd(AdIdentity("result_card_native"))) {
            val adView = adManager.getView(AdIdentity("result_card_native").apply { isEnabled = true })
            requireView().findViewById<FrameLayout>(R.id.result_ad_container).addView(adView)
            requireView().findViewById<FrameLayout>(R.id.result_ad_container).visibility = View.VISIBLE
        }

        (activity as AppCompatActivity).setSupportActionBar(requireView().findViewById(R.id.toolbar))

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // 隐藏默认标题
        requireView().findViewById<Toolbar>(R.id.toolbar).title = ""

        // The view model is scoped to this fragment. The timer is reset each time the view is
        // created, so the display starts from zero.
        viewModel = ViewModelProviders.of(this).get(ConnectTimer::class.java)
        viewModel.resetTimer()
        // The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        // Updates are also dropped while the activity is missing or finishing.
        viewModel.connectTime.observe(viewLifecycleOwner, Observer<Long> {
            if(activity == null) return@Observer
            if(activity!!.isFinishing) return@Observer
            view?.findViewById<TextView>(R.id.connect_time)?.text = formatDuration(it)
        })
        // Shares the store URL as plain text through the system chooser.
        requireView().findViewById<AppCompatImageView>(R.id.share_img)?.setOnClickListener {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT,  AppUtils.getStoreUrl())
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)))
        }
        bindStarClicks()
    }

    /**
     * The native ad is only added when the key is "result_card_native" and the container has no
     * children. This keeps a second copy out when onViewCreated has already placed one. A null
     * adKey fails the equals check, and a null view from getView is skipped.
     */
    override fun onSuccess(adKey: String?) {
        if (activity == null) return
        if (activity!!.isFinishing) return
        if (requireView().findViewById<FrameLayout>(R.id.result_ad_container).childCount == 0 && adKey.equals("result_card_native")) {
            val adManager = AdManager.getInstance(activity!!.applicationContext)
            val adView = adManager.getView(AdIdentity("result_card_native").also {
                it.isEnabled = true
            })
            if (adView != null) {
                requireView().findViewById<FrameLayout>(R.id.result_ad_container).addView(adView)
                requireView().findViewById<FrameLayout>(R.id.result_ad_container).visibility = View.VISIBLE
            }
        }
    }
    /**
     * Load failures are ignored; the container is left as it was.
     */
    override fun onAdFailedToLoad(adKey: String?, detail: String?) {

    }
    /**
     * Ad clicks need no handling here.
     */
    override fun onAdClicked(adKey: String?) {

    }

    companion object {
        /**
         * The argument keys must match the ones onCreate reads.
         */
        fun newInstance(regionName: String, serverIp: String, countryCode: String): ResultFragment2 {
            val fragment = ResultFragment2()
            val args = Bundle().apply {
                putString("region_name", regionName)
                putString("server_ip", serverIp)
                putString("country_code", countryCode)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
