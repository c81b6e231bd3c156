/*
 * Shows a one-time survey question after a set number of days since first install, then sends the
 * chosen answers to Firebase Analytics. show passes to showIfNeeded, which parses the remote
 * config string "question" as JSON into a QuestionInfo. It checks the delay and a "showed" flag
 * stored under the question's key, builds and shows the dialog, and then sets the flag. The choice
 * listeners fill the companion's shared list, and the submit handler reads that list into a
 * "question_ans" event with common, country, user-type and hour parameters.
 */
package com.sec.free.vpn.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateFormat
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.lanvarix.prefs.RemoteConfigPrefs
import com.sec.free.vpn.MyApplication
import com.sec.free.vpn.R
import com.sec.free.vpn.analytics2.AnalyticsTracker
import com.sec.free.vpn.user.UserManager2
import com.sec.free.vpn.util.Logger

class QuestionDialog {


    /**
     * Selections live in the companion; each dialog empties them when it is built.
     */
    companion object QuestionDialogCompanion{
        private var selectedItems =  ArrayList<String>()
         fun getSelectedItems(): ArrayList<String> {
            return selectedItems
        }
         /**
          * This replaces the list reference itself, and buildDialog clears whichever list is
          * current at that moment.
          */
         fun setSelectedItems(selectedItems: ArrayList<String>) {
            QuestionDialog.selectedItems = selectedItems
        }
        private  fun buildDialog(context: Context,info:QuestionInfo):AlertDialog{
            // The list is cleared first so that answers from an earlier dialog cannot carry into
            // this one.
            getSelectedItems().clear()
            var valuesByLabel = HashMap<String,String>()
            // Each item must have the form "label~value", so "Yes~y" maps the label "Yes" to "y".
            // Entries that do not split into exactly two parts are skipped, and a repeated label
            // keeps its last value.
            info.items.forEach {var parts = it.split("~");if(parts.size!=2){ return@forEach};valuesByLabel.put(parts[0],parts[1])  }
            // The choices follow HashMap key order, not the order of info.items.
            var items = valuesByLabel.keys.toTypedArray()
            val builder = AlertDialog.Builder(context).setTitle(info.question).setCancelable(false).setPositiveButton(R.string.feedback_submit, DialogInterface.OnClickListener { dialog, which ->
                var eventTags = HashMap<String,String>()
                // mix collects every bundle value in the order it is added, with a comma after
                // each one.
                var mix=""
                eventTags.put("selection_type",""+info.selection_type)

                eventTags.put("keyword",info.questionKey)

                // An empty selection is sent as the literal string "null".
                if(getSelectedItems().size==0){
                    eventTags.put("answer","null")
                }else{
                    var answer = ""
                    // Values are joined with a trailing "&", so the selections "a" and "b" give
                    // "a&b&".
                    getSelectedItems().forEach{ answer = answer + it+"&" ;     Logger.log("question_dialog","selected : "+it) }
                    eventTags.put("answer",answer)
                }
                var bundle = Bundle()
                AnalyticsTracker.getCommonParams().keys.forEach { var v = AnalyticsTracker.getCommonParams().get(it);
                    bundle.putString(it,v);mix+=v+","}
                eventTags.keys.forEach { var v = eventTags.get(it);
                    bundle.putString(it,v);mix+=v+"," }

                val country = RemoteConfigPrefs.getInstance(MyApplication.application!!).getUserCountry()
                var countryValue = if (TextUtils.isEmpty(country)) "defalut" else country
                bundle.putString("ip_country", countryValue)
                bundle.putString("users_type", if (UserManager2.isVip) "vip" else "common")
                // The hour is formatted as "00" to "23". mix reads the clock a second time, so
                // near an hour boundary the two hour values can differ.
                bundle.putString("local_time", DateFormat.format("HH", System.currentTimeMillis()).toString())
                mix+="${if (UserManager2.isVip) "vip" else "common"},"
                mix+=""+ DateFormat.format("HH", System.currentTimeMillis())+","
                bundle.putString("mix", mix)

                Logger.log("question_ans",bundle.toString())
                // An analytics failure is caught, so the thank-you toast still appears.
                try {
                    FirebaseAnalytics.getInstance(MyApplication.application!!).logEvent("question_ans",bundle);
                }catch ( e:Exception){ e.printStackTrace()}
                Toast.makeText(context,com.sec.free.vpn.R.string.thank_answer,Toast.LENGTH_SHORT).show()
            })
            // A selection_type of 1 gives checkboxes. Any other value gives radio buttons with
            // nothing preselected (-1).
            if(info.selection_type==1){
                builder.setMultiChoiceItems(items,null, DialogInterface.OnMultiChoiceClickListener {
                    dialog, which, isChecked ->
                    Logger.log("question_dialog",""+which)
                    // Checking an item adds its mapped value, and unchecking removes one
                    // occurrence of that value.
                    if(which<items.size && isChecked){
                        getSelectedItems().add(valuesByLabel.get(items[which])!!)
                    }else{
                        getSelectedItems().remove(valuesByLabel.get(items[which])!!)
                    }
                })
            }else{
                builder.setSingleChoiceItems(items,-1, DialogInterface.OnClickListener { dialog, which ->
                    if(which<items.size ){
                        // Clearing before adding keeps at most one value for single choice.
                        getSelectedItems().clear()
                        getSelectedItems().add(valuesByLabel.get(items[which])!!)
                    }
                    Logger.log("question_dialog",""+which)
                })
            }
            return builder.create()

        }
        private fun showIfNeeded(context: Context) {
            val question = FirebaseRemoteConfig.getInstance().getString("question")
            if (TextUtils.isEmpty(question)) return
            val info = Gson().fromJson(question, QuestionInfo::class.java)
            // dely_day is converted from days to milliseconds, so 3 gives 259,200,000. The 1000L
            // makes the product a Long.
            val delayMs = info.dely_day * (24 * 3600 * 1000L)
            var delayPassed = System.currentTimeMillis() - RemoteConfigPrefs.getInstance(context).getFristInstallTime() > delayMs
            if(delayPassed){
                val prefs = RemoteConfigPrefs.getInstance(context)
                // The default is "no". Once "showed" is stored under questionKey, that question is
                // never shown again.
                if(prefs.getString(info.questionKey,"no")!!.contains("showed")){
                    return
                }
                val alert = buildDialog(context,info)
                alert.show()
                // The flag is set when the dialog is displayed, not when the user submits an
                // answer.
                prefs.putString2(info.questionKey,"showed")
                // getButton returns the button only after show(), so this must
                // follow show().
                var positiveButton =  alert.getButton(AlertDialog.BUTTON_POSITIVE);
                // This keeps the submit label's casing exactly as written in the resource.
                positiveButton.setAllCaps(false)
            }
        }

        fun show( activity: AppCompatActivity){
            showIfNeeded(activity)
        }

    }
}
