/*
 * Shows a fixed greeting string in a TextView built in code, with no layout file. newInstance
 * stores two strings in the arguments bundle and onCreate copies them into fields, but the view
 * does not show them.
 */
package com.sec.free.vpn.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.sec.free.vpn.R
import kotlin.jvm.JvmStatic

class BlankFragment : Fragment() {
    private var firstArg: String? = null
    private var secondArg: String? = null

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String): BlankFragment =
            BlankFragment().apply {
                // These keys must match the ones read back in onCreate.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment is built with its plain constructor rather than
        // newInstance, and then both fields stay null.
        arguments?.let {
            firstArg = it.getString("param1")
            secondArg = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val text = TextView(activity)
        text.setText(R.string.hello_blank_fragment)
        return text
    }

}
