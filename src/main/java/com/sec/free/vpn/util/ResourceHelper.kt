/*
 * Converts sp and dp to pixels and turns country codes and display modes into drawable or string
 * resource ids. Each id comes from building a lowercase resource name and looking it up by name in
 * the application's resources. Lookup helpers return -1 for an empty or null code or a thrown
 * exception, and getIdentifier's 0 when no resource has that name.
 */
package com.sec.free.vpn.util

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.sec.free.vpn.MyApplication

object ResourceHelper {

    fun spToPx(resources: Resources, sp: Float): Float {
        val scaledDensity = resources.displayMetrics.scaledDensity
        return sp * scaledDensity
    }

    fun dpToPx(resources: Resources, dp: Float): Float {
        val density = resources.displayMetrics.density
        // The added 0.5 rounds to the nearest pixel once the caller truncates to Int: 3dp at
        // density 2.25 gives 6.75 + 0.5 = 7.25, which truncates to 7.
        return dp * density + 0.5f
    }

    fun getDrawable(context: Context, id: Int): Drawable? {
        val ctx = context.applicationContext
        // From API 21, ContextCompat resolves the drawable against the application context. Older
        // versions fall back to the single-argument Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(ctx, id)
        } else {
            return ctx.resources.getDrawable(id)
        }
    }

    fun getFlagDrawableId(countryCode: String?): Int {
        if (TextUtils.isEmpty(countryCode)) {
            return -1
        }

        try {
            val resName = "flag_$countryCode"
            // The whole name is lowercased, so "US" looks up flag_us.
            return getDrawableId(resName.toLowerCase())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

        }
        return -1
    }


    fun getFlagDrawableIdForMode(countryCode: String?, choosed: Boolean, mode: String?): Int {
        if (TextUtils.isEmpty(countryCode)) {
            return -1
        }

        try {
            var resName = "flag_$countryCode"

            // With an empty mode the name stays flag_<code>. Any mode other than "security"
            // ignores the country: mode "Game" when chosen gives mock_flag_game_choosed. Under
            // "security", only the code "opt" in any case gets _choosed, giving flag_opt_choosed.
            if (!TextUtils.isEmpty(mode)) {
                if (mode != "security") {
                    resName = "mock_flag_$mode"
                    if (choosed) {
                        resName += "_choosed"
                    }
                } else {
                    if (choosed) {
                        if (mode == "security" && "opt".equals(countryCode, true)) {
                            resName += "_choosed"
                        }
                    }
                }

            }

            return getDrawableId(resName.toLowerCase())


        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

        }
        return -1
    }


    fun getFlagStringId(countryCode: String?): Int {
        if (TextUtils.isEmpty(countryCode)) {
            return -1
        }

        try {
            val resName = "flag_str_$countryCode"
            return getStringId(resName.toLowerCase())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {

        }
        return -1
    }

    fun getDrawableId(resName: String): Int {
        return MyApplication.application!!.resources.getIdentifier(resName, "drawable", MyApplication.application!!.packageName)
    }

    fun getStringId(resName: String): Int {
        return MyApplication.application!!.resources.getIdentifier(resName, "string", MyApplication.application!!.packageName)
    }


}
