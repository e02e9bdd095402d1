// Stand-in for the view-extension library (support.view.extension), which no registry serves.
package support.view.extension

import android.content.res.ColorStateList
import android.widget.ProgressBar

/** Colours the bar's track (the part not yet filled). */
fun ProgressBar.tint(color: Int) {
    progressBackgroundTintList = ColorStateList.valueOf(color)
}
