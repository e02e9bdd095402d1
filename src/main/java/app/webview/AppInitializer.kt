/*
 * Applies the loaded config to the main activity at startup by setting screen orientation and
 * status bar colour. If an app info URL is configured, it fetches and parses AppInfo on a
 * background thread, then on the UI thread stores it and runs the activity's validity and update
 * checks. A fetch or parse failure is only logged, and appInfo is left untouched.
 */
package app.webview

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.util.Log
import com.obrevan.hello.AppInfo
import com.obrevan.hello.MainActivity
import com.squareup.moshi.Moshi
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.net.URL

object AppInitializer {
    fun init(activity: MainActivity) {
        val config = AppConfigHolder.config()!!
        activity.requestedOrientation = when (config.base.orientation) {
            ScreenOrientation.portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            ScreenOrientation.landscape -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            ScreenOrientation.auto -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        config.statusBar?.let { activity.window.statusBarColor = Color.parseColor(it.color) }
        val url = config.setting.appInfoUrl ?: return
        activity.doAsync {
            // Adds the config key as a query parameter and keeps any existing query, e.g.
            // "/info?a=1" with key k1 becomes "/info?a=1&key=k1".
            val address = Uri.parse(url).buildUpon().appendQueryParameter("key", config.base.key).build().toString()
            val info = try {
                Moshi.Builder().build().adapter(AppInfo::class.java).fromJson(URL(address).readText())
            } catch (e: Exception) {
                Log.v(AppConfigHolder.logTag, "app info not loaded: $e")
                null
            }
            uiThread {
                AppConfigHolder.appInfo = info ?: return@uiThread
                it.checkAppValidity()
                it.checkForUpdate()
            }
        }
    }
}
