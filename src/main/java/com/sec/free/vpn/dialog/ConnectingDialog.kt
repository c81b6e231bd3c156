/*
 * Shows a progress dialog for the connecting state, using the layout dlg_connecting and a custom
 * dialog style, and blocks dismissal by touches outside the window.
 */
package com.sec.free.vpn.dialog

import android.content.Context
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import androidx.appcompat.app.AppCompatDialog
import com.sec.free.vpn.R

class ConnectingDialog(val ctx: Context):AppCompatDialog(ctx, R.style.CustomTheme_Dialog_ConnectDialog) {
    val rotateAnimation =  RotateAnimation(0f,360f, Animation.RELATIVE_TO_SELF,0.5f,
            Animation.RELATIVE_TO_SELF,0.5f)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dlg_connecting)
        // Only outside touches are blocked here; cancelable is not turned off, so the back key can
        // still close the dialog.
        setCanceledOnTouchOutside(false)
    }

    override fun show() {
        super.show()
    }
}
