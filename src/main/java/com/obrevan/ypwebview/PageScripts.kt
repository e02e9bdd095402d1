/*
 * Shared helpers for the two web view classes: default injection methods built on loadUrl and
 * evaluate, meta description reading, custom-scheme routing, JS alert and confirm dialogs,
 * long-press hit mapping, and pending file-upload callbacks. Implementers supply only loadUrl and
 * evaluate.
 */
package com.obrevan.ypwebview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebView.HitTestResult
import org.json.JSONObject
import org.json.JSONTokener

/** YPWebView 与 YPWebViewX5 共用 */
interface PageScripts {
    fun loadUrl(url: String)
    fun evaluate(script: String)

    fun loadLocalPage(path: String) = loadUrl("file:///android_asset/$path")
    fun injectStyleUrl(url: String) = evaluate(inject("link", "href", url, "e.rel='stylesheet';"))
    fun injectStyleCode(code: String) = evaluate(inject("style", "textContent", code))
    fun injectScriptUrl(url: String) = evaluate(inject("script", "src", url))
    fun injectScriptCode(code: String) = evaluate(inject("script", "text", code))

    /**
     * Builds a self-running script that creates the tag, runs extra, sets the property to the
     * JSON-quoted value and appends the element to document.head. The quoting keeps quotes and
     * newlines in value from breaking the script.
     */
    private fun inject(tag: String, property: String, value: String, extra: String = "") =
        "(function(){var e=document.createElement('$tag');${extra}e.$property=${JSONObject.quote(value)};document.head.appendChild(e);})()"
}

internal const val DESC_SCRIPT = "(function(){var m=document.querySelector('meta[name=description]');return m?m.content:null;})()"

/**
 * evaluateJavascript results are JSON: a result of "Hi" with its quotes gives Hi. A result of null
 * parses to JSONObject.NULL, which is not a String, so the function returns null.
 */
internal fun parseDesc(result: String?) = result?.let { JSONTokener(it).nextValue() as? String }

/** 其它 scheme 按 allowCustomScheme 交给系统或忽略 */
internal fun openScheme(context: Context, url: String, params: Map<String, Any>): Boolean {
    // http, https and file return false so the view loads them itself; every other scheme, and a
    // URL with no scheme, is consumed.
    if (Uri.parse(url).scheme in setOf("http", "https", "file")) {
        return false
    }
    // Only a Boolean true opens the URL externally, and launch failures are ignored.
    if (params["allowCustomScheme"] == true) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
    return true
}

internal fun jsDialog(context: Context, title: String?, message: String?, confirm: () -> Unit, cancel: (() -> Unit)?): Boolean {
    // Not cancellable, so the page's JsResult is resolved only through the buttons.
    val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton(android.R.string.ok) { _, _ -> confirm() }
    // Without cancel this is an alert with OK only.
    cancel?.let { builder.setNegativeButton(android.R.string.cancel) { _, _ -> it() } }
    builder.show()
    return true
}

/** 链接中的图片：链接地址由 requestHref 填入 Message 的 "url" */
internal fun onHit(type: Int, extra: String?, siteUrl: String?, requestHref: (Message) -> Unit, onLongClick: (String?, String?, String?) -> Unit): Boolean {
    // Other hit types return false, so the long press is not consumed.
    when (type) {
        HitTestResult.SRC_ANCHOR_TYPE -> onLongClick(extra, null, siteUrl)
        HitTestResult.IMAGE_TYPE -> onLongClick(null, extra, siteUrl)
        HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
            // The main-looper message is filled by requestHref, and the link URL is read from its
            // data.
            val href = Handler(Looper.getMainLooper()).obtainMessage().also(requestHref).data.getString("url")
            onLongClick(href, extra, siteUrl)
        }
        else -> return false
    }
    return true
}

/** 网页等待所选文件的回调 */
interface FileUpload {
    var uploadMessage: ValueCallback<Uri>?
    var uploadMessageAboveL: ValueCallback<Array<Uri>>?
    fun onFileChosen(resultCode: Int, intent: Intent?)
}

class FileUploadState : FileUpload {
    override var uploadMessage: ValueCallback<Uri>? = null
    override var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * A non-OK result or missing data delivers null, meaning nothing was chosen. Both callbacks
     * are then cleared, so each is answered at most once.
     */
    override fun onFileChosen(resultCode: Int, intent: Intent?) {
        val uri = intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
        uploadMessageAboveL?.onReceiveValue(uri?.let { arrayOf(it) })
        uploadMessage?.onReceiveValue(uri)
        uploadMessageAboveL = null
        uploadMessage = null
    }
}
