/*
 * Sets adjustViewBounds on each ImageView added to the watched ViewGroup, so the image's bounds
 * follow its drawable's aspect ratio. NativeAdInfo installs it on the native media view.
 */
package ad.sdk.callback

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

internal class ImageChildListener : ViewGroup.OnHierarchyChangeListener {
    override fun onChildViewAdded(parent: View?, child: View?) {
        if (child is ImageView) {
            child.adjustViewBounds = true
        }
    }

    override fun onChildViewRemoved(parent: View?, child: View?) {

    }
}
