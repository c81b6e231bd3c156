/*
 * Shows an alert with a fixed title and a message chosen by the caller, with OK as its only
 * button. show puts the message resource id into the arguments bundle before the fragment manager
 * adds the dialog. onCreateDialog reads the id back, so the dialog can be rebuilt from its
 * arguments when it is recreated.
 */
package com.sec.free.vpn.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import com.sec.free.vpn.R

class VpnNotSupportedDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This needs the bundle set in show. If the fragment is created any other way, arguments
        // is null and !! throws.
        val messageId = arguments!!.getInt(messageIdKey)
        return AlertDialog.Builder(activity!!)
                .setTitle(R.string.vpn_not_supported_title)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> }
                .create()
    }

    /**
     * This empty override means cancelling runs no extra action.
     */
    override fun onCancel(dialog: DialogInterface) {
    }
    companion object factory {
        private var dialogTag = "Dialog"
        private var messageIdKey = "org.strongswan.android.VpnNotSupportedError.MessageId"

        fun show(activity: AppCompatActivity, messageId: Int) {
            // A finishing activity is skipped, so no fragment is added to it.
            if (activity.isFinishing) {
                return
            }
            // Any exception while showing is dropped and no dialog appears. One example is the
            // state-loss error thrown after onSaveInstanceState.
            try {
                val args = Bundle().apply {
                    putInt(messageIdKey, messageId)
                }
                val dialog = VpnNotSupportedDialog()
                dialog.arguments = args
                dialog.show(activity.supportFragmentManager, dialogTag)
            } catch (ignored: Exception) {
            }
        }
    }
}
