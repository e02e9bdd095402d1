package app.webview

import android.app.Activity
import android.view.WindowManager
import java.util.WeakHashMap

/** 启动时全屏（主题 windowFullscreen），启动后恢复状态栏；每个 Activity 一个 */
class SplashManager private constructor(private val activity: Activity) {
    fun show() = activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    fun dismiss() = activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    companion object {
        private val managers = WeakHashMap<Activity, SplashManager>()

        fun get(activity: Activity): SplashManager? = managers.getOrPut(activity) { SplashManager(activity) }
    }
}
