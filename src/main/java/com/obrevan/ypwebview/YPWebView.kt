/*
 * A WebView configured in one setup call. setup enables JavaScript and DOM storage and takes
 * geolocation and user agent from params. It routes URL loading through openScheme and reports
 * main-frame errors and progress. It also reads the meta description after each page, shows JS
 * dialogs and maps long presses through onHit. The inner ChromeClient holds the page's pending
 * file-upload callback until onFileChosen answers it.
 */
package com.obrevan.ypwebview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.webview.FileChooserHandler
import app.webview.PageCallbacks

class YPWebView(context: Context) : WebView(context), PageScripts {
    /**
     * Set asynchronously after each page finishes; null when the page has no description meta tag.
     */
    var desc: String? = null
    private var chromeClient: ChromeClient? = null
    private var jsDialogTitle: String? = null
    private var scrollCallback: ((YPWebView, Int) -> Unit)? = null

    /**
     * Returns the client made by setup, or null before setup, typed so callers can reach its
     * FileUpload state.
     */
    override fun getWebChromeClient(): ChromeClient? = chromeClient

    override fun evaluate(script: String) = evaluateJavascript(script, null)

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(
        params: Map<String, Any>,
        onError: (String?, Int?, String?) -> Unit,
        pageCallbacks: PageCallbacks,
        onProgress: (Int) -> Unit,
        onPageFinished: (String?) -> Unit,
        fileChooser: FileChooserHandler,
        downloadListener: DownloadListener,
        onLongClick: (String?, String?, String?) -> Unit,
    ) {
        // Only a Boolean true enables geolocation, and the same flag later answers permission
        // prompts. addUaInfo is appended after a space, e.g. "X/1" turns "<default>" into
        // "<default> X/1".
        val allowGeo = params["allowGeoLocation"] == true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(allowGeo)
        (params["addUaInfo"] as? String)?.let { settings.userAgentString = "${settings.userAgentString} $it" }
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = openScheme(context, url, params)

            override fun onPageFinished(view: WebView, url: String?) {
                // desc is set when the script result arrives, after onPageFinished(url) has
                // already run.
                evaluateJavascript(DESC_SCRIPT) { desc = parseDesc(it) }
                onPageFinished(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource failures are ignored; only main-frame errors reach onError.
                if (request.isForMainFrame) onError(request.url.toString(), error.errorCode, error.description?.toString())
            }
        }
        chromeClient = ChromeClient(pageCallbacks, onProgress, fileChooser, allowGeo)
        webChromeClient = chromeClient
        setDownloadListener(downloadListener)
        setOnLongClickListener {
            val hit = hitTestResult
            // url is the current page address, passed as the third onLongClick argument.
            onHit(hit.type, hit.extra, url, ::requestFocusNodeHref, onLongClick)
        }
    }

    fun setJsDialogTitle(title: String?) {
        jsDialogTitle = title
    }

    fun addJsInterface(bridge: Any, name: String) = addJavascriptInterface(bridge, name)

    fun setOnScrollChangedCallback(callback: (YPWebView, Int) -> Unit) {
        scrollCallback = callback
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // t is the new vertical scroll offset, 0 at the top.
        scrollCallback?.invoke(this, t)
    }

    /**
     * Delegates FileUpload to a fresh FileUploadState per client. The chooser's activity result
     * must reach onFileChosen on this client, or filePathCallback never gets a value.
     */
    inner class ChromeClient(
        private val pageCallbacks: PageCallbacks,
        private val onProgress: (Int) -> Unit,
        private val fileChooser: FileChooserHandler,
        private val allowGeo: Boolean,
    ) : WebChromeClient(), FileUpload by FileUploadState() {
        override fun onProgressChanged(view: WebView, newProgress: Int) = onProgress(newProgress)

        override fun onShowCustomView(view: View, callback: CustomViewCallback) = pageCallbacks.onShowCustomView(view, callback)

        override fun onHideCustomView() = pageCallbacks.onHideCustomView()

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
            uploadMessageAboveL = filePathCallback
            fileChooser.open()
            // true tells the WebView the chooser is handled and the callback will be answered
            // later.
            return true
        }

        override fun onJsAlert(view: WebView, url: String?, message: String?, result: JsResult) =
            jsDialog(context, jsDialogTitle, message, result::confirm, null)

        override fun onJsConfirm(view: WebView, url: String?, message: String?, result: JsResult) =
            jsDialog(context, jsDialogTitle, message, result::confirm, result::cancel)

        /**
         * Grants or denies by allowGeo without retaining the choice, so every prompt is answered
         * anew.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) =
            callback.invoke(origin, allowGeo, false)
    }
}
