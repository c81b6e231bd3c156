/*
 * Shows a result screen with a five-star rating row, tracks connection time through a ConnectTimer
 * view model, and listens for ad events. When the view is created, the fragment gets the view
 * model, resets it, observes its connect time and wires the star clicks. Tapping a star colours
 * the row, stores the score, logs an analytics event and animates the tapped star. When that
 * animation ends, ratings one to four show a toast and a rating of five opens the store listing.
 * The animating flag switches that end handler to a sequence that lights the stars one after
 * another and resets them after 700 ms. The fragment is registered as an ad callback only while
 * its view exists.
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
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.util.Logger
import ad.sdk.AdCallbacks

/**
 * Because every constructor parameter has a default, Kotlin also generates a no-argument
 * constructor. The framework uses that constructor when it recreates the fragment, so after
 * recreation regionName, serverIp and countryCode hold their empty defaults rather than the values
 * passed to create.
 */
class ResultFragment(var regionName: String = "", var serverIp: String = "", var countryCode: String = "") :
    Fragment(), AdCallbacks.AdCallback {
    /**
     * Holds the last rating tapped, from 1 to 5. It stays 0 until a star is clicked.
     */
    var score = 0
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the delayed star reset posted by animateStar runs on that thread.
     */
    var handler = Handler()

    companion object {

        // Passes the three values straight to the constructor. They live only in fields and are
        // not saved in the arguments Bundle.
        fun create(regionName: String, serverIp: String, countryCode: String): ResultFragment {
            return ResultFragment(regionName, serverIp, countryCode)
        }


    }

    /**
     * Assigned in onViewCreated. Because it is lateinit, onDestroyView would throw
     * UninitializedPropertyAccessException if it ran before onViewCreated had set this property.
     */
    private lateinit var viewModel: ConnectTimer
    /**
     * Converts milliseconds to whole seconds, dropping any remainder, and splits them into hours,
     * minutes and seconds. For example, 3723500 ms gives 3723 s: 3723 / 3600 = 1, then 123 / 60 =
     * 2, and 3723 % 60 = 3, so the result is "01:02:03". Hours are not capped at 24, so 90000 s
     * prints as "25:00:00".
     */
    fun formatDuration(duration: Long): String {
        val seconds = duration / 1000
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }

    /**
     * Returns early if the host activity is finishing and takes no other action when an ad
     * succeeds.
     */
    override fun onSuccess(adKey: String?) {
        if (activity?.isFinishing == true) return
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Registration happens when the view is created and is undone in onDestroyView, so ad
        // callbacks reach this fragment only while its view exists.
        AdCallbacks.addAdCallback(this)
        return inflater.inflate(R.layout.result_fragment, container, false)
    }

    override fun onDestroyView() {
        // Removes the callback before the view goes away, keeping the registration paired with the
        // one in onCreateView.
        AdCallbacks.removeAdCallback(this)
        // Stops the view model's timer together with the view, because the connectTime observer is
        // tied to viewLifecycleOwner.
        viewModel.stopTimer()
        super.onDestroyView()
    }

    /**
     * Chooses which branch animateStar's end listener takes. When false, it reacts to the rating
     * with a toast or the store page. When true, it chains the star-by-star lighting sequence. The
     * delayed reset sets it back to false.
     */
    var animating: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so the same ConnectTimer instance survives
        // view recreation while the fragment itself stays alive.
        viewModel = ViewModelProviders.of(this).get(ConnectTimer::class.java)
        // Resets the timer before observing it, so the first value the observer receives starts
        // from the reset state.
        viewModel.resetTimer()
        // The observer ignores values once the activity is finishing. It does nothing else with
        // the time it receives.
        viewModel.connectTime.observe(viewLifecycleOwner, Observer<Long> { time ->
            if (activity?.isFinishing == true) {
                return@Observer
            }
        })

        // Must run after the view exists: setupStarClicks looks up the stars through view, which
        // is null before onCreateView has returned.
        setupStarClicks()
    }

    /**
     * 显示评分提示toast
     */
    fun showScoreToast() {
        // Uses activity as the context. If the fragment is not attached, activity is null at this
        // point.
        Toast.makeText(activity, R.string.dialog_score_toast_msg2, Toast.LENGTH_LONG)
            .show()
    }

    /**
     * Wires each of the five stars so that a tap colours every star up to the tapped one yellow
     * and the rest grey. For example, tapping the third star makes stars 1 to 3 yellow and stars 4
     * and 5 grey, sets score to 3, and sends "3" to trackRating. If a star id is missing from the
     * layout, the safe calls skip that star without failing.
     */
    fun setupStarClicks() {
        view?.findViewById<ImageView>(R.id.iv_score1)?.let {
            it.setOnClickListener {
                view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)

                // The non-null assertion relies on the view still existing when the click is
                // delivered. It throws if the lookup returns null.
                animateStar(view?.findViewById(R.id.iv_score1)!!)

                // The score is set before trackRating is called, so the logged value matches the
                // stored rating.
                score = 1

                // Builds the string form of the score by concatenating it with an empty string.
                trackRating("" + score)
            }
        }


        view?.findViewById<ImageView>(R.id.iv_score2)?.let {
            it.setOnClickListener {
                view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)


                animateStar(view?.findViewById(R.id.iv_score2)!!)


                score = 2
                trackRating("" + score)
            }
        }

        view?.findViewById<ImageView>(R.id.iv_score3)?.let {
            it.setOnClickListener {
                view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_grey)
                view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)

                animateStar(view?.findViewById(R.id.iv_score3)!!)

                score = 3
                trackRating("" + score)
            }
        }
        view?.findViewById<ImageView>(R.id.iv_score4)?.let {
            it.setOnClickListener {
                view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_grey)

                animateStar(view?.findViewById(R.id.iv_score4)!!)

                score = 4
                trackRating("" + score)
            }
        }
        view?.findViewById<ImageView>(R.id.iv_score5)?.let {
            it.setOnClickListener {
                view?.findViewById<AppCompatImageView>(R.id.iv_score1)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score2)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score3)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score4)?.setImageResource(R.drawable.star_yellow)
                view?.findViewById<AppCompatImageView>(R.id.iv_score5)?.setImageResource(R.drawable.star_yellow)

                animateStar(view?.findViewById<AppCompatImageView>(R.id.iv_score5)!!)

                score = 5
                trackRating("" + score)
            }
        }

    }

    /**
     * 评分统计
     * @param score 用户评分
     */
    fun trackRating(score: String) {
        // Holds the event-specific parameters. They are merged into the Bundle after the common
        // ones, so a common key with the same name is overwritten.
        val params: MutableMap<String, String?> = HashMap()
        params["rateus_score"] = score
        val bundle = Bundle()
        // Accumulates every value in insertion order, each followed by a comma. For example,
        // common values "a" and "b" and a score of "3" give "a,b,3,". The order of the common
        // values follows the iteration order of the map returned by getCommonParams.
        var mix = ""
        for (key in AnalyticsTracker.getCommonParams().keys) {
            val value = AnalyticsTracker.getCommonParams()[key]
            bundle.putString(key, value)
            mix = "$mix$value,"
        }
        for (key in params.keys) {
            val value = params[key]
            bundle.putString(key, value)
            mix = "$mix$value,"
        }
        // Reads the stored user country. The non-null assertion on MyApplication.application
        // throws if the application field has not been set.
        var ipCountry =
            RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        // An empty or null country is replaced with a fixed label, so the ip_country parameter
        // always has a non-empty value.
        if (TextUtils.isEmpty(ipCountry)) {
            ipCountry = "defalut"
        }
        bundle.putString("ip_country", ipCountry)
        bundle.putString(
            "users_type",
            if (UserManager2.isVip()) "vip" else "common"
        )
        // DateFormat pattern "HH" yields the local hour of the day as two digits on a 24-hour
        // clock, for example "14".
        bundle.putString(
            "local_time",
            DateFormat.format("HH", System.currentTimeMillis()).toString()
        )
        // Extends mix with the user type and the hour, each followed by a comma. Continuing the
        // earlier example for a non-VIP user at 14:00, mix becomes "a,b,3,common,14,".
        bundle.putString(
            "mix",
            (mix + (if (UserManager2.isVip()) "vip" else "common") + ","
                    + DateFormat.format("HH", System.currentTimeMillis()) + ",")
        )

        // Logs the whole Bundle under the same event name before sending it, so the local log
        // shows exactly what analytics receives.
        Logger.log("rateus_click", bundle.toString())
        // Any exception thrown while getting the analytics instance or logging the event is caught
        // and printed, so a failure here never interrupts the click handler.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!)
                .logEvent("rateus_click", bundle)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    fun animateStar(star: AppCompatImageView) {
        // requireActivity throws IllegalStateException if the fragment is not attached. The
        // animation is loaded with the application context.
        val anim: Animation = AnimationUtils.loadAnimation(requireActivity().applicationContext, R.anim.star_show)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // On the normal path, the tapped star decides the follow-up. Stars 1 to 4 all show
                // the same toast, and star 5 sends the user to the store page.
                if (!animating) {
                    when (star.id) {
                        R.id.iv_score1 -> {
                            // Lower ratings stay in the app and only show the toast.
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
                            // requireActivity is evaluated when the animation ends, so it throws
                            // if the fragment was detached while the star was still animating.
                            var context = requireActivity()
                            var url = AppUtils.getStoreUrl()
                            // Open the store app directly, falling back to the browser
                            if (AppUtils.isPackageInstalled(context,"com.android.vending")) {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)
                                )
                                // Restricting the intent to the store package makes it open only
                                // in that app. If no activity there can handle it, startActivity
                                // throws and the catch falls back to the browser.
                                intent.setPackage("com.android.vending")
                                try {
                                    context.startActivity(intent)
                                } catch (e: java.lang.Exception) {
                                    e.printStackTrace()

                                    // Fallback when launching the store app fails for any
                                    // exception.
                                    AppUtils.openInBrowser(context,url)
                                }
                            } else {
                                // Fallback used when the store package is not installed at all.
                                AppUtils.openInBrowser(context,url)
                            }

                            return
                        }
                        else -> {}
                    }
                } else {
                    // Light up the next star, then reset all stars after the last one
                    when (star.id) {
                        // Each star's end handler paints the next star yellow and animates it.
                        // Starting from star 1, this lights stars 2, 3, 4 and 5 in turn, and the
                        // end of star 5's animation triggers the reset below.
                        R.id.iv_score1 -> {
                            this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score2)!!)
                        }
                        R.id.iv_score2 -> {
                            this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score3)!!)
                        }
                        R.id.iv_score3 -> {
                            this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score4)!!)
                        }
                        R.id.iv_score4 -> {
                            this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                ?.setImageResource(R.drawable.star_yellow)
                            animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score5)!!)
                        }
                        R.id.iv_score5 -> {
                            // After a 700 ms delay, the reset greys all five stars, installs fresh
                            // click listeners and clears animating. The safe calls on view make it
                            // a no-op for any star that can no longer be found, for example after
                            // the view is destroyed.
                            handler.postDelayed( {
                                this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                    ?.setImageResource(R.drawable.star_grey)
                                this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                    ?.setImageResource(R.drawable.star_grey)
                                this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                    ?.setImageResource(R.drawable.star_grey)
                                this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                    ?.setImageResource(R.drawable.star_grey)
                                this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                    ?.setImageResource(R.drawable.star_grey)

                                // These listeners replace the ones installed by setupStarClicks.
                                // Each one colours the row up to the tapped star, animates it and
                                // sets score, the same way setupStarClicks does.
                                this@ResultFragment.view?.findViewById<ImageView>(R.id.iv_score1)?.let {
                                    it.setOnClickListener {
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                            ?.setImageResource(R.drawable.star_grey)


                                        animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score1)!!)


                                        score = 1
                                    }
                                }


                                this@ResultFragment.view?.findViewById<ImageView>(R.id.iv_score2)?.let {
                                    it.setOnClickListener {

                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                            ?.setImageResource(R.drawable.star_grey)

                                        animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score2)!!)


                                        score = 2
                                    }
                                }

                                this@ResultFragment.view?.findViewById<ImageView>(R.id.iv_score3)?.let {
                                    it.setOnClickListener {

                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                            ?.setImageResource(R.drawable.star_grey)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                            ?.setImageResource(R.drawable.star_grey)

                                        animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score3)!!)

                                        score = 3
                                    }
                                }
                                this@ResultFragment.view?.findViewById<ImageView>(R.id.iv_score4)?.let {
                                    it.setOnClickListener {

                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                            ?.setImageResource(R.drawable.star_grey)

                                        animateStar(this@ResultFragment.view?.findViewById(R.id.iv_score4)!!)

                                        score = 4
                                    }
                                }
                                this@ResultFragment.view?.findViewById<ImageView>(R.id.iv_score5)?.let {
                                    it.setOnClickListener {
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score1)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score2)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score3)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score4)
                                            ?.setImageResource(R.drawable.star_yellow)
                                        this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)
                                            ?.setImageResource(R.drawable.star_yellow)

                                        animateStar(this@ResultFragment.view?.findViewById<AppCompatImageView>(R.id.iv_score5)!!)

                                        score = 5
                                    }
                                }

                                // Cleared last, so animation ends that fire after the reset take
                                // the normal branch that shows a toast or opens the store.
                                animating = false
                            }, 700)
                        }
                        else -> {}
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // Starts the animation. The listener above reacts only when it ends, because its start and
        // repeat callbacks are empty.
        star.startAnimation(anim)
    }

    /**
     * Empty: the fragment takes no action when an ad fails to load.
     */
    override fun onAdFailedToLoad(adKey: String?, detail: String?) {

    }

    /**
     * Empty: the fragment takes no action when an ad is clicked.
     */
    override fun onAdClicked(adKey: String?) {

    }


}
