/*
 * Builds the main screen's toolbar, bottom tab bar and web container from the loaded config.
 * Colours come from config strings through Color.parseColor, and icons come from IconFontHolder.
 * Tab taps become ActionItems run by ActionHandler. BrowserFactory remembers the last container it
 * made so other code can reach it through current().
 */
package app.webview

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.obrevan.hello.ActionItem
import com.obrevan.hello.MainActivity

object ToolbarFactory {
    fun create(activity: MainActivity): Toolbar {
        val config = AppConfigHolder.config()!!
        // Throws NullPointerException if config() or appBar is null.
        val appBar = config.appBar!!
        return Toolbar(activity).apply {
            id = View.generateViewId()
            title = config.base.appName
            setTitleTextColor(Color.parseColor(appBar.color))
            setBackgroundColor(Color.parseColor(appBar.backgroundColor))
            // 不用 navigationIcon：setSupportActionBar 会替换它的点击事件
            if (config.drawer != null) {
                addView(ImageButton(activity).apply {
                    setImageDrawable(IconFontHolder.icon(activity, 0xf0c9, appBar.color))
                    background = null
                    setOnClickListener { activity.toggleDrawer() }
                }, Toolbar.LayoutParams(Gravity.START))
            }
        }
    }
}

object BottomNavFactory {
    fun create(activity: MainActivity): BottomNavigationView {
        val tabBar = AppConfigHolder.config()!!.bottomTabBar!!
        return BottomNavigationView(activity).apply {
            id = View.generateViewId()
            labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
            setBackgroundColor(Color.parseColor(tabBar.backgroundColor))
            itemIconTintList = ColorStateList.valueOf(Color.parseColor(tabBar.color))
            itemTextColor = itemIconTintList
            // Each menu item's id and order are its list index, which onTap uses to find the
            // NavItem again. Items without iconCode get the type's default icon.
            tabBar.items.forEachIndexed { index, item ->
                menu.add(0, index, index, item.title).icon =
                    IconFontHolder.icon(activity, item.iconCode ?: ActionHandler.iconCodeFor(item.type), tabBar.color)
            }
            val onTap = { tab: android.view.MenuItem ->
                val item = tabBar.items[tab.itemId]
                ActionHandler.execute(activity, ActionItem(item.type, item.url))
            }
            // Returning true marks the tab as selected. Reselecting the current tab runs its
            // action again, e.g. reloading an in-app URL.
            setOnItemSelectedListener { onTap(it); true }
            setOnItemReselectedListener { onTap(it) }
        }
    }
}

object BrowserFactory {
    /**
     * Holds only the most recent container; each create call replaces it.
     */
    private var browser: WebContainerView? = null

    fun create(activity: MainActivity) = WebContainerView(activity).also { browser = it }

    fun current() = browser
}
