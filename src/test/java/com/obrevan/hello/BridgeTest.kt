/*
 * Tests the page-facing bridge registered on the web view as jsBridge. A bridge call either acts
 * at once or starts an activity for a result, which answer() plays back. The test then reads the
 * web view's last loaded URL to see the javascript: callback the page would receive. Contacts
 * fakes the device's contact provider.
 */
package com.obrevan.hello

import android.app.Activity.*
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.*
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.webview.*
import com.ehotgame.ddz01.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /** The device's contacts: one person, 李明, with a phone and an email. */
    class Contacts : ContentProvider() {
        /**
         * The path picks the reply: /contacts yields id 7, /data the given, family and display
         * names, /data/phones one number, and any other path one email. contacts() expects all
         * four merged into one JSON object.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            when (uri.path) {
                "/contacts" -> MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf("7")) }
                "/data" -> MatrixCursor(arrayOf("data2", "data3", "data1")).apply { addRow(arrayOf("明", "李", "李明")) }
                "/data/phones" -> MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("10086")) }
                else -> MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("li@e.com")) }
            }

        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Robolectric's shadow returns the object that the activity added under the name jsBridge.
     */
    private fun MainActivity.bridge() = shadowOf(web()).getJavascriptInterface("jsBridge") as JsBridge

    /** The page's request for an activity result, answered as the started activity would. */
    private fun MainActivity.answer(code: Int, result: Int, data: Intent?) {
        // Takes the next request started for a result and checks its code, so a call that started
        // the wrong activity fails here, before any result is delivered.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(code, request.requestCode)
        shadowOf(this).receiveResult(request.intent, result, data)
    }

    @Test
    fun scan() {
        val activity = open()
        val scan = { callback: String?, result: String ->
            activity.bridge().scan(callback)
            activity.answer(AppConfigHolder.scanRequestCode(), RESULT_OK, Intent().putExtra("result", result))
        }
        // With a callback name, the result is passed quoted to that function; without one, a web
        // address is loaded in the web view.
        scan("onScan", "abc")
        assertEquals("javascript:onScan(\"abc\")", activity.loaded())
        scan(null, "https://s.com/")
        assertEquals("https://s.com/", activity.loaded())
        // A dialer must exist first, so that the tel: link has an activity to start.
        addDialer()
        scan(null, "tel:10086")
        assertEquals(Uri.parse("tel:10086"), started()!!.data)
        scan(null, "foo://x")
        assertEquals(Uri.parse("foo://x"), started()!!.data)
        // Text that is not a link opens ShowTextActivity with a title extra.
        scan(null, "纯文本")
        val text = started()!!
        assertEquals(ShowTextActivity::class.java.name, text.component!!.className)
        assertEquals("扫描结果", text.getStringExtra("title"))
    }

    @Test
    fun contacts() {
        // Registered before the activity opens, so that its contact queries reach the fake
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = open()
        activity.bridge().pickContact("onContact")
        activity.answer(AppConfigHolder.contactPickRequestCode(), RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        assertEquals("""javascript:onContact({"id":"7","name":"李明","familyName":"李","GivenName":"明","phones":["10086"],"emails":["li@e.com"]})""", activity.loaded())
        activity.bridge().pickContact("onContact")
        activity.answer(AppConfigHolder.contactPickRequestCode(), RESULT_CANCELED, null)
        assertEquals("javascript:onContact()", activity.loaded())
        activity.bridge().queryContacts("onAll")
        assertTrue(activity.loaded()!!.startsWith("""javascript:onAll([{"id":"7","name":"李明""""))
    }

    @Test
    fun pageCalls() {
        val activity = open(""","appBar":{},"pullRefresh":{"enabled":true},"drawer":{"color":"#333333","backgroundColor":"#FFFFFF","items":[]},
            "userAgreement":{"title":"协议","content":"内容"},"introduction":{"images":["file:///a.png"]}""")
        val bridge = activity.bridge()
        bridge.setToolbarVisibility("0")
        assertEquals(View.GONE, activity.one(Toolbar::class.java).visibility)
        bridge.setToolbarVisibility("1")
        assertEquals(View.VISIBLE, activity.one(Toolbar::class.java).visibility)
        bridge.setRefreshEnabled("0")
        // Scrolling away and back to the top checks that reaching the top does not turn
        // pull-to-refresh back on once the page has disabled it.
        activity.web().scrollTo(0, 9)
        activity.web().scrollTo(0, 0)
        assertFalse(activity.one(SmartRefreshLayout::class.java).isEnabled)
        bridge.openInApp("https://o.com/")
        assertEquals("https://o.com/", activity.loaded())
        bridge.toggleDrawer()
        // The drawer slides open over time, so settle must run before isDrawerOpen is checked.
        activity.settle()
        assertTrue(activity.findViewById<DrawerLayout>(R.id.container).isDrawerOpen(Gravity.LEFT))

        // The intro starts at launch because the config has images and the seen flag is unset.
        // After saveIntro, showIntroduction still starts it, so the explicit call ignores the
        // flag.
        flush()
        assertNotNull(started()) // the intro, at start
        ConfigLoader.with(activity).saveIntro()
        bridge.showIntroduction()
        flush()
        assertEquals(IntroActivity::class.java.name, started()!!.component!!.className)
        // The agreement can be shown again after the positive button, -1, dismisses it.
        repeat(2) {
            bridge.showUserAgreement()
            flush()
            assertEquals("协议", shadowOf(dialog()).title)
            clickDialog(-1)
        }
    }

    @Test
    fun qq() {
        val activity = open(""","qqShare":{"appId":"1101"}""")
        activity.bridge().qqLogin("onLogin")
        // The login request code is answered with a response extra whose JSON reaches the callback
        // unchanged; a cancelled share calls back with no argument.
        activity.answer(11101, RESULT_OK, Intent().putExtra("response", """{"openid":"o1"}"""))
        assertEquals("""javascript:onLogin({"openid":"o1"})""", activity.loaded())
        activity.bridge().qqShare("标题", "https://s.com/", "onShare")
        activity.answer(10103, RESULT_CANCELED, null)
        assertEquals("javascript:onShare()", activity.loaded())
    }
}
