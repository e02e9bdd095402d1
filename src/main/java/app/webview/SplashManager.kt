package app.webview

import android.app.Activity
import android.view.WindowManager
import java.util.WeakHashMap

/** 启动时全屏（见主题），启动后恢复状态栏 */
class SplashManager private constructor(private val activity: Activity) {
    fun show() = activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    fun dismiss() = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    companion object {
        private val managers = WeakHashMap<Activity, SplashManager>()

        fun get(activity: Activity): SplashManager? = managers.getOrPut(activity) { SplashManager(activity) }
    }
}
