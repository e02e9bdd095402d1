/*
 * Converts dp to pixels by the system display density, rounding to nearest.
 */
package app.webview

import android.content.res.Resources

object DimenUtil {
    fun dpToPx(dp: Int) = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun dp(dp: Int) = dpToPx(dp)
}
