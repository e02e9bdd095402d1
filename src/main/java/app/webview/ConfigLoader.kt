/*
 * Reads assets/config.json through Moshi into AppConfigHolder.config, and keeps whether the intro
 * was seen in private preferences named app. Call with() first, because it stores the application
 * context; tests call parse() directly to install their own config.
 */
package app.webview

import android.content.Context
import android.content.SharedPreferences
import com.obrevan.hello.ConfigStruct
import com.obrevan.hello.IntroCheckCallback
import com.squareup.moshi.Moshi

/** 每个进程读一次 assets/config.json */
class ConfigLoader private constructor(private val context: Context) {
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun load() {
        // Any config already set skips the asset read, including one installed through parse.
        if (AppConfigHolder.config == null) {
            parse(context.assets.open("config.json").bufferedReader().use { it.readText() })
        }
    }

    fun checkIntro(callback: IntroCheckCallback) {
        // Passes null when the intro was never saved, else the stored value, which saveIntro sets
        // to 1.
        callback.onCall(if (prefs.contains(INTRO)) prefs.getInt(INTRO, 0) else null)
    }

    fun saveIntro() = prefs.edit().putInt(INTRO, 1).apply()

    companion object {
        private const val INTRO = "intro"

        fun with(context: Context): ConfigLoader {
            AppConfigHolder.appContext = context.applicationContext
            return ConfigLoader(context)
        }

        fun parse(json: String) {
            AppConfigHolder.config = Moshi.Builder().build().adapter(ConfigStruct::class.java).fromJson(json)
        }
    }
}
