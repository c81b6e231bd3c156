/*
 * Shows a five-star rating dialog, sends the chosen score to Firebase Analytics, and then either
 * thanks the user or opens the store listing. The companion's showIfNeeded decides whether to show
 * the dialog using a remote-config flag, a skip counter and a day interval kept in
 * RemoteConfigPrefs. If it shows the fragment, it also logs an impression event. Inside the
 * dialog, a star click colours the stars, sets score, logs it through submitScore and starts an
 * animation. The StarAnimationListener attached to that animation picks the outcome when it ends.
 * Click handlers, the animation listener and the reset runnable share the star views, score, rated
 * and handler through inner-class access to the fragment.
 */
package com.sec.free.vpn.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.AppUtils
import com.sec.free.vpn.ui2.dismissSafely
import com.sec.free.vpn.util.Logger

/**
 * Dialog fragment whose star fields are filled only in onCreateDialog, so they stay null until the
 * dialog is created.
 */
class RateUsDialog : AppCompatDialogFragment() {
    var star1: ImageView? = null
    var star2: ImageView? = null
    var star3: ImageView? = null
    var star4: ImageView? = null
    var star5: ImageView? = null
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the fragment. It is used only to delay ResetStarsRunnable.
     */
    var handler: Handler = Handler()

    /**
     * 从用户那里获得的分数
     */
    var score = 0
    /**
     * Selects the branch in StarAnimationListener.onAnimationEnd. False ends on the clicked star.
     * True lights and animates the following stars in turn and then resets. ResetStarsRunnable
     * sets it back to false.
     */
    var rated = false
    /**
     * Inflates the rating layout into an AlertDialog and wires the five stars. Star N's handler
     * colours stars 1..N yellow and the rest grey, animates star N, stores N in score and logs it
     * at once, before the animation ends.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(activity)
        val rootView = inflater.inflate(R.layout.dialog_rate_us, null, false)
        // Throws if the fragment has no attached activity.
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        // This dialog is captured by every click handler, so the animation listener dismisses this
        // same instance.
        val dialog: Dialog = builder.setView(rootView).create()
        star1 = rootView.findViewById<ImageView>(R.id.iv_score1)
        star2 = rootView.findViewById<ImageView>(R.id.iv_score2)
        star3 = rootView.findViewById<ImageView>(R.id.iv_score3)
        star4 = rootView.findViewById<ImageView>(R.id.iv_score4)
        star5 = rootView.findViewById<ImageView>(R.id.iv_score5)
        star1?.setOnClickListener {
            star1?.setImageResource(R.drawable.star_yellow)
            star2?.setImageResource(R.drawable.star_grey)
            star3?.setImageResource(R.drawable.star_grey)
            star4?.setImageResource(R.drawable.star_grey)
            star5?.setImageResource(R.drawable.star_grey)
            // The outcome (toast, store or dismissal) waits for onAnimationEnd of this star's
            // animation. Only the score and its logging happen immediately.
            showStarAnimation(dialog, star1)
            score = 1
            // Sends "1" to "5" as rateus_score. Every click logs a separate event, so repeated
            // clicks log repeatedly.
            submitScore(score.toString())
        }
        star2?.setOnClickListener {
            star1?.setImageResource(R.drawable.star_yellow)
            star2?.setImageResource(R.drawable.star_yellow)
            star3?.setImageResource(R.drawable.star_grey)
            star4?.setImageResource(R.drawable.star_grey)
            star5?.setImageResource(R.drawable.star_grey)
            showStarAnimation(dialog, star2)
            score = 2
            submitScore(score.toString())
        }
        star3?.setOnClickListener {
            star1?.setImageResource(R.drawable.star_yellow)
            star2?.setImageResource(R.drawable.star_yellow)
            star3?.setImageResource(R.drawable.star_yellow)
            star4?.setImageResource(R.drawable.star_grey)
            star5?.setImageResource(R.drawable.star_grey)
            showStarAnimation(dialog, star3)
            score = 3
            submitScore(score.toString())
        }
        star4?.setOnClickListener {
            star1?.setImageResource(R.drawable.star_yellow)
            star2?.setImageResource(R.drawable.star_yellow)
            star3?.setImageResource(R.drawable.star_yellow)
            star4?.setImageResource(R.drawable.star_yellow)
            star5?.setImageResource(R.drawable.star_grey)
            showStarAnimation(dialog, star4)
            score = 4
            submitScore(score.toString())
        }
        star5?.setOnClickListener {
            star1?.setImageResource(R.drawable.star_yellow)
            star2?.setImageResource(R.drawable.star_yellow)
            star3?.setImageResource(R.drawable.star_yellow)
            star4?.setImageResource(R.drawable.star_yellow)
            star5?.setImageResource(R.drawable.star_yellow)
            showStarAnimation(dialog, star5)
            score = 5
            submitScore(score.toString())
        }
        return dialog
    }

    /**
     * 您评分4星或更少时会显示土司
     */
    fun showThanksToast() {
        // Used for scores 1 to 4 on the finishing branch. The fragment's activity is the context,
        // and the toast has a long duration.
        Toast.makeText(activity, R.string.dialog_score_toast_msg2, Toast.LENGTH_LONG)
            .show()
    }

    /**
     * 提交分数
     */
    fun submitScore(score: String) {
        // Holds only the rateus_score key. It is copied into the bundle after the common
        // parameters, so it would overwrite a common key of the same name.
        val eventTags = HashMap<String, String?>()
        eventTags["rateus_score"] = score
        val bundle = Bundle()
        var trackParas = ""
        // Copies every common tracking parameter into the bundle and appends each value plus a
        // comma to trackParas, in the map's iteration order.
        for (key in AnalyticsTracker.commonParams.keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            trackParas += "$value,"
        }
        for (key in eventTags.keys) {
            val value = eventTags[key]
            bundle.putString(key, value)
            trackParas += "$value,"
        }
        val prefs = RemoteConfigPrefs.getInstance(MyApplication.application!!)
        var ipCountry = prefs.userCountry
        // A null or empty country is replaced by the literal "defalut", so ip_country is never
        // empty.
        if (TextUtils.isEmpty(ipCountry)) {
            ipCountry = "defalut"
        }
        bundle.putString("ip_country", ipCountry)
        val userType = if (UserManager2.isVip) "vip" else "common"
        bundle.putString("users_type", userType)

        //记录当前时间
        val localTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
        // Hour of day as two digits, 00 to 23, in the device's local time zone.
        bundle.putString("local_time", localTime)

        //记录参数
        val mixPara =
            (trackParas + if (UserManager2.isVip) "vip" else "common") + "," + DateFormat.format(
                "HH",
                System.currentTimeMillis()
            ).toString() + ","
        // mix joins the tracked values, the user type and the hour, each followed by a comma. For
        // example, common values "a" and "b", score "5" and a VIP user at 14:xx give
        // "a,b,5,vip,14,".
        bundle.putString("mix", mixPara)
        Logger.log("rateus_click", bundle.toString())
        // Analytics exceptions are printed and swallowed, so a logging failure does not propagate
        // out of the click.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("rateus_click", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs when a star animation ends. starView says which star finished, and dialog is the
     * instance to dismiss.
     */
    inner class StarAnimationListener(private val starView: ImageView, private val dialog: Dialog) :
        Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            if (!rated) {
                // Stars 1 to 4 share one outcome: the thanks toast, then dismissal.
                when (starView.id) {
                    R.id.iv_score1 -> {
                        showThanksToast()
                        dialog.dismissSafely()
                    }
                    R.id.iv_score2 -> {
                        showThanksToast()
                        dialog.dismissSafely()
                    }
                    R.id.iv_score3 -> {
                        showThanksToast()
                        dialog.dismissSafely()
                    }
                    R.id.iv_score4 -> {
                        showThanksToast()
                        dialog.dismissSafely()
                    }
                    // Five stars open the store URL. The Play Store app is used when its package
                    // is installed, otherwise a browser. If starting the Play Store activity
                    // throws, it also falls back to the browser.
                    R.id.iv_score5 -> {
                        val context = activity!!
                        val url = AppUtils.getStoreUrl()
                        val hasPlayStore: Boolean = AppUtils.isPackageInstalled(context, "com.android.vending")
                        if (hasPlayStore) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // Setting the package limits the view intent to the Play Store app
                            // instead of any app that handles the URL.
                            intent.setPackage("com.android.vending")
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                AppUtils.openInBrowser(context, url)
                            }
                        } else {
                            AppUtils.openInBrowser(context, url)
                        }
                        // Dismissed on both paths, after the store or browser launch was
                        // attempted.
                        dialog.dismissSafely()
                    }
                }
            } else {
                // Each finished star lights the next one and animates it, so star 1 leads to 2 and
                // onward to 5. Started from star 3, for example, stars 4 and 5 light in sequence,
                // then the reset is posted 700 ms after star 5 ends.
                when (starView.id) {
                    R.id.iv_score1 -> {
                        star2?.setImageResource(R.drawable.star_yellow)
                        showStarAnimation(dialog, star2)
                    }
                    R.id.iv_score2 -> {
                        star3?.setImageResource(R.drawable.star_yellow)
                        showStarAnimation(dialog, star3)
                    }
                    R.id.iv_score3 -> {
                        star4?.setImageResource(R.drawable.star_yellow)
                        showStarAnimation(dialog, star4)
                    }
                    R.id.iv_score4 -> {
                        star5?.setImageResource(R.drawable.star_yellow)
                        showStarAnimation(dialog, star5)
                    }
                    R.id.iv_score5 -> handler.postDelayed(ResetStarsRunnable(), 700)
                }
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
        /**
         * Restores every star to grey and installs new click listeners. Unlike the handlers set in
         * onCreateDialog, these set score and animate but do not call submitScore.
         */
        inner class ResetStarsRunnable : Runnable {
            override fun run() {
                star1?.setImageResource(R.drawable.star_grey)
                star2?.setImageResource(R.drawable.star_grey)
                star3?.setImageResource(R.drawable.star_grey)
                star4?.setImageResource(R.drawable.star_grey)
                star5?.setImageResource(R.drawable.star_grey)
                star1?.setOnClickListener(StarOneClickListener())
                star2?.setOnClickListener(StarTwoClickListener())
                star3?.setOnClickListener(StarThreeClickListener())
                star4?.setOnClickListener(StarFourClickListener())
                star5?.setOnClickListener(StarFiveClickListener())
                // With rated false again, the next animation end takes the finishing branch.
                rated = false
                // Throws if the fragment has no view at this point. Otherwise the ll_stars
                // container's click listener is cleared.
                val rootView = view!!
                val starsLayout = rootView.findViewById<LinearLayout>(R.id.ll_stars)
                starsLayout.setOnClickListener(null)
            }

            /**
             * These five listeners repeat the onCreateDialog handlers without logging: star N
             * lights stars 1..N, animates star N and stores N.
             */
            inner class StarOneClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    star1?.setImageResource(R.drawable.star_yellow)
                    star2?.setImageResource(R.drawable.star_grey)
                    star3?.setImageResource(R.drawable.star_grey)
                    star4?.setImageResource(R.drawable.star_grey)
                    star5?.setImageResource(R.drawable.star_grey)
                    showStarAnimation(dialog, star1)
                    score = 1
                }
            }

            inner class StarTwoClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    star1?.setImageResource(R.drawable.star_yellow)
                    star2?.setImageResource(R.drawable.star_yellow)
                    star3?.setImageResource(R.drawable.star_grey)
                    star4?.setImageResource(R.drawable.star_grey)
                    star5?.setImageResource(R.drawable.star_grey)
                    showStarAnimation(dialog, star2)
                    score = 2
                }
            }

            inner class StarThreeClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    star1?.setImageResource(R.drawable.star_yellow)
                    star2?.setImageResource(R.drawable.star_yellow)
                    star3?.setImageResource(R.drawable.star_yellow)
                    star4?.setImageResource(R.drawable.star_grey)
                    star5?.setImageResource(R.drawable.star_grey)
                    showStarAnimation(dialog, star3)
                    score = 3
                }
            }

            inner class StarFourClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    star1?.setImageResource(R.drawable.star_yellow)
                    star2?.setImageResource(R.drawable.star_yellow)
                    star3?.setImageResource(R.drawable.star_yellow)
                    star4?.setImageResource(R.drawable.star_yellow)
                    star5?.setImageResource(R.drawable.star_grey)
                    showStarAnimation(dialog, star4)
                    score = 4
                }
            }

            inner class StarFiveClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    star1?.setImageResource(R.drawable.star_yellow)
                    star2?.setImageResource(R.drawable.star_yellow)
                    star3?.setImageResource(R.drawable.star_yellow)
                    star4?.setImageResource(R.drawable.star_yellow)
                    star5?.setImageResource(R.drawable.star_yellow)
                    showStarAnimation(dialog, star5)
                    score = 5
                }
            }
        }

    }

    /**
     * 动画给点击星星效果
     */
    fun showStarAnimation(scoreDialog: Dialog, view: ImageView?) {
        // A null star is skipped, so it gets no animation and no outcome.
        if (view == null) {
            return
        }
        // Throws if the fragment is no longer attached to an activity.
        var activity = activity!!
        val animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.star_show)
        // Each animation gets its own listener, bound to this star and this dialog.
        animation.setAnimationListener(StarAnimationListener(view, scoreDialog))
        view.startAnimation(animation)
    }

    /**
     * Empty override, so cancelling the dialog runs no code here and logs no score.
     */
    override fun onCancel(dialog: DialogInterface) {}

    companion object {
        /**
         * Tag under which each shown dialog is added to the fragment manager.
         */
        private var fragmentTag = "Dialog"

        /**
         * 检查RateUs对话框的更新时间并在适当时显示
         */
        fun showIfNeeded(activity: AppCompatActivity) {
            // Nothing is shown or logged for an activity that is finishing.
            if (activity.isFinishing) {
                return
            }
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            val prefs = RemoteConfigPrefs.getInstance(activity.applicationContext)
            // When the remote flag is off, nothing is shown and no event is logged.
            val isEnabled = remoteConfig.getBoolean("rate_us_dialog")
            if (!isEnabled) {
                return
            }

            // 检查显示次数
            val allowCnt
                    = remoteConfig.getLong("rate_us_dialog_count")
            // Skip counter: while the stored count is below rate_us_dialog_count, the call only
            // increments it and returns. Starting from 0 with a limit of 3, the first three calls
            // raise it to 3 and the fourth goes on. The count is not reset here, so later calls
            // pass this check.
            if (prefs.getLastShowRateusDialogCount() < allowCnt) {
                prefs.setLastShowRateusDialogCount(prefs.getLastShowRateusDialogCount() + 1)
                return
            }

            // 检查天数间隔
            val intervalDays
                    = remoteConfig.getLong("rate_us_dialog_time")
            // Day interval in milliseconds. With rate_us_dialog_time of 2, at least 2 × 86,400,000
            // = 172,800,000 ms must pass since the stored show time.
            if (System.currentTimeMillis() - prefs.getLastShowRateusDialogTime() < intervalDays * 24L * 3600 * 1000) {
                return
            }
            try {
                // 显示对话框
                val args = Bundle()
                // The arguments bundle is empty, and the dialog reads no arguments.
                val fragment = RateUsDialog()
                fragment.arguments = args
                // fragmentTag is the fragment tag under which the dialog is added.
                fragment.show(activity.supportFragmentManager, fragmentTag)
                // The show time is stored only if show() did not throw, and it starts the next
                // interval.
                prefs.setLastShowRateusDialogTime(System.currentTimeMillis())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The impression event is built after the try block, so it is logged even when show()
            // threw. It mirrors submitScore's parameters without rateus_score, so mix here ends
            // with the user type and hour.
            val bundle = Bundle()
            var trackParas = ""
            for (key in AnalyticsTracker.commonParams.keys) {
                val value = AnalyticsTracker.commonParams[key]
                bundle.putString(key, value)
                trackParas += "$value,"
            }
            val application = MyApplication.application!!
            var ipCountry = RemoteConfigPrefs.getInstance(application).userCountry
            if (TextUtils.isEmpty(ipCountry)) {
                ipCountry = "defalut"
            }
            bundle.putString("ip_country", ipCountry)
            val userType
                    = if (UserManager2.isVip) "vip" else "common"
            bundle.putString("users_type", userType)

            //记录当前时间
            val localTime = DateFormat.format("HH", System.currentTimeMillis()).toString()
            bundle.putString("local_time", localTime)

            //记录参数
            val mixPara =
                (trackParas + if (UserManager2.isVip) "vip" else "common") + "," + DateFormat.format(
                    "HH",
                    System.currentTimeMillis()
                ).toString() + ","
            bundle.putString("mix", mixPara)
            // Logged as rateus_dialog. Exceptions are printed and ignored.
            try {
                FirebaseAnalytics.getInstance(MyApplication.application!!)
                    .logEvent("rateus_dialog", bundle)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
