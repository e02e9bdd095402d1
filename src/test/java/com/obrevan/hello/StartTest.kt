/*
 * Starts with the shipped config and a url extra. The first load is the bundled index.html, with
 * the drawer locked closed. The extra URL follows after 500 ms of looper time, and the url of a
 * later intent loads at once through newIntent.
 */
package com.obrevan.hello

import android.content.Intent
import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout
import app.webview.AppConfigHolder
import com.ehotgame.ddz01.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithTheShippedConfigAndLoadsGivenUrls() {
        val intent = Intent(app, MainActivity::class.java).putExtra("url", "https://example.com/a")
        val controller = start(null, intent)
        val activity = controller.get()
        // A null json leaves the config to be read from assets, and its appName is expected to be
        // Hello.
        assertEquals("Hello", AppConfigHolder.config()!!.base.appName)
        assertEquals("file:///android_asset/index.html", activity.loaded())
        val drawer = activity.findViewById<DrawerLayout>(R.id.container)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT))

        idle(500)
        assertEquals("https://example.com/a", activity.loaded())

        controller.newIntent(Intent().putExtra("url", "https://example.com/b"))
        assertEquals("https://example.com/b", activity.loaded())
    }
}
