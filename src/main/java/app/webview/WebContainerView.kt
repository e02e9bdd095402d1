/*
 * Wraps a single web view in a pull-to-refresh layout and adds an optional loading indicator, all
 * set up from the AppConfigHolder config. The constructor creates exactly one web view: the X5 one
 * when x5.enabled is true, otherwise the plain one. Every public method then calls both through
 * safe calls, so only the view that exists acts. Page events reach updateProgress,
 * injectPluginScripts, onLoadError and showLongClickMenu through the lambdas passed to setup. The
 * pullRefreshEnabled flag is shared with the scroll callbacks, which switch the refresh layout on
 * or off as the page scrolls.
 */
package app.webview

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.ehotgame.ddz01.R
import com.obrevan.ypwebview.YPWebView
import com.obrevan.ypwebview.YPWebViewX5
import com.obrevan.hello.JsBridge
import sheet.view.ActionSheet
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import app.widget.ScrollCallbackX5
import support.view.extension.tint

class WebContainerView : FrameLayout {
    /**
     * Holds a value only when x5.enabled is not true. It is always the opposite of webViewX5, so
     * exactly one of the two is non-null after construction.
     */
    private var webView: YPWebView? = null
    private var webViewX5: YPWebViewX5? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * Read by the scroll callbacks on every scroll event. Changing it through
     * setPullRefreshEnabled takes effect on the next scroll, not at once.
     */
    private var pullRefreshEnabled: Boolean = false

    constructor(context: Context) : super(context) {
        pullRefreshEnabled = false
        // The default of false is replaced only when pullRefresh.enabled is present, so a missing
        // section or a null value keeps refresh off.
        AppConfigHolder.config?.pullRefresh?.let { p -> p.enabled?.also { pullRefreshEnabled = it } }
        // A null config, a missing x5 section or enabled=false all make takeIf yield null, so the
        // elvis branch builds the plain web view.
        AppConfigHolder.config?.x5?.enabled?.takeIf { it }?.let {
            webViewX5 = YPWebViewX5(context)
        } ?: run {
            webView = YPWebView(context)
        }
        val webViewParamMap: MutableMap<String, Any> = mutableMapOf()
        // allowCustomScheme has three outcomes: true when urlApp.enabled is true, false when it is
        // explicitly false, and left out of the map when the value or section is missing.
        AppConfigHolder.config?.urlApp?.enabled?.takeIf { it }?.let {
            webViewParamMap["allowCustomScheme"] = true
        } ?: run {
            AppConfigHolder.config?.urlApp?.enabled?.takeIf { !it }?.let {
                webViewParamMap["allowCustomScheme"] = false
            }
        }

        // The key is added only when a user agent string is configured. With no ua section the map
        // has no addUaInfo entry.
        AppConfigHolder.config?.ua?.userAgent?.let {
            webViewParamMap["addUaInfo"] = AppConfigHolder.config?.ua?.userAgent!!
        }

        // Geolocation is allowed whenever a geoLocation section exists at all, whatever it
        // contains.
        webViewParamMap["allowGeoLocation"] = AppConfigHolder.config?.geoLocation?.let{ true } ?: false

        // app开启或重新启动后需要做一次缓存清理的时候
        AppConfigHolder.config?.autoClearCache?.takeIf{it.enabled}?.takeIf{!AppConfigHolder.autoClearCacheDone}?.let{
            // The process-wide flag is set before clearing, so any later container built in the
            // same process skips the clear. clearCache(true) also passes dbCleared as true.
            AppConfigHolder.autoClearCacheDone = true;
            clearCache(true)
        }
        webView?.apply {
            // Arguments in order: feature map, load-error handler, page callbacks, progress sink,
            // page callback that injects styles and scripts, file chooser, download handler, and
            // long-click menu trigger.
            setup(
                webViewParamMap,
                { uri, errCode, message -> onLoadError(uri, errCode, message) },
                PageCallbacks,
                { progress -> updateProgress(progress) },
                { page -> injectPluginScripts(page) },
                FileChooserHandler(context),
                DownloadHandler(context),
                { linkUrl, imageUrl, siteUrl -> showLongClickMenu(linkUrl, imageUrl, siteUrl) },
            )
            setJsDialogTitle(AppConfigHolder.config?.base?.dialogTitle)
            // Exposes a JsBridge instance to page JavaScript under the name jsBridge. The X5
            // branch below does the same, so pages see the same name on either engine.
            addJsInterface(JsBridge(), "jsBridge")
        }
        webViewX5?.apply {
            setup(
                webViewParamMap,
                { uri, errCode, message -> onLoadError(uri, errCode, message) },
                PageCallbacksX5,
                { progress -> updateProgress(progress) },
                { page -> injectPluginScripts(page) },
                FileChooserHandlerX5(context),
                DownloadHandlerX5(context),
                { linkUrl, imageUrl, siteUrl -> showLongClickMenu(linkUrl, imageUrl, siteUrl) },
            )
            setJsDialogTitle(AppConfigHolder.config?.base?.dialogTitle)
            addJsInterface(JsBridge(), "jsBridge")
        }
        // This is the match-parent size for the web view inside the refresh layout. Inside the
        // apply blocks below, the bare name layoutParams resolves to this local, not to the
        // refresh layout's own property.
        val layoutParams = SmartRefreshLayout.LayoutParams(
            SmartRefreshLayout.LayoutParams.MATCH_PARENT,
            SmartRefreshLayout.LayoutParams.MATCH_PARENT
        )
        if (webView != null) {
            refreshLayout = SmartRefreshLayout(context).apply {
                // The explicit this sets the refresh layout's own size inside the container, apart
                // from the web view params above.
                this.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // A pull gesture reloads the page. The spinner is ended later by finishRefresh in
                // injectPluginScripts.
                setOnRefreshListener { reload() }
                setRefreshHeader(ClassicsHeader(context))
                apply {
                    // Refresh starts disabled when the flag is off. The scroll callback keeps it
                    // that way for as long as the flag stays false.
                    if (!pullRefreshEnabled) {
                        setEnabled(false)
                    }
                }
                webView?.layoutParams = layoutParams
                webView?.let { addView(it) }
                // The refresh layout is added before any progress bar, so the bar is drawn above
                // the web content.
                this@WebContainerView.addView(this)
                webView?.setOnScrollChangedCallback { wv, top ->
                    if(!pullRefreshEnabled){
                        refreshLayout?.setEnabled(false)
                    }else{
                        // Pull-to-refresh is armed only at the very top of the page. For example,
                        // top=340 disables it so a downward drag scrolls the page, and top=0
                        // enables it so the same drag refreshes.
                        refreshLayout?.setEnabled(top == 0)
                    }
                }
            }
        } else {
            refreshLayout = SmartRefreshLayout(context).apply {
                this.layoutParams = SmartRefreshLayout.LayoutParams(SmartRefreshLayout.LayoutParams.MATCH_PARENT, SmartRefreshLayout.LayoutParams.MATCH_PARENT)
                setOnRefreshListener { reload() }
                setRefreshHeader(ClassicsHeader(context))
                apply {
                    if (!pullRefreshEnabled) {
                        setEnabled(false)
                    }
                }
                webViewX5?.layoutParams = layoutParams
                webViewX5?.let { addView(it) }
                this@WebContainerView.addView(this)
                webViewX5?.setOnScrollCallback(object : ScrollCallbackX5 {
                    override fun onScrollTop() {
                        // Re-enables both the layout and its refresh only when the flag allows it
                        // and the layout is currently disabled, so repeated top events do no extra
                        // work.
                        if(pullRefreshEnabled && refreshLayout != null && !refreshLayout!!.isEnabled){
                            refreshLayout!!.setEnabled(true)
                            refreshLayout?.setEnableRefresh(true)
                        }
                    }

                    override fun onScrollNotTop() {
                        // Leaving the top ends any refresh in progress and disables refresh
                        // whatever the flag says. onScrollTop turns it back on.
                        if(refreshLayout != null){
                            refreshLayout?.finishRefresh()
                            refreshLayout?.setEnabled(false)
                            refreshLayout?.setEnableRefresh(false)
                        }
                    }
                })
            }
        }

        // 配置加载动画
        if( AppConfigHolder.config?.loadingAnimation != null
            && AppConfigHolder.config?.loadingAnimation?.enabled!!){
            AppConfigHolder.config?.loadingAnimation?.style.let {
                when(it) {
                    LoadingAnimationStyle.horizontal -> {
                        // For the horizontal style, the inflated layout's root must itself be a
                        // ProgressBar, because of the cast.
                        progressBar = LayoutInflater.from(context).inflate(
                            R.layout.loading_animation_horizontal, null, false) as ProgressBar
                        // A full-width bar 2dp high, pinned to the top of the container.
                        progressBar?.layoutParams =
                            LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                DimenUtil.dpToPx(2),
                                Gravity.TOP
                            )
                        progressBar?.tint(Color.parseColor("#C0C0C0"))
                        val color: Int = Color.parseColor(AppConfigHolder.config!!.loadingAnimation!!.color)
                        val process = ColorDrawable(color)
                        // The ClipDrawable shows only the left part of the configured colour,
                        // scaled by the bar's progress. At progress 40 of the bar's maximum, for
                        // instance, that share is drawn in colour over the grey tint.
                        val progress = ClipDrawable(process, Gravity.LEFT, ClipDrawable.HORIZONTAL)
                        progressBar?.progressDrawable = progress
                        progressBar?.progress = 0
                        progressBar?.let { addView(it) }
                    }
                    else -> {
                        // Every style other than horizontal, null included, uses the circle
                        // layout. The whole inflated view is added, while progressBar points at
                        // its inner ProgressBar so updateProgress can show and hide it.
                        val view = LayoutInflater.from(context).inflate(R.layout.loading_animation_circle, null, false)
                        progressBar = view.findViewById<ProgressBar>(R.id.progress_circle)
                        // mutate() gives this view its own drawable, so the colour filter does not
                        // spread to other users of the same drawable resource.
                        progressBar?.indeterminateDrawable?.mutate()?.setColorFilter(Color.parseColor(AppConfigHolder.config!!.loadingAnimation!!.color), PorterDuff.Mode.SRC_IN)
                        addView(view)
                    }
                }
            }
        }
    }

    fun goBack() {
        // Only the existing engine acts, as in the other forwarding methods below.
        webViewX5?.goBack()
        webView?.goBack()
    }

    fun goForward() {
        webViewX5?.goForward()
        webView?.goForward()
    }

    fun destroy() {
        webViewX5?.apply {
            // Child views are removed before the view itself is destroyed, for whichever engine
            // exists.
            removeAllViews()
            destroy()
        }
        webView?.apply {
            removeAllViews()
            destroy()
        }
    }

    fun pause() {
        webViewX5?.onPause()
        webView?.onPause()
    }

    fun resume() {
        webViewX5?.onResume()
        webView?.onResume()
    }

    fun reload() {
        webViewX5?.reload()
        webView?.reload()
    }

    fun getTitle(): String? {
        // Checks the plain view first. getUrl checks the X5 view first, but with only one view
        // present both give the same result.
        webView?.let {
            return it.title
        }
        return webViewX5?.title
    }

    fun getUrl(): String? {
        webViewX5?.let {
            return it.url
        }
        return webView?.url
    }

    fun loadUrl(url: String) {
        webViewX5?.loadUrl(url)
        webView?.loadUrl(url)
    }
    fun canGoBack(): Boolean {
        webViewX5?.let {
            return it.canGoBack()
        }
        // With no X5 view this falls through to the plain view, which the constructor always
        // created in that case.
        return webView!!.canGoBack()
    }

    fun clearCache(dbCleared: Boolean){
        webViewX5?.clearCache(dbCleared)
        webView?.clearCache(dbCleared)
    }

    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        // At 100 the bar is hidden and the method returns early, so the next load shows it again
        // from the else branch.
        if (progress == 100) {
            progressBar?.visibility = View.INVISIBLE
            return
        } else {
            // While a pull refresh is spinning, the circle style is hidden so two spinners never
            // show at once. The horizontal bar stays visible, so at progress 40 during a refresh
            // it shows 40.
            if (refreshLayout?.getState() == RefreshState.Refreshing) {
                val style = AppConfigHolder.config?.loadingAnimation?.style
                if(style == LoadingAnimationStyle.circle){
                    progressBar?.visibility = View.INVISIBLE
                    return
                }
            }
            if (progressBar?.visibility != View.VISIBLE) {
                progressBar?.visibility = View.VISIBLE
            }
        }
    }

    fun onLoadError(url: String?, code: Int?, msg: String?) {
        // Logged at verbose level with the configured tag, whether or not the alert page is then
        // shown.
        Log.v(AppConfigHolder.logTag, "onLoadError url:" + url + " code:" + code + " message:" + msg)
        if ((AppConfigHolder.config?.networkAlert?.enabled) == true) {
            // Only an explicit networkAlert.enabled of true shows the page. The 200 ms delayed
            // post uses a Handler bound to the calling thread's looper, and it loads the local
            // alert page into whichever view exists.
            Handler().postDelayed({
                webView?.loadLocalPage("network_alert/index.html")
                webViewX5?.loadLocalPage("network_alert/index.html")
            }, 200)
        }
    }

    fun injectPluginScripts(page: String?) {
        // Ends any pull refresh, so a refresh started by a pull stops once this page callback
        // fires.
        refreshLayout?.finishRefresh()
        if (webView != null) {
            // Injection order is fixed: style URL, style code, script URL, script code. Each part
            // is skipped when it is null or empty.
            if (AppConfigHolder.config?.injectStyle != null) {
                if (AppConfigHolder.config?.injectStyle?.url != null && AppConfigHolder.config?.injectStyle?.url != "") {
                    webView?.injectStyleUrl(AppConfigHolder.config?.injectStyle?.url!!)
                }
                if (AppConfigHolder.config?.injectStyle?.code != null && AppConfigHolder.config?.injectStyle?.code != "") {
                    webView?.injectStyleCode(AppConfigHolder.config?.injectStyle?.code!!)
                }
            }
            if (AppConfigHolder.config?.injectCode != null) {
                if (AppConfigHolder.config?.injectCode?.url != null && AppConfigHolder.config?.injectCode?.url != "") {
                    webView?.injectScriptUrl(AppConfigHolder.config?.injectCode?.url!!)
                }
                if (AppConfigHolder.config?.injectCode?.code != null && AppConfigHolder.config?.injectCode?.code != "") {
                    webView?.injectScriptCode(AppConfigHolder.config?.injectCode?.code!!)
                }
            }
        } else {
            // Same sequence for the X5 view. Only one of the two branches runs, because only one
            // view exists.
            if (AppConfigHolder.config?.injectStyle != null) {
                if (AppConfigHolder.config?.injectStyle?.url != null && AppConfigHolder.config?.injectStyle?.url != "") {
                    webViewX5?.injectStyleUrl(AppConfigHolder.config?.injectStyle?.url!!)
                }
                if (AppConfigHolder.config?.injectStyle?.code != null && AppConfigHolder.config?.injectStyle?.code != "") {
                    webViewX5?.injectStyleCode(AppConfigHolder.config?.injectStyle?.code!!)
                }
            }
            if (AppConfigHolder.config?.injectCode != null) {
                if (AppConfigHolder.config?.injectCode?.url != null && AppConfigHolder.config?.injectCode?.url != "") {
                    webViewX5?.injectScriptUrl(AppConfigHolder.config?.injectCode?.url!!)
                }
                if (AppConfigHolder.config?.injectCode?.code != null && AppConfigHolder.config?.injectCode?.code != "") {
                    webViewX5?.injectScriptCode(AppConfigHolder.config?.injectCode?.code!!)
                }
            }
        }
    }

    fun getDescription(): String? {
        webView?.let {
            return it.desc
        }
        return webViewX5?.desc
    }

    fun showLongClickMenu(linkUrl: String?, imageUrl: String?, siteUrl: String?) {
        // With no longClick section, no menu is shown at all.
        if (AppConfigHolder.config?.longClick == null) {
            return
        }
        // Link items are added when linkUrl is non-null and image items when imageUrl is non-null,
        // so a linked image can give both. With every flag on, that is 3 link items followed by 5
        // image items, 8 in total.
        var menuItems: MutableList<LongClickMenuItem> = ArrayList()
        linkUrl?.let {
            // 在链接位置
            AppConfigHolder.config?.longClick?.let {
                if (it.enableOpenInBrowser) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.linkOpenInBrowser,
                            "在浏览器中打开",
                            linkUrl,
                            null,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableCopyUrl) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.linkCopyUrl,
                            "复制网址",
                            linkUrl,
                            null,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableShareLink) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.linkShare,
                            "分享网页链接",
                            linkUrl,
                            null,
                            siteUrl,
                        )
                    )
                }
            }
        }

        imageUrl?.let {
            // 在图片位置
            AppConfigHolder.config?.longClick?.let {
                if (it.enableSaveImage) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.imageStore,
                            "保存到相册",
                            null,
                            imageUrl,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableCopyImageUrl) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.imageCopyUrl,
                            "复制图片地址",
                            null,
                            imageUrl,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableViewBigImage) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.imageViewBig,
                            "查看大图",
                            null,
                            imageUrl,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableShareImage) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.imageShare,
                            "分享图片",
                            null,
                            imageUrl,
                            siteUrl,
                        )
                    )
                }
            }
            AppConfigHolder.config?.longClick?.let {
                if (it.enableRecognizeQrCode) {
                    menuItems.add(
                        LongClickMenuItem(
                            LongClickItemType.imageRecognizeQrCode,
                            "识别二维码",
                            null,
                            imageUrl,
                            siteUrl,
                        )
                    )
                }
            }
        }
        // If no flag matched, the list is empty and the sheet is still built and shown with zero
        // items.
        val builder = ActionSheet.Builder(getContext())
        val sheet = LongClickMenu(getContext(), menuItems.toTypedArray())
        builder.setSheet(sheet)

        sheet.show()
    }

    @Suppress("VIRTUAL_MEMBER_HIDDEN")
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only the two file-chooser request codes are handled; any other code is ignored.
        if (requestCode == AppConfigHolder.fileChooserRequestCode || requestCode == AppConfigHolder.fileChooserRequestCodeAlt) {
            webView?.let {
                // Forwards only when the chrome client holds a pending upload callback of either
                // kind. Otherwise there is nothing waiting for the chosen file, and the method
                // returns.
                if (webView?.webChromeClient?.uploadMessage == null && webView?.webChromeClient?.uploadMessageAboveL == null) {
                    return
                }
                webView?.webChromeClient?.onFileChosen(resultCode, intent)
            } ?: run {
                if (webViewX5?.webChromeClient?.uploadMessage == null && webViewX5?.webChromeClient?.uploadMessageAboveL == null) {
                    return
                }
                webViewX5?.webChromeClient?.onFileChosen(resultCode, intent)
            }
        }
    }

    fun setPullRefreshEnabled(enabled: Boolean) {
        pullRefreshEnabled = enabled
    }
}
