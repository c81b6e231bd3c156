/*
 * Collects user feedback from four tappable problem options, an optional email and a free-text
 * message, and reports it as Firebase Analytics events. The toolbar's submit item calls
 * submitFeedback, which gets a single string from buildFeedbackMessage. It first logs a
 * "submit_feedback" event with the tracker's common params, country, VIP status and hour. Only
 * after the network and non-empty message checks pass does it log a "feedback" event holding the
 * message and close the screen. The checked state of the four option views links the click
 * listeners set in onCreate to the message builder, and the mail row opens a mail composer
 * separately.
 */
package com.sec.free.vpn.activity

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import java.util.regex.Matcher
import java.util.regex.Pattern

class FeedbackActivity : AppCompatActivity() {

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar is made translucent before the layout is set, so the content can draw
        // beneath it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val ac = supportActionBar
        ac?.setDisplayHomeAsUpEnabled(true)

        // Each of the four option rows flips its own checked state on tap, and
        // buildFeedbackMessage later reads those states, so the ids used here and there must stay
        // the same.
        findViewById<View>(R.id.feed_problem_group_q1).setOnClickListener {
            findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q1).isChecked =
                !findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q1).isChecked
        }



        findViewById<View>(R.id.feed_problem_group_q2).setOnClickListener {
            findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q2).isChecked =
                !findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q2).isChecked
        }

        findViewById<View>(R.id.feed_problem_group_q3).setOnClickListener {
            findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q3).isChecked =
                !findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q3).isChecked
        }

        findViewById<View>(R.id.feed_problem_group_q4).setOnClickListener {
            findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q4).isChecked =
                !findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q4).isChecked
        }

        findViewById<LinearLayout>(R.id.mailto).setOnClickListener { composeEmail() }

        // Turning off horizontal scrolling and single-line mode lets the message field wrap and
        // grow over several lines.
        findViewById<AppCompatEditText>(R.id.feed_problem_message).setHorizontallyScrolling(false)
        findViewById<AppCompatEditText>(R.id.feed_problem_message).setSingleLine(false)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_feedback, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> onBackPressed()
            // After submitting, control still falls through to the superclass call below.
            R.id.feedback_submit -> {
                submitFeedback()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only when the whole string, including any surrounding whitespace, matches the
     * pattern; an exception from compiling or matching also yields false.
     */
    private fun isValidEmail(email: String): Boolean {
        try {
            val pattern: Pattern =
                Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
            val matcher: Matcher = pattern.matcher(email)
            return matcher.matches()
        } catch (e: Exception) {
        }
        return false
    }


    /**
     * Joins "email:<value>", the text of each checked option and "others:<message>" with "&", then
     * trims one leading and one trailing "&". For example, a message of "slow" alone gives
     * "&others:slow", which becomes "others:slow", and option q1 alone gives "<q1 text>&", which
     * becomes "<q1 text>".
     */
    private fun buildFeedbackMessage(): String {
        val sb = StringBuilder()
        var email = findViewById<AppCompatEditText>(R.id.feed_user_email).text.toString()
        // An email that is empty or fails the pattern is left out without any notice to the user.
        if (!TextUtils.isEmpty(email) && isValidEmail(email)) {
            sb.append("email:").append(email).append("&")
        }
        if (findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q1).isChecked) {
            sb.append(findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q1).text.toString())
            sb.append("&")
        }

        if (findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q2).isChecked) {
            sb.append(findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q2).text.toString())
            sb.append("&")
        }

        if (findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q3).isChecked) {
            sb.append(findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q3).text.toString())
            sb.append("&")
        }

        if (findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q4).isChecked) {
            sb.append(findViewById<AppCompatCheckedTextView>(R.id.feed_problem_group_q4).text.toString())
            sb.append("&")
        }


        val problem = findViewById<AppCompatEditText>(R.id.feed_problem_message).text.toString()
        if (!TextUtils.isEmpty(problem)) {
            // The "&" here separates the message from earlier parts; when nothing comes before it,
            // the leading-"&" trim below removes it.
            sb.append("&").append("others:").append(problem)
        }
        var msg = sb.toString()
        if (msg.startsWith("&")) {
            msg = msg.substring(1, msg.length)
        }
        if (msg.endsWith("&")) {
            msg = msg.substring(0, msg.length - 1)
        }
        return msg
    }

     /**
      * Sends ACTION_SENDTO with a mailto URI, a preset subject and an empty body. If no app
      * handles it, startActivity throws and a toast is shown instead.
      */
     private fun composeEmail() {
         try {
             val intent = Intent(Intent.ACTION_SENDTO)
             intent.data = Uri.parse("mailto:feedback@mail.example")
             intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Secure VPN")
             intent.putExtra(Intent.EXTRA_TEXT, "")
             startActivity(intent)
         } catch (e: Exception) {
             e.printStackTrace()
             Toast.makeText(this, "No mail app found", Toast.LENGTH_SHORT).show()
         }
     }

    private fun submitFeedback() {
        val msg = buildFeedbackMessage()

        var mix = ""
        var bundle = Bundle()
        // Every common tracker param is copied into the bundle, and its value is appended to mix
        // with a trailing comma; an empty map leaves mix as "".
        val keys = AnalyticsTracker.commonParams.keys
        for (key in keys) {
            val value = AnalyticsTracker.commonParams[key]
            bundle.putString(key, value)
            mix += "$value,"
        }
        var country = RemoteConfigPrefs.getInstance(MyApplication.application!!).userCountry
        // An empty country is replaced by a fixed placeholder, so the parameter is never blank.
        if (TextUtils.isEmpty(country)) {
            country = "defalut"
        }
        //users country
        bundle.putString("ip_country", country)
        //users state
        bundle.putString("users_type", if (UserManager2.isVip()) "vip" else "common")
        //for hour
        bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
        val user = if (UserManager2.isVip()) "vip" else "common"
        // For example, with param values "a" and "b", a VIP user and hour 09, mix is
        // "a,b,vip,09,".
        bundle.putString(
            "mix",
            mix + user + "," + DateFormat.format("HH", System.currentTimeMillis()).toString() + ","
        )
        // Logging errors are only printed, so the submission continues.
        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("submit_feedback", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The "submit_feedback" event above is logged before these checks, so it is recorded even
        // when the device is offline or the message is empty.
        val cm = baseContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // Returning here keeps the screen open with the user's input intact.
        if (netInfo == null || !netInfo.isAvailable) {
            Toast.makeText(applicationContext, R.string.feedback_toast_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (TextUtils.isEmpty(msg)) {
            Toast.makeText(applicationContext, R.string.feedback_toast_no_message, Toast.LENGTH_SHORT).show()
            return
        }

        // A fresh bundle means the "feedback" event carries only the message, not the common
        // params.
        bundle = Bundle()
        bundle.putString("problem", msg)

        try {
            FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("feedback", bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Toast.makeText(applicationContext, R.string.feedback_toast_thank, Toast.LENGTH_SHORT).show()


        finish()
    }
}
