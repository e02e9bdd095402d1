/*
 * Tests how MainActivity builds its screen from config plugins. It covers toolbar colours and the
 * drawer button, bottom tabs, the drawer header and menu, back-button quit modes, start-up window
 * settings and native URL schemes. Each check opens a fresh activity with a config fragment;
 * drawer is shared by the toolbar and drawer tests.
 */
package com.obrevan.hello

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.*
import android.view.WindowManager.LayoutParams.*
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import app.webview.ActionHandler
import com.ehotgame.ddz01.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Icons are off for the header, and only the second item names an iconCode.
     */
    private val drawer = ""","drawer":{"isShowIcon":false,"color":"#333333","backgroundColor":"#FFFFFF","items":[
        {"title":"关于","type":"openInApp","url":"https://a.com/"},{"title":"外链","iconCode":61612,"type":"openInBrowser","url":"https://b.com/"}]}"""

    private fun MainActivity.isDrawerOpen() = findViewById<DrawerLayout>(R.id.container).isDrawerOpen(Gravity.LEFT)
    /**
     * Reads a RelativeLayout rule from the layout params of the view that getController returns;
     * the value is the anchor view's id.
     */
    private fun MainActivity.rule(rule: Int) = (getController()!!.layoutParams as RelativeLayout.LayoutParams).getRule(rule)

    @Test
    fun toolbar() {
        val activity = open(""","appBar":{"color":"#FFFFFF","backgroundColor":"#3F51B5"}$drawer""")
        val toolbar = activity.one(Toolbar::class.java)
        assertEquals("Hello", toolbar.title)
        assertEquals(Color.parseColor("#3F51B5"), (toolbar.background as ColorDrawable).color)
        // The title is base.appName from config(), and the controller view is placed below the
        // toolbar.
        assertEquals(toolbar.id, activity.rule(RelativeLayout.BELOW))
        // The toolbar's only image button toggles the drawer: the first click opens it and the
        // second closes it, each after settle lets it slide.
        for (open in listOf(true, false)) {
            toolbar.all(ImageButton::class.java).single().performClick()
            activity.settle()
            assertEquals(open, activity.isDrawerOpen())
        }
        assertEquals(View.GONE, open(""","appBar":{"visible":false}""").one(Toolbar::class.java).visibility)
    }

    @Test
    fun bottomTabBar() {
        val activity = open(""","bottomTabBar":{"items":[{"title":"首页","type":"openInApp","url":"https://a.com/"},
            {"title":"浏览器","type":"openInBrowser","url":"https://b.com/"}]}""")
        val bar = activity.one(BottomNavigationView::class.java)
        assertEquals(listOf("首页", "浏览器"), (0..1).map { bar.menu.getItem(it).title })
        // The browser tab gets an icon even though its config names none.
        assertNotNull(bar.menu.getItem(1).icon)
        assertEquals(bar.id, activity.rule(RelativeLayout.ABOVE))
        // Selecting an openInApp tab loads its URL; selecting an openInBrowser tab starts a view
        // intent instead.
        bar.selectedItemId = 0
        assertEquals("https://a.com/", activity.loaded())
        bar.selectedItemId = 1
        assertEquals(Uri.parse("https://b.com/"), started()!!.data)
    }

    @Test
    fun drawer() {
        val activity = open(drawer)
        val nav = activity.findViewById<NavigationView>(R.id.drawer)
        val header = nav.getHeaderView(0)
        // The header joins appName and versionName with a space, and isShowIcon false hides the
        // app icon.
        assertEquals("Hello 1.0.0", header.findViewById<TextView>(R.id.app_name).text)
        assertEquals(View.GONE, header.findViewById<ImageView>(R.id.app_icon).visibility)
        assertEquals(listOf("关于", "外链"), (0..1).map { nav.menu.getItem(it).title })
        assertNotNull(nav.menu.getItem(0).icon)
        activity.toggleDrawer()
        activity.settle()
        // Item id 0 is the first entry; choosing it closes the drawer and loads its URL in the
        // app.
        nav.menu.performIdentifierAction(0, 0)
        activity.settle()
        assertFalse(activity.isDrawerOpen())
        assertEquals("https://a.com/", activity.loaded())
    }

    @Test
    fun backAndQuit() {
        // An empty mode leaves out androidQuit; history sets whether the web view can go back
        // before the single back press.
        fun back(mode: String, history: Boolean = false) = open(if (mode == "") "" else ""","androidQuit":{"mode":"$mode"}""").apply {
            shadowOf(web()).setCanGoBack(history)
            onBackPressed()
        }
        // With history, back goes back once, in the default mode and in back_confirm alike.
        assertEquals(1, shadowOf(back("", history = true).web()).goBackInvocations)
        assertTrue(back("").isFinishing)
        assertEquals(1, shadowOf(back("back_confirm", history = true).web()).goBackInvocations)
        // Without history, both confirm modes ask before quitting, and the positive button, -1,
        // finishes the activity.
        for (mode in listOf("single_confirm", "back_confirm")) {
            val activity = back(mode)
            assertEquals("退出确认", shadowOf(dialog()).title)
            clickDialog(-1)
            assertTrue(activity.isFinishing)
        }
        // In double_tap a single press keeps the activity and a quick second press finishes it.
        // After a 600 ms pause, the second press does not finish it, so the window is shorter than
        // that.
        var activity = back("double_tap")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        activity = back("double_tap")
        Thread.sleep(600) // MainActivity reads the wall clock
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun startUpPlugins() {
        // The orientation is put inside the base object by inserting it before the key field.
        val activity = start(config(""","statusBar":{"color":"#112233"},"keepScreenOn":{}""").replace("\"key\"", "\"orientation\":\"landscape\",\"key\"")).get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        val flags = { activity.window.attributes.flags }
        // Keep-screen-on stays set. Fullscreen is on at launch and cleared within 1000 ms of
        // looper time.
        assertTrue(flags() and FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags() and FLAG_FULLSCREEN != 0)
        idle(1000)
        assertTrue(flags() and FLAG_FULLSCREEN == 0)
    }

    @Test
    fun nativeSchemes() {
        val activity = open()
        assertFalse(ActionHandler.isNativeScheme("https://a.com/") || ActionHandler.tryOpenNative(activity, "https://a.com/"))
        assertTrue(ActionHandler.isNativeScheme("tel:10086"))
        // tel: counts as native, but opening it fails until an activity can handle it.
        assertFalse(ActionHandler.tryOpenNative(activity, "tel:10086"))
        addDialer()
        assertTrue(ActionHandler.tryOpenNative(activity, "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), started()!!.data)
    }
}
