/*
 * Exposes native features to page JavaScript. Each method moves to the UI thread with the current
 * MainActivity as receiver. Results go back by running the named page function through the
 * activity's controller with loadUrl. Calls made while no activity is registered are dropped.
 */
package com.obrevan.hello

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.webkit.JavascriptInterface
import app.webview.AppConfigHolder
import app.webview.bridge.Callback
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

/** window.jsBridge：callback 为网页中接收结果的 JS 函数名 */
class JsBridge {
    /**
     * JavascriptInterface methods are called off the main thread, so work is posted with
     * runOnUiThread.
     */
    private fun run(call: MainActivity.() -> Unit) {
        val activity = AppConfigHolder.activity() ?: return
        activity.runOnUiThread { activity.call() }
    }

    @JavascriptInterface
    fun scan(callback: String?) = run {
        setStringCallback(callback?.let { PageCallback(it) })
        startActivityForResult(Intent(this, ScanActivity::class.java), AppConfigHolder.scanRequestCode())
    }

    @JavascriptInterface
    fun pickContact(callback: String?) = run {
        setJsonCallback(callback?.let { PageCallback(it) })
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), AppConfigHolder.contactPickRequestCode())
    }

    @JavascriptInterface
    fun queryContacts(callback: String?) = run { queryContacts(callback?.let { PageCallback(it) }) }

    @JavascriptInterface
    fun setToolbarVisibility(action: String?) = run { updateToolbarVisibility(action) }

    @JavascriptInterface
    fun setRefreshEnabled(data: String?) = run { setBrowserRefreshEnabled(data) }

    @JavascriptInterface
    fun openInApp(url: String) = run { openInApp(url) }

    /**
     * The lambda receiver is nearer than this bridge, so this call binds to MainActivity's
     * toggleDrawer, not to itself.
     */
    @JavascriptInterface
    fun toggleDrawer() = run { toggleDrawer() }

    @JavascriptInterface
    fun showUserAgreement() = run { checkUserAgreement(true) }

    @JavascriptInterface
    fun showIntroduction() = run { showIntroIfNeeded(true) }

    @JavascriptInterface
    fun qqLogin(callback: String?) = run {
        AppConfigHolder.loginListener = QQListener(callback)
        // If tencent is null because ExtraInitializer never ran, no login starts and the page
        // callback is never called.
        AppConfigHolder.tencent?.login(this, "all", AppConfigHolder.loginListener!!)
    }

    @JavascriptInterface
    fun qqShare(title: String, url: String, callback: String?) = run {
        AppConfigHolder.shareListener = QQListener(callback)
        val params = Bundle().apply {
            putString("title", title)
            putString("targetUrl", url)
        }
        AppConfigHolder.tencent?.shareToQQ(this, params, AppConfigHolder.shareListener!!)
    }

    /** 结果为 JSON，complete 时不带参数 */
    private class PageCallback<T>(private val function: String) : Callback<T> {
        /**
         * Strings are quoted into a JS string literal; other values use toString, so a JSONObject
         * arrives as an object literal. onResult("a") runs javascript:cb("a").
         */
        override fun onResult(value: T) = call(if (value is String) JSONObject.quote(value) else value.toString())

        /**
         * An empty argument gives a no-argument call, e.g. javascript:cb().
         */
        override fun complete() = call("")

        private fun call(argument: String) {
            AppConfigHolder.activity()?.getController()?.loadUrl("javascript:$function($argument)")
        }
    }

    private class QQListener(callback: String?) : IUiListener {
        private val page = callback?.let { PageCallback<JSONObject>(it) }

        /**
         * Only a JSONObject response is passed on; anything else, including null, just completes.
         * onResult returns Unit, so the elvis branch runs only when there is no JSONObject or no
         * page.
         */
        override fun onComplete(response: Any?) {
            (response as? JSONObject)?.let { page?.onResult(it) } ?: page?.complete()
        }

        /**
         * Errors and cancel both report a plain complete, so the page cannot tell them apart.
         */
        override fun onError(error: UiError) {
            page?.complete()
        }

        override fun onCancel() {
            page?.complete()
        }
    }
}
