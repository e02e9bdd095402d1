/*
 * Process-wide state shared by the web app code: the parsed config and app info, a cache-clear
 * flag, the application context, Tencent SDK objects with their listeners, and the current
 * MainActivity. ConfigLoader fills config and appContext, and the tests reset config, appInfo and
 * autoClearCacheDone before each start.
 */
package app.webview

import android.content.Context
import com.obrevan.hello.AppInfo
import com.obrevan.hello.ConfigStruct
import com.obrevan.hello.MainActivity
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

/** 应用全局状态 */
object AppConfigHolder {
    const val logTag = "WebApp"
    const val fileChooserRequestCode = 1001
    const val fileChooserRequestCodeAlt = 1002

    var config: ConfigStruct? = null
    var appInfo: AppInfo? = null
    var autoClearCacheDone = false
    /**
     * Set by ConfigLoader.with; reading it before that throws, because it is lateinit.
     */
    lateinit var appContext: Context

    var tencent: Tencent? = null
    var loginListener: IUiListener? = null
    var shareListener: IUiListener? = null

    private var activity: MainActivity? = null

    fun config() = config
    fun appInfo() = appInfo
    fun logTag() = logTag
    fun scanRequestCode() = 1003
    fun contactPickRequestCode() = 1004

    fun setActivity(value: MainActivity?) {
        activity = value
    }

    fun activity() = activity
}
