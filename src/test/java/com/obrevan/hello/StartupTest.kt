/*
 * Tests the start-up flows in MainActivity: the intro shown once, the ad screen's result and the
 * user agreement. It also covers the update and validity dialogs driven by a local AppInfoServer,
 * permission requests, share SDK registration and VersionComparer's ordering.
 */
package com.obrevan.hello

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import app.webview.*
import appinfo.AppInfoServer
import com.tencent.mm.opensdk.constants.ConstantsAPI
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun intro() {
        val plugin = ""","introduction":{"images":["file:///1.png","file:///2.png"]}"""
        open(plugin)
        flush()
        val intro = Robolectric.buildActivity(IntroActivity::class.java, started()).setup().get()
        // Two clicks step past both images and finish the intro.
        repeat(2) { intro.one(ImageView::class.java).performClick() }
        assertTrue(intro.isFinishing)
        val again = open(plugin)
        flush()
        // The second open starts no intro, because the first one saved the seen flag;
        // showIntroIfNeeded(true) starts it anyway.
        assertNull(started())
        again.showIntroIfNeeded(true)
        flush()
        assertEquals(IntroActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun adScreen() {
        val activity = open(""","adScreen":{"image":"file:///ad.png","linkUrl":"https://ad.com/","seconds":3}""")
        val request = shadowOf(activity).nextStartedActivityForResult
        // The ad is started for a result with code 3001, and its result is handed back by hand. A
        // tapped image makes the main activity load the ad's link.
        assertEquals(3001, request.requestCode)
        val ad = Robolectric.buildActivity(AdActivity::class.java, request.intent).setup().get()
        ad.one(ImageView::class.java).performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        assertEquals("https://ad.com/", activity.loaded())

        val skipped = Robolectric.buildActivity(AdActivity::class.java, request.intent).setup().get()
        // Tapping the text view instead does not return RESULT_OK.
        skipped.one(TextView::class.java).performClick()
        assertNotEquals(RESULT_OK, shadowOf(skipped).resultCode)
    }

    @Test
    fun userAgreement() {
        val forced = ""","userAgreement":{"isForced":true,"title":"用户协议","content":"内容"}"""
        var activity = open(forced)
        flush()
        assertEquals("用户协议", shadowOf(dialog()).title)
        // Accepting with the positive button, -1, is remembered, so the next open shows no dialog
        // until the preferences are cleared. Declining with -2 finishes the activity.
        clickDialog(-1)
        open(forced)
        flush()
        assertFalse(dialog().isShowing)
        ConfigLoader.with(app).prefs.edit().clear().commit()
        activity = open(forced)
        flush()
        clickDialog(-2)
        assertTrue(activity.isFinishing)
        open(forced.replace("true", "false"))
        flush()
        assertFalse(dialog().isShowing)
    }

    private fun service(version: String, plugins: String = ""): MainActivity {
        // Port 0 takes any free port. The server answers with the given version, a size, notes and
        // an APK URL.
        val server = AppInfoServer.start(0, version, 10485760, "修复问题", "https://e.com/a.apk")
        // setting.appInfoUrl is pointed at the server, and flush waits for the fetch and the
        // dialog it posts before the server stops.
        val activity = start(config(plugins).replace("\"setting\":{}", "\"setting\":{\"appInfoUrl\":\"http://127.0.0.1:${server.address.port}/\"}")).get()
        flush()
        server.stop(0)
        return activity
    }

    @Test
    fun update() {
        var activity = service("9.9.9", ""","androidUpdate":{}""")
        // A newer version shows an update dialog with the version, the size as 10MB and the notes;
        // the positive button opens the APK URL.
        assertTrue(message().contains("9.9.9") && message().contains("10MB") && message().contains("修复问题"))
        clickDialog(-1)
        assertEquals("https://e.com/a.apk", started()!!.dataString)
        // With forceUpdate, declining finishes the activity. A version no newer than 1.0.0 shows
        // the expiry message that validity() asserts.
        activity = service("9.9.9", ""","androidUpdate":{"forceUpdate":true}""")
        clickDialog(-2)
        assertTrue(activity.isFinishing)
        service("1.0.0", ""","androidUpdate":{}""")
        assertTrue(message().contains("已到期"))
    }

    @Test
    fun validity() {
        val activity = service("1.0.0")
        assertEquals("你的应用已到期\n请联系开发商更新服务", message())
        clickDialog(-1)
        assertFalse(dialog().isShowing || activity.isFinishing)
        // With the expiry window set from 1 to Long.MAX_VALUE, the disabled message is expected.
        // Once disabled is cleared and deleted is set, the deleted message is expected.
        AppConfigHolder.appInfo = AppConfigHolder.appInfo!!.copy(isDisabled = true, expireStart = 1, expireEnd = Long.MAX_VALUE)
        activity.checkAppValidity()
        assertEquals("你的应用已被禁用", message())
        AppConfigHolder.appInfo = AppConfigHolder.appInfo!!.copy(isDeleted = true, isDisabled = false)
        activity.checkAppValidity()
        assertEquals("你的应用已被删除", message())
    }

    @Test
    fun permissionsAndSdkRegistration() {
        val controller = start(config(""","getui":{},"wechatShare":{"appId":"wx1"},"qqShare":{"appId":"1101"}"""))
        // Two permissions are requested. The WeChat refresh receiver stays registered until the
        // activity is destroyed, and the Tencent object carries the QQ app id.
        assertEquals(2, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.size)
        val registered = { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ConstantsAPI.ACTION_REFRESH_WXAPP) } }
        assertTrue(registered())
        assertEquals("1101", AppConfigHolder.tencent!!.appId)
        controller.destroy()
        assertFalse(registered())
    }

    @Test
    fun versionComparer() {
        // Parts compare as numbers, so 10 beats 9 and 2 loses to 10. A trailing nonzero part makes
        // 1.0.1 newer than 1.0, while 1.0 is not newer than 1.0.0.
        assertTrue(VersionComparer.isNewer("1.10", "1.9"))
        assertFalse(VersionComparer.isNewer("1.0.0", "1.0.0"))
        assertFalse(VersionComparer.isNewer("1.2", "1.10"))
        assertTrue(VersionComparer.isNewer("1.0.1", "1.0"))
        assertFalse(VersionComparer.isNewer("1.0", "1.0.0"))
    }
}
