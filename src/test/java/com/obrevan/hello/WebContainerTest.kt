/*
 * Robolectric tests that drive MainActivity's web container through the callbacks a real WebView
 * would fire: progress, page-finished, load-error, file-chooser, download, custom-view and
 * URL-override events. Each test builds its activity with open(), passing a JSON fragment of
 * feature settings. It then calls those callbacks directly or through Robolectric shadows. Finally
 * it checks the progress bar, the refresh layout, started intents, dialogs, the last loaded URL or
 * the last evaluated script.
 */
package com.obrevan.hello

import android.app.*
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.webkit.*
import android.widget.ProgressBar
import app.webview.AppConfigHolder
import com.obrevan.ypwebview.YPWebViewX5
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebContainerTest {
    private fun MainActivity.bar() = one(ProgressBar::class.java)
    private fun MainActivity.refresh() = one(SmartRefreshLayout::class.java)
    /**
     * The non-null assertion makes any test fail at once if the activity has not set a chrome
     * client.
     */
    private fun MainActivity.chrome() = web().webChromeClient!!
    private fun MainActivity.progress(value: Int) = chrome().onProgressChanged(web(), value)
    private fun MainActivity.finishPage() = shadowOf(web()).webViewClient.onPageFinished(web(), "https://example.com/")
    /**
     * Only the most recent evaluateJavascript call is kept, so a test sees only the last
     * injection.
     */
    private fun MainActivity.js() = shadowOf(web()).lastEvaluatedJavascript

    /** A pull: the layout's own refresh, with its animation run. */
    private fun SmartRefreshLayout.pull() {
        // autoRefresh only starts the animated pull; the 1000 wait lets it reach the refreshing
        // state that reloads the page.
        autoRefresh()
        idle(1000)
    }

    @Test
    fun pageLoading() {
        // The fragment begins with a comma, so it adds fields rather than forming a whole object.
        var activity = open(""","loadingAnimation":{"enabled":true,"style":"horizontal","color":"#FF0000"},"ua":{"userAgent":"YP/1"},"autoClearCache":{"enabled":true}""")
        activity.progress(40)
        assertEquals(40, activity.bar().progress)
        assertEquals(View.VISIBLE, activity.bar().visibility)
        activity.progress(100)
        // At 100 the bar is hidden but keeps its layout space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, activity.bar().visibility)
        // The configured agent is appended after a space to the existing string, not put in its
        // place.
        assertTrue(activity.web().settings.userAgentString.endsWith(" YP/1"))
        assertTrue(shadowOf(activity.web()).wasClearCacheCalled())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(shadowOf(activity.web()).wasClearCacheCalled())

        activity = open(""","loadingAnimation":{"enabled":true,"style":"circle","color":"#FF0000"},"pullRefresh":{"enabled":true}""")
        activity.progress(30)
        assertEquals(View.VISIBLE, activity.bar().visibility)
        activity.progress(100)
        assertEquals(View.INVISIBLE, activity.bar().visibility)
        activity.refresh().pull()
        // After a pull, progress 30 must leave the bar hidden, so loads started by pull-to-refresh
        // show no bar.
        activity.progress(30)
        assertEquals(View.INVISIBLE, activity.bar().visibility)
    }

    @Test
    fun pullToRefresh() {
        val activity = open(""","pullRefresh":{"enabled":true}""")
        val layout = activity.refresh()
        layout.pull()
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
        activity.finishPage()
        assertFalse(layout.isRefreshing)
        // At scroll 300 the layout is disabled so swipes scroll the page; back at 0 it is enabled
        // again.
        activity.web().scrollTo(0, 300)
        assertFalse(layout.isEnabled)
        activity.web().scrollTo(0, 0)
        assertTrue(layout.isEnabled)
        // Turning pull refresh off at runtime overrides the scroll rule: reaching the top no
        // longer re-enables the layout.
        activity.getController()!!.setPullRefreshEnabled(false)
        activity.web().scrollTo(0, 300)
        activity.web().scrollTo(0, 0)
        assertFalse(layout.isEnabled)
        assertFalse(open().refresh().isEnabled)
    }

    @Test
    fun networkErrorPage() {
        for (enabled in listOf(true, false)) {
            val activity = open(""","networkAlert":{"enabled":$enabled}""")
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; when the alert is disabled, the last loaded
            // URL stays the failed one.
            activity.getController()!!.onLoadError("https://example.com/", -2, "offline")
            idle(200)
            assertEquals(if (enabled) "file:///android_asset/network_alert/index.html" else "https://example.com/", activity.loaded())
        }
    }

    @Test
    fun injection() {
        var activity = open(""","injectStyle":{"url":"a.css","code":"b{}"},"injectCode":{"url":"a.js","code":"go()"}""")
        activity.finishPage()
        // With both a URL and inline code, the script goes in as inline text (e.text).
        assertTrue(activity.js().contains("e.text=\"go()\""))
        // The style's code is empty, so its URL is used (e.href); the script has neither, so the
        // style's script is the last one evaluated.
        activity = open(""","injectStyle":{"url":"a.css","code":""},"injectCode":{"url":"","code":""}""")
        activity.finishPage()
        assertTrue(activity.js().contains("e.href=\"a.css\""))
    }

    @Test
    fun fileUpload() {
        val activity = open()
        // Starts non-null so the final assertNull proves the cancel really passed null.
        var chosen: Array<Uri>? = emptyArray()
        activity.chrome().onShowFileChooser(activity.web(), { chosen = it }, null)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AppConfigHolder.fileChooserRequestCode, request.requestCode)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        assertArrayEquals(arrayOf(Uri.parse("content://f/1")), chosen)
        activity.chrome().onShowFileChooser(activity.web(), { chosen = it }, null)
        // The cancel replays the first request's intent; a cancelled pick must give the callback
        // null, not an empty array.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun downloads() {
        val activity = open()
        shadowOf(activity.web()).downloadListener.onDownloadStart("https://e.com/f/report.pdf", "ua", null, "application/pdf", 10)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse("https://e.com/f/report.pdf"), request.uri)
        // The file name is the URL's last path segment, report.pdf.
        assertTrue(request.destination.toString().endsWith("Download/report.pdf"))
    }

    @Test
    fun fullScreenVideo() {
        val activity = open()
        idle(1000)
        val video = View(activity)
        activity.chrome().onShowCustomView(video) { activity.chrome().onHideCustomView() }
        assertSame(activity.window.decorView, video.rootView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and FLAG_FULLSCREEN != 0)
        activity.onBackPressed()
        assertNull(video.parent)
        assertTrue(activity.window.attributes.flags and FLAG_FULLSCREEN == 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Inserts "orientation":"auto" before the "key" field of the config text, so leaving full
        // screen gives the sensor orientation instead of portrait.
        val auto = start(config().replace("\"key\"", "\"orientation\":\"auto\",\"key\"")).get().apply { enterFullscreen(); exitFullscreen() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, auto.requestedOrientation)
    }

    @Test
    fun customSchemesAndPageDialogs() {
        for (enabled in listOf(true, false)) {
            val activity = open(""","urlApp":{"enabled":$enabled}""")
            assertTrue(shadowOf(activity.web()).webViewClient.shouldOverrideUrlLoading(activity.web(), "weixin://dl"))
            assertEquals(enabled, started()?.data == Uri.parse("weixin://dl"))
        }
        val activity = open()
        activity.chrome().onJsAlert(activity.web(), "https://example.com/", "hi", JsResult { })
        assertEquals("提示", shadowOf(dialog()).title)
    }

    @Test
    fun x5Variant() {
        val activity = open(""","x5":{"enabled":true},"pullRefresh":{"enabled":true},"networkAlert":{"enabled":true}""")
        val x5 = activity.one(YPWebViewX5::class.java)
        // The X5 wrapper's view is a WebView here, so its shadow can report what it loaded.
        val web = shadowOf(x5.view as WebView)
        assertEquals("https://example.com/", web.lastLoadedUrl)
        x5.scrollTo(0, 300)
        assertFalse(activity.refresh().isEnabled)
        x5.scrollTo(0, 0)
        assertTrue(activity.refresh().isEnabled)
        // A null URL and a null description must still lead to the alert page.
        activity.getController()!!.onLoadError(null, -2, null)
        idle(200)
        assertEquals("file:///android_asset/network_alert/index.html", web.lastLoadedUrl)
    }
}
