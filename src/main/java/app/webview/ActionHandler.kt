/*
 * Turns configured menu, tab and scan actions into navigation: an in-app action loads its URL in
 * the current activity's web controller, and a browser action hands it to another app through
 * ACTION_VIEW. An action whose url is null does nothing.
 */
package app.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obrevan.hello.ActionItem
import com.obrevan.hello.MainActivity

/** 菜单项与扫码结果的动作 */
object ActionHandler {
    private val nativeSchemes = listOf("tel:", "mailto:", "sms:", "geo:")

    fun execute(activity: MainActivity, item: ActionItem) {
        when (item.type) {
            ActionType.openInApp -> item.url?.let { activity.getController()?.loadUrl(it) }
            ActionType.openInBrowser -> openExternal(activity, item)
        }
    }

    fun dispatch(item: ActionItem) {
        AppConfigHolder.activity()?.let { execute(it, item) }
    }

    /**
     * The prefix match ignores case, so "TEL:123" counts as native.
     */
    fun isNativeScheme(url: String) = nativeSchemes.any { url.startsWith(it, ignoreCase = true) }

    fun tryOpenNative(context: Context, url: String): Boolean {
        if (!isNativeScheme(url)) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // No installed app can handle the URL, so false reports that nothing was opened.
        if (intent.resolveActivity(context.packageManager) == null) {
            return false
        }
        context.startActivity(intent)
        return true
    }

    fun openExternal(context: Context, item: ActionItem) {
        item.url?.let { ExternalLinkOpener.open(context, it) }
    }

    /** 未设置图标时的默认图标：首页 / 地球 */
    fun iconCodeFor(type: ActionType) = when (type) {
        ActionType.openInApp -> 0xf015
        ActionType.openInBrowser -> 0xf0ac
    }
}

object ExternalLinkOpener {
    fun open(context: Context, url: String) {
        // Any launch failure, such as no app for the URL, is swallowed silently.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
