package com.obrevan.hello

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.*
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
    private val drawer = ""","drawer":{"isShowIcon":false,"color":"#333333","backgroundColor":"#FFFFFF","items":[
        {"title":"关于","type":"openInApp","url":"https://example.com/about"},{"title":"外链","iconCode":61612,"type":"openInBrowser","url":"https://b.com/"}]}"""
    private val app get() = RuntimeEnvironment.getApplication()

    private fun MainActivity.drawerLayout() = findViewById<DrawerLayout>(R.id.container)
    private fun MainActivity.below(rule: Int) = (getController()!!.layoutParams as RelativeLayout.LayoutParams).getRule(rule)

    @Test
    fun toolbar() {
        val activity = start(config(""","appBar":{"color":"#FFFFFF","backgroundColor":"#3F51B5"}$drawer""")).get()
        val toolbar = activity.window.decorView.all(Toolbar::class.java).single()
        assertEquals("Hello", toolbar.title)
        assertEquals(Color.parseColor("#3F51B5"), (toolbar.background as ColorDrawable).color)
        assertEquals(toolbar.id, activity.below(RelativeLayout.BELOW))
        toolbar.all(ImageButton::class.java).single().performClick()
        activity.settle()
        assertTrue(activity.drawerLayout().isDrawerOpen(Gravity.LEFT))
        toolbar.all(ImageButton::class.java).single().performClick()
        activity.settle()
        assertFalse(activity.drawerLayout().isDrawerOpen(Gravity.LEFT))

        val hidden = start(config(""","appBar":{"visible":false}""")).get()
        assertEquals(View.GONE, hidden.window.decorView.all(Toolbar::class.java).single().visibility)
    }

    @Test
    fun bottomTabBar() {
        val activity = start(config(""","bottomTabBar":{"items":[{"title":"首页","type":"openInApp","url":"https://example.com/home"},
            {"title":"浏览器","type":"openInBrowser","url":"https://b.com/"}]}""")).get()
        val bar = activity.window.decorView.all(BottomNavigationView::class.java).single()
        assertEquals(listOf("首页", "浏览器"), (0..1).map { bar.menu.getItem(it).title })
        assertNotNull(bar.menu.getItem(1).icon)
        assertEquals(bar.id, activity.below(RelativeLayout.ABOVE))
        bar.selectedItemId = 0
        assertEquals("https://example.com/home", activity.loaded())
        bar.selectedItemId = 1
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://b.com/")).toUri(0), shadowOf(app).nextStartedActivity.toUri(0))
    }

    @Test
    fun drawer() {
        val activity = start(config(drawer)).get()
        val nav = activity.findViewById<NavigationView>(R.id.drawer)
        val header = nav.getHeaderView(0)
        assertEquals("Hello 1.0.0", header.findViewById<TextView>(R.id.app_name).text)
        assertEquals(View.GONE, header.findViewById<ImageView>(R.id.app_icon).visibility)
        assertEquals(listOf("关于", "外链"), (0..1).map { nav.menu.getItem(it).title })
        assertNotNull(nav.menu.getItem(0).icon)
        activity.toggleDrawer()
        idle()
        nav.menu.performIdentifierAction(0, 0)
        activity.settle()
        assertFalse(activity.drawerLayout().isDrawerOpen(Gravity.LEFT))
        assertEquals("https://example.com/about", activity.loaded())
    }

    @Test
    fun backAndQuit() {
        fun quit(mode: String, history: Boolean = false) =
            start(config(if (mode == "") "" else ""","androidQuit":{"mode":"$mode"}""")).get().apply {
                shadowOf(web()).setCanGoBack(history)
                onBackPressed()
            }
        assertEquals(1, shadowOf(quit("", history = true).web()).goBackInvocations)
        assertTrue(quit("").isFinishing)

        var activity = quit("single_confirm")
        assertEquals("退出确认", shadowOf(dialog()).title)
        clickDialog(-1)
        assertTrue(activity.isFinishing)

        activity = quit("double_tap")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        activity = quit("double_tap")
        Thread.sleep(600) // MainActivity reads the wall clock
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        assertEquals(1, shadowOf(quit("back_confirm", history = true).web()).goBackInvocations)
        activity = quit("back_confirm")
        assertEquals("退出确认", shadowOf(dialog()).title)
        clickDialog(-1)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startUpPlugins() {
        val activity = start(config(""","statusBar":{"color":"#112233"},"keepScreenOn":{}""").replace("\"key\"", "\"orientation\":\"landscape\",\"key\"")).get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(Color.parseColor("#112233"), activity.window.statusBarColor)
        val flags = { activity.window.attributes.flags }
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        idle(1000)
        assertTrue(flags() and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
    }

    @Test
    fun nativeSchemes() {
        val activity = start(config()).get()
        assertFalse(ActionHandler.isNativeScheme("https://example.com/"))
        assertFalse(ActionHandler.tryOpenNative(activity, "https://example.com/"))
        assertTrue(ActionHandler.isNativeScheme("tel:10086"))
        assertFalse(ActionHandler.tryOpenNative(activity, "tel:10086"))
        val dialer = android.content.ComponentName("dialer", "Dial")
        shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(app.packageManager).addIntentFilterForActivity(dialer, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("tel"); addCategory(Intent.CATEGORY_DEFAULT) })
        assertTrue(ActionHandler.tryOpenNative(activity, "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), shadowOf(app).nextStartedActivity.data)
    }
}
