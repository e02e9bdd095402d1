/*
 * Adds and clears FLAG_FULLSCREEN on an activity's window. get() keeps one manager per activity in
 * a WeakHashMap, and each manager holds its activity only weakly, so once the activity is
 * collected, show and dismiss do nothing.
 */
package app.webview

import android.app.Activity
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** 启动时全屏（见主题），启动后恢复状态栏 */
class SplashManager private constructor(activity: Activity) {
    private val activity = WeakReference(activity)

    fun show() = activity.get()?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    fun dismiss() = activity.get()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

    companion object {
        private val managers = WeakHashMap<Activity, SplashManager>()

        fun get(activity: Activity): SplashManager? = managers.getOrPut(activity) { SplashManager(activity) }
    }
}
