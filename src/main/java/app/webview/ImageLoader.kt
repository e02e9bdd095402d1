/*
 * Downloads an image on a background thread and sets it on an ImageView on the UI thread.
 */
package app.webview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

object ImageLoader {
    /**
     * Blocks on the network. decodeStream gives null for undecodable data, and use closes the
     * stream.
     */
    fun bitmap(url: String): Bitmap? = URL(url).openStream().use { BitmapFactory.decodeStream(it) }

    fun into(view: ImageView, url: String) {
        view.doAsync {
            val bitmap = try {
                bitmap(url)
            } catch (e: Exception) {
                Log.v(AppConfigHolder.logTag, "image not loaded: $url $e")
                null
            }
            // On failure the bitmap is null, which clears whatever the view showed before.
            uiThread { it.setImageBitmap(bitmap) }
        }
    }
}
