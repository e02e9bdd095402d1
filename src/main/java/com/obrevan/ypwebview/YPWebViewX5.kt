/*
 * Sets up an X5 WebView for app pages and passes its events to callbacks given by the caller.
 * setup must run first. It turns on JavaScript and DOM storage, adds extra user-agent text, and
 * installs a WebViewClient and the inner ChromeClient, so getWebChromeClient returns null before
 * then. URL loads go through openScheme, each finished page runs DESC_SCRIPT to refresh desc, and
 * main-frame errors reach onError. ChromeClient reads the outer jsDialogTitle for its dialogs and
 * keeps file-chooser callbacks in its delegated FileUpload state.
 */
package com.obrevan.ypwebview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import app.webview.FileChooserHandler
import app.webview.PageCallbacksX5
import app.widget.ScrollCallbackX5
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/** 腾讯 X5 WebView，无 X5 内核时包装系统 WebView */
class YPWebViewX5(context: Context) : WebView(context), PageScripts {
    /**
     * Null until the first page finishes, then whatever parseDesc makes of DESC_SCRIPT's result.
     */
    var desc: String? = null
    private var chromeClient: ChromeClient? = null
    private var jsDialogTitle: String? = null
    private var scrollCallback: ScrollCallbackX5? = null

    override fun getWebChromeClient(): ChromeClient? = chromeClient

    override fun evaluate(script: String) = evaluateJavascript(script, null)

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(
        params: Map<String, Any>,
        onError: (String?, Int?, String?) -> Unit,
        pageCallbacks: PageCallbacksX5,
        onProgress: (Int) -> Unit,
        onPageFinished: (String?) -> Unit,
        fileChooser: FileChooserHandler,
        downloadListener: DownloadListener,
        onLongClick: (String?, String?, String?) -> Unit,
    ) {
        // Only a Boolean true turns geolocation on; a string "true", a missing key or any other
        // value leaves it off, and this flag also answers every permission prompt.
        val allowGeo = params["allowGeoLocation"] == true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(allowGeo)
        (params["addUaInfo"] as? String)?.let { settings.userAgentString = "${settings.userAgentString} $it" }
        webViewClient = object : WebViewClient() {
            // The openScheme result is returned directly, so true keeps the WebView from loading
            // url itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = openScheme(context, url, params)

            override fun onPageFinished(view: WebView, url: String?) {
                // The script result arrives asynchronously, so desc may be set after
                // onPageFinished(url) below has already run.
                evaluateJavascript(DESC_SCRIPT) { desc = parseDesc(it) }
                onPageFinished(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources such as images are ignored; only main-frame failures reach
                // onError.
                if (request.isForMainFrame) onError(request.url.toString(), error.errorCode, error.description?.toString())
            }
        }
        chromeClient = ChromeClient(pageCallbacks, onProgress, fileChooser, allowGeo)
        // Also kept in chromeClient so the overridden getter can return the concrete ChromeClient
        // type.
        webChromeClient = chromeClient
        setDownloadListener(downloadListener)
        setOnLongClickListener {
            val hit = hitTestResult
            // The listener's return value is whatever onHit returns for the hit type, its extra
            // and the current page url.
            onHit(hit.type, hit.extra, url, ::requestFocusNodeHref, onLongClick)
        }
    }

    fun setJsDialogTitle(title: String?) {
        // Read at each alert and confirm, so a new title applies to the next dialog without
        // calling setup again.
        jsDialogTitle = title
    }

    fun addJsInterface(bridge: Any, name: String) = addJavascriptInterface(bridge, name)

    fun setOnScrollCallback(callback: ScrollCallbackX5) {
        scrollCallback = callback
    }

    /** 内部的系统 WebView 滚动时也会调到这里 */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only t is checked: exactly 0 reports top, any other value not top, and nothing is
        // reported before a callback is set.
        if (t == 0) scrollCallback?.onScrollTop() else scrollCallback?.onScrollNotTop()
    }

    inner class ChromeClient(
        private val pageCallbacks: PageCallbacksX5,
        private val onProgress: (Int) -> Unit,
        private val fileChooser: FileChooserHandler,
        private val allowGeo: Boolean,
    ) : WebChromeClient(), FileUpload by FileUploadState() {
        override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)

        override fun onShowCustomView(view: View, callback: IX5WebChromeClient.CustomViewCallback) = pageCallbacks.onShowCustomView(view, callback)

        override fun onHideCustomView() = pageCallbacks.onHideCustomView()

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // The callback is stored instead of invoked, and returning true tells the WebView the
            // chooser is handled.
            uploadMessageAboveL = filePathCallback
            fileChooser.open()
            return true
        }

        override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            // Older single-Uri path, stored apart from uploadMessageAboveL.
            uploadMessage = uploadMsg
            fileChooser.open()
        }

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult) =
            jsDialog(context, jsDialogTitle, message, result::confirm, null)

        /**
         * Unlike onJsAlert, this also passes result::cancel, so declining makes the page's
         * confirm() return false.
         */
        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult) =
            jsDialog(context, jsDialogTitle, message, result::confirm, result::cancel)

        /**
         * Every origin gets the same answer from allowGeo, and the final false means it is not
         * retained.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissionsCallback) =
            callback.invoke(origin, allowGeo, false)
    }
}
