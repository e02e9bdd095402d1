/*
 * Forwards full-screen video show and hide events from the system and X5 chrome clients to the
 * current MainActivity. The two objects differ only in the CustomViewCallback type they accept.
 * With no registered activity, the event is dropped.
 */
package app.webview

import android.view.View
import android.webkit.WebChromeClient
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient

/** 网页全屏视频：交给当前 MainActivity 显示和退出 */
object PageCallbacks {
    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        AppConfigHolder.activity()?.showCustomView(view, callback)
    }

    fun onHideCustomView() {
        AppConfigHolder.activity()?.exitCustomView()
    }
}

object PageCallbacksX5 {
    fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) {
        AppConfigHolder.activity()?.showCustomView(view, callback)
    }

    fun onHideCustomView() {
        AppConfigHolder.activity()?.exitCustomView()
    }
}
