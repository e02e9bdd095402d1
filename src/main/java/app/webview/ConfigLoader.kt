package app.webview

import android.content.Context
import android.content.SharedPreferences
import com.obrevan.hello.ConfigStruct
import com.obrevan.hello.IntroCheckCallback
import com.squareup.moshi.Moshi

/** 读取 assets/config.json（每个进程一次）和保存在本地的记录 */
class ConfigLoader private constructor(private val context: Context) {
    val prefs: SharedPreferences
        get() = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun load() {
        if (AppConfigHolder.config == null) {
            parse(context.assets.open("config.json").bufferedReader().use { it.readText() })
        }
    }

    /** 回调已保存的引导页记录，未保存过时为 null */
    fun onLoaded(callback: IntroCheckCallback) {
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
