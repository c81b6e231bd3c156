// Stand-in for what kotlin-android-extensions generated for res/layout/activity_home2.xml
// (with the app_bar_home_b.xml it includes).
@file:Suppress("ObjectPropertyName", "unused")

package kotlinx.android.synthetic.main.activity_home2

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.sec.free.vpn.R
import com.sec.free.vpn.ui.StateView

/**
 * Each property runs findViewById again on every read, and nothing is cached. The result is cast
 * to the declared type, so a view of a different class under the same id fails at the read.
 */
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.home_parent: ConstraintLayout get() = findViewById(R.id.home_parent)
/**
 * These non-null properties throw a NullPointerException when the current content view has no view
 * with that id, for instance when read before setContentView.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.home_vip_icon: ImageView get() = findViewById(R.id.home_vip_icon)
val Activity.home_vip_text: TextView get() = findViewById(R.id.home_vip_text)
val Activity.tv_cat_1: TextView get() = findViewById(R.id.tv_cat_1)
val Activity.tv_cat_2: TextView get() = findViewById(R.id.tv_cat_2)
val Activity.tv_cat_3: TextView get() = findViewById(R.id.tv_cat_3)
/**
 * StateView is the app's own view class, so the layout must declare that class under this id.
 */
val Activity.state_view: StateView get() = findViewById(R.id.state_view)
val Activity.tip_text: TextView get() = findViewById(R.id.tip_text)
val Activity.buttons: LinearLayout get() = findViewById(R.id.buttons)
// null while the content view lacks them (HomeActivity.updateServerInfo checks)
val Activity.server_icon: AppCompatImageView? get() = findViewById(R.id.server_icon)
/**
 * Nullable, like server_icon, so it reads as null rather than throwing when the current content
 * view lacks the id.
 */
val Activity.server_name: AppCompatTextView? get() = findViewById(R.id.server_name)
val Activity.cs_btm_group: LinearLayout get() = findViewById(R.id.cs_btm_group)
/**
 * Read after every lookup, like the rest; a caller that touches it often still pays for the search
 * each time.
 */
val Activity.iv_con_state: ImageView get() = findViewById(R.id.iv_con_state)
val Activity.tv_con_state: TextView get() = findViewById(R.id.tv_con_state)
val Activity.ad_view_container: FrameLayout get() = findViewById(R.id.ad_view_container)
