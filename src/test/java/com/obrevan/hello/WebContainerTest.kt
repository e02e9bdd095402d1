package com.obrevan.hello

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.webview.AppConfigHolder
import com.obrevan.ypwebview.YPWebViewX5
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import refresh.layout.core.PullRefreshLayout
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebContainerTest {
    private fun MainActivity.bar() = window.decorView.all(ProgressBar::class.java).single()
    private fun MainActivity.refresh() = window.decorView.all(PullRefreshLayout::class.java).single()
    private fun MainActivity.finishPage() = shadowOf(web()).webViewClient.onPageFinished(web(), "https://example.com/")

    /** A pull as the library ends it: refreshing, then its listener (Robolectric runs no spinner animation). */
    private fun PullRefreshLayout.pull() {
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun pageLoading() {
        var activity = start(config(""","loadingAnimation":{"enabled":true,"style":"horizontal","color":"#FF0000"},"ua":{"userAgent":"YPApp/1"},"autoClearCache":{"enabled":true}""")).get()
        val chrome = activity.web().webChromeClient!!
        chrome.onProgressChanged(activity.web(), 40)
        assertEquals(40, activity.bar().progress)
        assertEquals(View.VISIBLE, activity.bar().visibility)
        chrome.onProgressChanged(activity.web(), 100)
        assertEquals(View.INVISIBLE, activity.bar().visibility)
        assertTrue(activity.web().settings.userAgentString.endsWith(" YPApp/1"))
        assertTrue(shadowOf(activity.web()).wasClearCacheCalled())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(shadowOf(activity.web()).wasClearCacheCalled())

        activity = start(config(""","loadingAnimation":{"enabled":true,"style":"circle","color":"#FF0000"},"pullRefresh":{"enabled":true}""")).get()
        activity.web().webChromeClient!!.onProgressChanged(activity.web(), 30)
        assertEquals(View.VISIBLE, activity.bar().visibility)
        activity.web().webChromeClient!!.onProgressChanged(activity.web(), 100)
        assertEquals(View.INVISIBLE, activity.bar().visibility)
        activity.refresh().pull()
        activity.web().webChromeClient!!.onProgressChanged(activity.web(), 30)
        assertEquals(View.INVISIBLE, activity.bar().visibility)
    }

    @Test
    fun pullToRefresh() {
        val activity = start(config(""","pullRefresh":{"enabled":true}""")).get()
        val layout = activity.refresh()
        layout.pull()
        assertTrue(layout.isRefreshing)
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
        activity.finishPage()
        assertFalse(layout.isRefreshing)
        activity.web().scrollTo(0, 300)
        assertFalse(layout.isEnabled)
        activity.web().scrollTo(0, 0)
        assertTrue(layout.isEnabled)
        activity.getController()!!.setPullRefreshEnabled(false)
        activity.web().scrollTo(0, 300)
        activity.web().scrollTo(0, 0)
        assertFalse(layout.isEnabled)

        assertFalse(start(config()).get().refresh().isEnabled)
    }

    @Test
    fun networkErrorPage() {
        for (enabled in listOf(true, false)) {
            val activity = start(config(""","networkAlert":{"enabled":$enabled}""")).get()
            activity.getController()!!.onLoadError("https://example.com/", -2, "offline")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            assertEquals(if (enabled) "file:///android_asset/network_alert/index.html" else "https://example.com/", activity.loaded())
        }
    }

    @Test
    fun injection() {
        var activity = start(config(""","injectStyle":{"url":"https://s/a.css","code":"b{}"},"injectCode":{"url":"https://s/a.js","code":"go()"}""")).get()
        activity.finishPage()
        assertTrue(shadowOf(activity.web()).lastEvaluatedJavascript.contains("e.text=\"go()\""))
        activity = start(config(""","injectStyle":{"url":"https://s/a.css","code":""},"injectCode":{"url":"","code":""}""")).get()
        activity.finishPage()
        assertTrue(shadowOf(activity.web()).lastEvaluatedJavascript.contains("a.css"))
    }

    @Test
    fun fileUpload() {
        val activity = start(config()).get()
        var chosen: Array<Uri>? = emptyArray()
        activity.web().webChromeClient!!.onShowFileChooser(activity.web(), { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppConfigHolder.fileChooserRequestCode, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://f/1")), chosen)
        activity.web().webChromeClient!!.onShowFileChooser(activity.web(), { chosen = it }, null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun downloads() {
        val activity = start(config()).get()
        shadowOf(activity.web()).downloadListener.onDownloadStart("https://example.com/f/report.pdf", "ua", null, "application/pdf", 10)
        val manager = activity.getSystemService(DownloadManager::class.java)
        val request = shadowOf(manager).getRequest(0)
        assertEquals(Uri.parse("https://example.com/f/report.pdf"), shadowOf(request).uri)
        assertTrue(shadowOf(request).destination.toString().endsWith("Download/report.pdf"))
    }

    @Test
    fun fullScreenVideo() {
        val activity = start(config()).get()
        val video = View(activity)
        val chrome = activity.web().webChromeClient!!
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { chrome.onHideCustomView() })
        assertSame(activity.window.decorView, video.rootView)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        activity.onBackPressed()
        assertNull(video.parent)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun customSchemesAndPageDialogs() {
        for (enabled in listOf(true, false)) {
            val activity = start(config(""","urlApp":{"enabled":$enabled}""")).get()
            assertTrue(shadowOf(activity.web()).webViewClient.shouldOverrideUrlLoading(activity.web(), "weixin://dl/chat"))
            assertEquals(enabled, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data == Uri.parse("weixin://dl/chat"))
        }
        val activity = start(config()).get()
        activity.web().webChromeClient!!.onJsAlert(activity.web(), "https://example.com/", "hi", android.webkit.JsResult { })
        assertEquals("提示", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
    }

    @Test
    fun x5Variant() {
        val activity = start(config(""","x5":{"enabled":true},"pullRefresh":{"enabled":true}""")).get()
        val x5 = activity.window.decorView.all(YPWebViewX5::class.java).single()
        assertEquals("https://example.com/", shadowOf(x5.view as WebView).lastLoadedUrl)
        x5.scrollTo(0, 300)
        assertFalse(activity.refresh().isEnabled)
        x5.scrollTo(0, 0)
        assertTrue(activity.refresh().isEnabled)
    }
}
