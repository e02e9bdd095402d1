/*
 * Builds the app's main screen around a web container, driven entirely by the configuration in
 * AppConfigHolder. initViews inflates the layout, then builds the toolbar, web container and
 * bottom bar, fills the drawer, runs the startup checks and finally loads the home URL. Activity
 * results go first to the current browser and then, by request code, to the Tencent SDK, scan
 * handling, the ad screen's returned link or the contact picker. Scan and contact outcomes are
 * handed to the callbacks set through setStringCallback and setJsonCallback. Fullscreen video
 * swaps in a separate frame, and the window flags it changes are saved for exitFullscreen. Back
 * presses hide an open video first and otherwise follow the configured quit mode.
 */
package com.obrevan.hello

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.ehotgame.ddz01.R
import com.google.android.material.navigation.NavigationView
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.IconicsSize
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.tauth.Tencent

import app.webview.bridge.Callback
import app.webview.ActionHandler
import app.webview.ActionType
import app.webview.AppConfigHolder
import app.webview.AppInitializer
import app.webview.BottomNavFactory
import app.webview.BrowserFactory
import app.webview.ConfigLoader
import app.webview.DimenUtil
import app.webview.ExternalLinkOpener
import app.webview.IconFontHolder
import app.webview.QuitMode
import app.webview.ScreenOrientation
import app.webview.SplashManager
import app.webview.ToolbarFactory
import app.webview.VersionComparer
import app.webview.WebContainerView
import app.webview.core.permission.PermissionLogger
import app.webview.core.plugin.ExtraInitializer
import app.webview.core.plugin.ReceiverRegistrar

import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.textColor
import org.jetbrains.anko.uiThread

import pub.devrel.easypermissions.EasyPermissions

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements the EasyPermissions callbacks so that the result of the request made in
 * requestPermissions comes back here through onRequestPermissionsResult; both callbacks are empty,
 * so granting or denying changes nothing further in this class.
 */
class MainActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Host view from activity_main; setupLayout adds the root layout and then the video frame to
     * it, and because the frame is added second it draws on top of the page.
     */
    private var mainBody: FrameLayout? = null
    /**
     * Its lock mode is set by setupDrawer, and toggleDrawer opens and closes it by code.
     */
    private var drawerLayout: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private var headerView: View? = null
    private var appIcon: ImageView? = null
    private var appName: TextView? = null
    private var toolbar: Toolbar? = null
    /**
     * Set by setupLayout when bottomTabBar is configured, or replaced through
     * setBottomNavigationBar; setupLayout uses its id to keep the web container above it.
     */
    private var bottomNavigationBar: View? = null

    /**
     * Created in setupLayout, so it is null until initViews has run; the lifecycle methods reach
     * it only through safe calls.
     */
    private var controller: WebContainerView? = null
    /**
     * Time in milliseconds of the last first press under the double_tap quit mode; 0 means no
     * press is pending, so the next press always counts as a first press.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Hidden by showCustomView and shown again by exitCustomView; every use goes through a safe
     * call, so nothing happens while it is null.
     */
    private var mainContainer: RelativeLayout? = null
    /**
     * Full-screen frame for video views; created hidden by setupLayout and filled by
     * showCustomView.
     */
    private var customViewFrame: FrameLayout? = null

    /**
     * Set by the showCustomView overload for the platform WebChromeClient and cleared by
     * exitCustomView; while it is set, handleBackPress only asks the web client to hide the video.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Counterpart of customViewCallback for the IX5WebChromeClient overload; handleBackPress
     * checks it only when customViewCallback is null.
     */
    private var x5CustomViewCallback: IX5WebChromeClient.CustomViewCallback? = null
    /**
     * Each of these two fields holds either 0 or the single flag bit it is named for, captured by
     * enterFullscreen before it changes the window.
     */
    private var savedForceNotFullscreenFlag = 0
    private var savedFullscreenFlag = 0

    /**
     * Assigned only when the wechatShare config exists; onDestroy unregisters it when it is
     * non-null.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * When set, scan results go to this callback instead of handleScanResult; nothing in this
     * class clears it after use.
     */
    private var stringCallback: Callback<String>? = null
    fun setStringCallback(callback: Callback<String>?) {
        stringCallback = callback
    }

    /**
     * Gets the picked contact as JSON through onResult, or complete() when the pick produces no
     * contact.
     */
    private var jsonCallback: Callback<JSONObject>? = null
    fun setJsonCallback(callback: Callback<JSONObject>?) {
        jsonCallback = callback
    }

    /**
     * 处理scheme
     */
    fun handleScanResult(result: String) {
        when {
            // 外部链接，用导航拦截处理
            result.startsWith("http://") || result.startsWith("https://") -> {
                // Web links are passed to ActionHandler.dispatch as an openInApp action instead of
                // being opened directly here.
                ActionHandler.dispatch(ActionItem(ActionType.openInApp, result))
            }

            // 内部已支持的Native Scheme，进行处理
            ActionHandler.tryOpenNative(this, result) || ActionHandler.isNativeScheme(result) -> {
                // Do nothing
            }

            // 其它URL，使用系统方法打开
            result.contains("://") -> {
                // Reached only by a string that contains "://" and that neither native check
                // accepted; it is handed on as an openInBrowser action.
                ActionHandler.openExternal(this, ActionItem(ActionType.openInBrowser, result))
            }

            // 纯文本，显示ShowTextActivity
            else -> {
                // The scanned text goes under the extra "info" and a fixed title under "title" for
                // ShowTextActivity.
                val intent = Intent(this, ShowTextActivity::class.java)
                intent.putExtra("info", result)
                intent.putExtra("title", "扫描结果")
                ContextCompat.startActivity(this, intent, null)
            }
        }
    }

    /**
     * Only the exact string "0" hides the toolbar; any other non-null string, including "" or
     * "false", shows it, and null leaves visibility unchanged. When no toolbar was created,
     * nothing happens.
     */
    fun updateToolbarVisibility(action: String?) {
        if (action != null) {
            when (action) {
                "0" -> toolbar?.visibility = View.GONE
                else -> toolbar?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Without a drawer config, the drawer is locked closed so it can't be swiped open, and the
     * method returns at once. Every later line force-unwraps drawer and relies on that early
     * return. Color.parseColor throws IllegalArgumentException on a color string it can't parse,
     * which aborts the rest of the setup.
     */
    fun setupDrawer() {
        if (AppConfigHolder.config()?.drawer == null) {
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return
        }
        // 指定应用禁止滑动打开侧边栏，打开后允许滑动关闭
        if (AppConfigHolder.config()!!.base.key == "YOUR_APP_KEY") {
            // For this key the drawer starts locked closed, and the listener unlocks it only while
            // it is open. It can then be swiped shut but never swiped open, though toggleDrawer
            // can still open it by code.
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                }

                override fun onDrawerOpened(drawerView: View) {
                    drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }

                override fun onDrawerClosed(drawerView: View) {
                    drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }

                override fun onDrawerStateChanged(newState: Int) {
                }

            })
        }

        // 是否显示侧边栏头部图标
        if (!AppConfigHolder.config()!!.drawer!!.isShowIcon)
            // Hidden only when isShowIcon is false; otherwise the header icon keeps the visibility
            // from the layout.
            appIcon?.visibility = View.GONE

        // 显示版本名称
        appName?.text = "${AppConfigHolder.config()!!.base.appName} ${AppConfigHolder.config()!!.base.versionName}"

        // 设置侧边栏文字颜色
        appName?.textColor = Color.parseColor(AppConfigHolder.config()!!.drawer!!.color)

        // 设置侧边栏选中的颜色
        val states = arrayOf(intArrayOf(-android.R.attr.state_selected))
        // The one state set is the negated state_selected, so unselected items take the configured
        // drawer color; the same list tints both the item text and the icons.
        val colors = intArrayOf(Color.parseColor(AppConfigHolder.config()!!.drawer!!.color))
        val selectedRow = ColorStateList(states, colors)
        navigationView?.setItemTextColor(selectedRow)
        navigationView?.itemIconTintList = selectedRow

        // 设置背景色
        navigationView?.backgroundColor = Color.parseColor(AppConfigHolder.config()!!.drawer!!.backgroundColor)

        // 设置菜单项
        var menu = navigationView?.menu
        // Each menu item id is its position in the config's items, starting at 0; the selection
        // listener below depends on this to find the matching entry.
        var index = 0
        for (item in AppConfigHolder.config()!!.drawer!!.items) {
            val menuItem = menu?.add(0, index, 0, item.title)
            // A missing or zero icon code falls back to the default for the item's type from
            // ActionHandler.iconCodeFor.
            var iconCode = item.iconCode
            if (iconCode == null || iconCode == 0) {
                iconCode = ActionHandler.iconCodeFor(item.type)
            }
            menuItem?.let {
                val icon = IconicsDrawable(this)
                // The Int code point becomes a single Char and is drawn as a glyph of the icon
                // typeface, in the drawer color at 24dp.
                icon.icon(iconCode.toChar(), IconFontHolder.IconTypefaces.typeface())
                icon.color(IconicsColor.parse(AppConfigHolder.config()!!.drawer!!.color))
                icon.size(IconicsSize.dp(24))
                it.icon = icon
            }
            index++
        }

        // 侧边栏选择事件
        navigationView?.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // The drawer is closed before the action runs, so any screen the action opens
                // doesn't appear behind an open drawer.
                drawerLayout?.closeDrawers()
                // itemId equals the loop index given when the item was added, so this returns the
                // same config entry that produced the menu item.
                val drawerItem = AppConfigHolder.config()!!.drawer!!.items[item.itemId]
                val action = ActionItem(drawerItem.type, drawerItem.url)
                ActionHandler.execute(this@MainActivity, action)
                return true
            }
        })
    }

    /**
     * Builds a RelativeLayout with an optional toolbar at the top, an optional bottom bar at the
     * bottom and the web container between them. It must run after initViews has found mainBody;
     * if mainBody is null, nothing is attached.
     */
    fun setupLayout() {
        // 最底层
        val rootLayout = RelativeLayout(this)
        // Fills the host view; the video frame gets the same size so it can cover everything.
        rootLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)

        // 用于显示全屏视频的视图
        customViewFrame = FrameLayout(this)
        customViewFrame?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        customViewFrame?.visibility = View.GONE

        // 如果使用系统的Toolbar做为顶部导航
        if (AppConfigHolder.config()?.appBar != null) {
            // ToolbarFactory builds the view; its id is used below for the web container's BELOW
            // rule.
            toolbar = ToolbarFactory.create(this)
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                DimenUtil.dp(40))
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            toolbar?.layoutParams = layoutParams
            rootLayout.addView(toolbar)
            // Registers the toolbar as the support action bar, so action bar calls act on this
            // view.
            setSupportActionBar(toolbar)

            // 隐藏Toolbar
            AppConfigHolder.config()?.let {
                // When the config marks it not visible, the toolbar is still added and registered,
                // only hidden, so updateToolbarVisibility can show it later.
                it.appBar?.let { plugin ->
                    if (!plugin.isVisible()) {
                        toolbar?.visibility = View.GONE
                    }
                }
            }
        }

        // 如果系统使用系统底部导航
        if (AppConfigHolder.config()?.bottomTabBar != null) {
            // Pinned to the parent bottom with its own wrapped height; its id feeds the web
            // container's ABOVE rule.
            bottomNavigationBar = BottomNavFactory.create(this)
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            bottomNavigationBar?.layoutParams = layoutParams
            rootLayout.addView(bottomNavigationBar)
        }

        // The web container fills whatever space the optional bars leave.
        controller = BrowserFactory.create(this)
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT)

        // On each side the container either attaches to a bar by id or stretches to the parent
        // edge when that bar is absent, so with no bars it fills the whole root layout.
        if (toolbar != null) {
            layoutParams.addRule(RelativeLayout.BELOW, toolbar!!.id)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }

        if (bottomNavigationBar != null) {
            layoutParams.addRule(RelativeLayout.ABOVE, bottomNavigationBar!!.id)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        controller?.layoutParams = layoutParams
        rootLayout.addView(controller)

        // Order matters: the video frame is added after the root layout, so when it is made
        // visible it covers the page.
        mainBody?.addView(rootLayout)
        mainBody?.addView(customViewFrame!!)
    }

    /**
     * Called by both showCustomView overloads before the video view is shown. It sets the first
     * content child's layout height to MATCH_PARENT, asks for landscape when the screen is in
     * portrait, and saves the two window flags. Only then does it clear FLAG_FORCE_NOT_FULLSCREEN
     * and add FLAG_FULLSCREEN.
     */
    fun enterFullscreen() {

        val content = findViewById<FrameLayout>(android.R.id.content)
        // getChildAt(0) is force-unwrapped, so setContentView must already have run.
        val child = content.getChildAt(0)!!
        // 隐藏状态条的关键代码
        val lp = child.layoutParams
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT

        // 进入全透明模式的关键代码
        val configuration = this.resources.configuration
        // Only portrait switches; a screen already in landscape keeps its current requested
        // orientation.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 调为横屏
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Masking keeps only the named bit: if the window flags include FLAG_FULLSCREEN (0x400),
        // the saved value is 0x400, otherwise 0. They must be read before the clear and add below,
        // or they would record the fullscreen state itself.
        savedForceNotFullscreenFlag = window.attributes.flags and WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        savedFullscreenFlag = window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN
        // SplashManager.get is force-unwrapped here, in exitFullscreen and in onCreate, so it must
        // return an instance for this activity.
        SplashManager.get(this)!!.show()

        // Clearing FORCE_NOT_FULLSCREEN is needed before adding FULLSCREEN, because a window with
        // the force flag stays non-fullscreen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Orientation follows the config: portrait maps to portrait, auto to sensor, and anything else
     * to landscape, including a missing config or a missing orientation. The saved flags are then
     * re-added; a saved value of 0 adds nothing.
     */
    fun exitFullscreen() {
        SplashManager.get(this)!!.dismiss()

        // 按配置恢复屏幕方向
        if (AppConfigHolder.config()?.base?.orientation != ScreenOrientation.portrait) {
            if (AppConfigHolder.config()?.base?.orientation != ScreenOrientation.auto) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        } else {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // 恢复原来的屏幕选项
        window.addFlags(savedForceNotFullscreenFlag)
        window.addFlags(savedFullscreenFlag)
    }

    /**
     * Used by the delayed URL load in onCreate; returns null before setupLayout has run.
     */
    fun getController(): WebContainerView? {
        return controller
    }

    /**
     * Order is required: the views from activity_main must be found before setupLayout and
     * setupDrawer use them, and the home URL loads last, once the controller exists.
     */
    fun initViews() {
        setContentView(R.layout.activity_main)
        drawerLayout = findViewById(R.id.container)
        mainBody = findViewById(R.id.main_body)

        // 侧边栏
        navigationView = findViewById(R.id.drawer)
        // The drawer header is the first header view; the app icon and name are looked up inside
        // it.
        headerView = navigationView?.getHeaderView(0)
        appIcon = headerView?.findViewById<ImageView>(R.id.app_icon)
        appName = headerView?.findViewById<TextView>(R.id.app_name)

        // 设置布局
        setupLayout()
        // 设置侧边栏
        setupDrawer()
        // 初始化启动插件
        AppInitializer.init(this)
        // 申请权限
        requestPermissions()

        // 插件注册
        if (AppConfigHolder.config()?.wechatShare != null)
            // The returned receiver is kept so that onDestroy can unregister it.
            broadcastReceiver = ReceiverRegistrar.register(this)

        if (AppConfigHolder.config()?.qqShare != null)
            // Runs only when the qqShare config is present.
            ExtraInitializer.init(this)

        // showIntro
        showIntroIfNeeded(false)
        // These checks run one after another on the main thread. Each returns early when its
        // config entry or the app info is missing, so a bare config skips all of them.
        checkAppValidity()
        checkForUpdate()
        openAdActivity()
        checkUserAgreement(false)
        applyKeepScreenOn()
        // config() is force-unwrapped here, so a missing config throws at this point even though
        // the earlier steps only skipped their work.
        controller?.loadUrl(AppConfigHolder.config()!!.base.homeUrl)
    }

    /**
     * Runs only when the getui config exists. Storage-write and phone-state permissions are asked
     * for together.
     */
    fun requestPermissions() {
        if (AppConfigHolder.config()?.getui != null) {
            var permissions: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
            if (EasyPermissions.hasPermissions(this, *permissions)) {
                // Have permission, do the thing!
                PermissionLogger.log()
            } else {
                // Request permissions
                PermissionLogger.log()
                // Request code 2001 comes back through onRequestPermissionsResult, which passes it
                // to EasyPermissions and from there to the empty granted and denied callbacks.
                EasyPermissions.requestPermissions(this, "需要权限", 2001, *permissions)
            }
        }
    }

    /**
     * Reverses showCustomView: restores orientation and flags, hides and empties the video frame,
     * and drops both callbacks so handleBackPress no longer treats a video as open.
     */
    fun exitCustomView() {
        exitFullscreen()
        mainContainer?.visibility = View.VISIBLE
        customViewFrame?.visibility = View.GONE
        customViewFrame?.removeAllViews()
        customViewCallback = null
        x5CustomViewCallback = null
    }

    /**
     * Does nothing without a drawer config; the drawer opens here even while setupDrawer has it
     * locked closed.
     */
    fun toggleDrawer() {
        if (AppConfigHolder.config()?.drawer != null) {
            drawerLayout?.let {
                if (it.isDrawerOpen(Gravity.LEFT)) {
                    it.closeDrawer(Gravity.LEFT)
                } else if (!it.isDrawerOpen(Gravity.LEFT)) {
                    it.openDrawer(Gravity.LEFT)
                }
            }
        }
    }

    /**
     * Every result is first forwarded to BrowserFactory.current(), whatever its request code; the
     * branches below then handle the codes they recognise.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val browser = BrowserFactory.current()
        browser?.onActivityResult(requestCode, resultCode, data)
        // 11101: QQ登录；10103、10104: QQ分享
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, AppConfigHolder.loginListener)
        } else if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, AppConfigHolder.shareListener)
        } else {
            // Checked only after the Tencent codes have failed to match.
            val scanRequestCode = AppConfigHolder.scanRequestCode()
            if (requestCode == scanRequestCode) {

                // 下面处理扫描的结果
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        val result = data.extras?.getString("result")
                        if (result != null) {
                            // A set stringCallback takes precedence, and it keeps receiving later
                            // scans until it is replaced or set to null.
                            if (stringCallback == null) {
                                handleScanResult(result)
                            } else {
                                stringCallback?.onResult(result)
                            }
                        }
                    }
                }

            } else if (requestCode == 3001) {
                // 3001 is the request code used by openAdActivity; a returned linkUrl opens inside
                // the app.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        data.extras?.getString("linkUrl")?.let {
                            openInApp(it)
                        }
                    }
                }
            } else if (requestCode == AppConfigHolder.contactPickRequestCode()) {

                // 下面处理选择联系人的结果
                var jobject: JSONObject? = null

                // Every path through this branch calls jsonCallback once, with onResult or with
                // complete(), if a callback is set.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {

                        var phones : MutableList<String> = ArrayList()
                        var emails : MutableList<String> = ArrayList()
                        var id = ""
                        var name = ""
                        var surname = ""
                        var givenName = ""
                        // Becomes true only after the contact row is found, and the finally block
                        // uses it to decide what to report. An exception thrown later still sends
                        // the fields gathered up to that point.
                        var hasContact = false

                        var contactId: String?
                        var cursor: Cursor? = null

                        try {
                            // Get the contact id from the Uri
                            contactId = data.data!!.lastPathSegment
                            // The last path segment of the picked URI is taken as the contact id;
                            // a null data URI throws here, is caught, and ends in complete().
                            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?", arrayOf(contactId), null)
                            // No matching row leaves hasContact false, so the callback gets
                            // complete().
                            if (cursor.moveToFirst()) {
                                id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))

                                hasContact = true

                                // Get Name
                                val nameCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?", arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id), ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)

                                // Name rows are sorted by given name and the loop keeps the values
                                // from the last row, so with several name rows the one whose given
                                // name sorts last wins.
                                while (nameCur.moveToNext()) {
                                    givenName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                                    surname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
                                    name = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                                }
                                nameCur.close()

                                // Get Phone Numbers
                                val phoneCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(id), null)

                                // Every number row is added in query order, with duplicates kept.
                                while (phoneCur.moveToNext()) {
                                    val phoneNo = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                    phones.add(phoneNo)
                                }
                                phoneCur.close()
                                // Get Email
                                val emailCur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", arrayOf(id), null)
                                while (emailCur.moveToNext()) {
                                    val email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                                    emails.add(email)
                                }
                                emailCur.close()
                            }
                        } catch (e: Exception) {
                            // The error is only logged; the finally block still closes the cursor
                            // and reports to the callback.
                            Log.v(AppConfigHolder.logTag(), "onActivityResult exception: $e")
                        }
                        finally {
                            // Closes only the outer cursor; the inner cursors are closed after
                            // their loops.
                            cursor?.close()

                            if (hasContact) {
                                // Keys are id, name, familyName, GivenName (capital G), phones and
                                // emails, e.g. {"id":"12","name":"Ann
                                // Lee","familyName":"Lee","GivenName":"Ann","phones":["555"],"emails":[]}.
                                jobject = JSONObject()
                                jobject.put("id", id)
                                jobject.put("name", name)
                                jobject.put("familyName", surname)
                                jobject.put("GivenName", givenName)

                                val phonesArray = JSONArray(phones)
                                jobject.put("phones", phonesArray)

                                val emailsArray = JSONArray(emails)
                                jobject.put("emails", emailsArray)

                                jsonCallback?.onResult(jobject)
                            } else {
                                jsonCallback?.complete()
                            }
                        }

                    } else {
                        jsonCallback?.complete()
                    }
                } else {
                    jsonCallback?.complete()
                }
            }
        }
    }

    /**
     * KEYCODE_UNKNOWN marks the call as coming from onBackPressed, so handleBackPress leaves
     * through super.onBackPressed rather than super.onKeyDown.
     */
    override fun onBackPressed() {
        handleBackPress(KeyEvent.KEYCODE_UNKNOWN, null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Setup is skipped when the activity is already finishing or destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (isFinishing || isDestroyed) {
            return
        } else {
            initViews()

            // A url extra is loaded 500 ms after setup, after initViews has already asked for the
            // home URL, so the extra's page is requested second.
            intent?.extras?.let {
                if (it.containsKey("url")) {
                    Handler().postDelayed({
                        val controller = getController()
                        if (controller != null) {
                            // The lambda reads intent.extras again and force-unwraps the string,
                            // so a url key mapped to null throws.
                            val url = intent.extras!!.getString("url")!!
                            controller.loadUrl(url)
                        }
                    }, 500)
                }
            }

            // The splash is dismissed one second after creation, unless the activity is finishing
            // or destroyed by then.
            Handler().postDelayed({
                if (!isFinishing && !isDestroyed) {
                    SplashManager.get(this)!!.dismiss()
                }
            }, 1000L)
        }
    }

    /**
     * Unregisters the share receiver only when one was registered, then destroys the web
     * container.
     */
    override fun onDestroy() {
        super.onDestroy()

        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
        controller?.destroy()
    }

    /**
     * setIntent keeps getIntent current for later reads; a url extra is loaded at once here, with
     * no delay, because the controller already exists.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent?.extras != null) {
            if (intent.extras!!.containsKey("url")) {
                controller?.loadUrl(intent.extras!!.getString("url")!!)
            }
        }
    }

    /**
     * Pausing and resuming follow the activity lifecycle, so the container stops its work while
     * the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        controller?.pause()
    }

    /**
     * Passing this as the receiver lets EasyPermissions call onPermissionsGranted or
     * onPermissionsDenied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        controller?.resume()
    }

    /**
     * AppConfigHolder holds this activity only between onStart and onStop; it is set before
     * super.onStart and cleared before super.onStop, so it reads null while the activity is
     * stopped.
     */
    override fun onStart() {
        AppConfigHolder.setActivity(this)
        super.onStart()
    }

    override fun onStop() {
        AppConfigHolder.setActivity(null)
        super.onStop()
    }

    /**
     * Only swaps the reference; it neither adds the view nor changes the layout rules that
     * setupLayout gave the web container.
     */
    fun setBottomNavigationBar(value: View?) {
        bottomNavigationBar = value;
    }

    /**
     * The permission outcome is not acted on; requestPermissions logs before it asks.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Same rule as updateToolbarVisibility: "0" disables pull-to-refresh, any other non-null value
     * enables it, and null changes nothing.
     */
    fun setBrowserRefreshEnabled(data: String?) {
        if (data != null) {
            when (data) {
                "0" -> controller?.setPullRefreshEnabled(false)
                else -> controller?.setPullRefreshEnabled(true)
            }
        }
    }

    /**
     * Uses ActionHandler.execute, while http scan results go through ActionHandler.dispatch.
     */
    fun openInApp(url: String) {
        ActionHandler.execute(this, ActionItem(ActionType.openInApp, url))
    }

    /**
     * Reads every contact on the calling thread, running three more queries per contact, and
     * builds objects with the same keys as the picker result. Success calls onResult once with the
     * whole array, which is empty when there are no contacts. Any exception, such as one from a
     * query made without contacts permission, calls complete() instead and drops any partial
     * results.
     */
    fun queryContacts(callback: Callback<JSONArray>?) {
        val jarrays = JSONArray()
        var cursor: Cursor? = null
        try {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
            while (cursor.moveToNext()) {

                var phones: MutableList<String> = ArrayList()
                var emails: MutableList<String> = ArrayList()
                val id = cursor.getString(cursor.getColumnIndex( ContactsContract.Contacts._ID))
                var name = ""
                var surname = ""
                var givenName = ""

                // Get Name
                var nameCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Contacts.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?", arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id), ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)

                // As with the picker, the last name row in given-name order supplies the three
                // name fields.
                while (nameCur.moveToNext()) {
                    givenName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                    surname = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
                    name = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                }
                nameCur.close()

                // Get Phone Numbers
                var phoneCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", arrayOf(id), null)
                while (phoneCur.moveToNext()) {
                    val phoneNo = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    phones.add(phoneNo)
                }
                phoneCur.close()
                // Get Email
                var emailCur = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", arrayOf(id), null)
                while (emailCur.moveToNext()) {
                    val email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                    emails.add(email)
                }
                emailCur.close()

                // Each contact gets its own object; empty phone or email lists become empty JSON
                // arrays.
                var jobject = JSONObject()
                jobject.put("id", id)
                jobject.put("name", name)
                jobject.put("familyName", surname)
                jobject.put("GivenName", givenName)

                val phoneArray = JSONArray(phones)
                jobject.put("phones", phoneArray)

                val emailArray = JSONArray(emails)
                jobject.put("emails", emailArray)

                jarrays.put(jobject)
            }

            // Sent only after every contact is processed, so the callback never sees a partial
            // list on success.
            callback?.onResult(jarrays)
        } catch (e: Exception) {
            callback?.complete()
        }
        finally {
            cursor?.close()
        }
    }

    /**
     * 弹出用户协议；未强制时仅在用户主动调用时弹出
     */
    fun checkUserAgreement(byUser: Boolean) {
        // Runs only when the userAgreement config exists.
        if (AppConfigHolder.config()?.userAgreement == null) {
            return
        }

        // Only an explicit false makes the dialog user-only; when isForced is null the comparison
        // fails and the check runs as if forced.
        if (AppConfigHolder.config()?.userAgreement?.isForced == false) {
            if (!byUser) {
                return
            }
        }

        // UserAgreementTask runs through doAsync on a background thread and gets byUser.
        doAsync(task = UserAgreementTask(this, byUser))
    }

    /**
     * Needs both the androidUpdate config and the app info; an empty server version also skips the
     * check.
     */
    fun checkForUpdate() {
        if (AppConfigHolder.config()?.androidUpdate == null) {
            return
        }

        if (AppConfigHolder.appInfo() == null) {
            return
        }

        // The installed versionName is compared against the server version by
        // VersionComparer.isNewer, which decides whether the dialog appears.
        var info = packageManager.getPackageInfo(packageName, 0)
        val appVersionName = info.versionName
        val serverVersionName = AppConfigHolder.appInfo()!!.version
        val serverSize = AppConfigHolder.appInfo()!!.size // Bytes
        val serverNote = AppConfigHolder.appInfo()!!.note

        if (serverVersionName == "") {
            return
        }

        // 检测到新版本
        if (VersionComparer.isNewer(serverVersionName, appVersionName)) {
            // Size in bytes becomes megabytes by dividing by 1024 twice, e.g. 10485760 bytes shows
            // as 10MB.
            var message = "检测到新版本${serverVersionName}发布，大小${(serverSize/1024)/1024}MB\n"
            message += "\n更新说明：\n"
            if (serverNote != "") {
                message += serverNote
            } else {
                message += "（无）"
            }

            // A forced update only adds this note to the text; the cancel button is still offered,
            // and what it does rests with UpdateCancelListener.
            if (AppConfigHolder.config()?.androidUpdate?.isForceUpdate() == true) {
                message += "\n\n本次更新为强制更新"
            }

            // Tapping update opens the server URL through ExternalLinkOpener.
            val updateAlert = alert(message, "提示") {
                positiveButton("更新") {
                    val url: String = AppConfigHolder.appInfo()!!.url
                    ExternalLinkOpener.open(this@MainActivity, url)
                }
                negativeButton("取消", UpdateCancelListener())
            }
            // Back presses and outside touches can't dismiss the dialog, so the user has to choose
            // a button.
            updateAlert.isCancelable = false
            updateAlert.show()
        }
    }

    /**
     * 未读取到记录或由用户触发时弹出引导页
     */
    fun showIntroIfNeeded(byUser: Boolean) {
        // Returns at once without an introduction config; otherwise the stored record is checked
        // in the background.
        if (AppConfigHolder.config()?.introduction == null) {
            return
        }

        doAsync {
            // Read right after checkIntro returns, so only a value delivered during that call
            // counts; null, including no call at all, shows the intro.
            var obj: Int? = null
            ConfigLoader.with(this@MainActivity).checkIntro(object : IntroCheckCallback {
                override fun onCall(value: Int?) {
                    obj = value
                }
            })

            // A user request always shows the intro, whatever record is stored.
            if (byUser || obj == null) {
                // The activity is started from the UI thread, since startActivity is called from
                // the background block.
                uiThread {
                    val intro = Intent(this@MainActivity, IntroActivity::class.java)
                    startActivity(intro)
                }
            }
        }
    }

    /**
     * 应用是否删除／禁用／过期，可直开软件，但提示给用户
     */
    fun checkAppValidity() {
        // Nothing is checked until the app info has been loaded.
        if (AppConfigHolder.appInfo() == null) {
            return
        }

        // Deleted wins over disabled, which wins over expiry. Times are compared in seconds: with
        // expireStart 1000 and expireEnd 2000, now 1500 gives an empty message and now 2500 warns;
        // an expireStart of 0 always warns.
        val message = if (AppConfigHolder.appInfo()!!.isDeleted) {
            "你的应用已被删除"
        } else if (AppConfigHolder.appInfo()!!.isDisabled) {
            "你的应用已被禁用"
        } else {
            // 未设置有效期开始时间，或当前时间不在有效期内时提示到期
            (System.currentTimeMillis() / 1000).let { now ->
                if (AppConfigHolder.appInfo()!!.expireStart == 0L || now < AppConfigHolder.appInfo()!!.expireStart || now > AppConfigHolder.appInfo()!!.expireEnd) {
                    "你的应用已到期\n请联系开发商更新服务"
                } else {
                    ""
                }
            }
        }

        // Only a non-empty message shows a dialog; ExpiredDialogOk handles its button.
        if (message != "") {
            alert(message, "警告", ExpiredDialogOk()).show()
        }
    }

    /**
     * Uses request code 3001, matching the onActivityResult branch that opens a returned linkUrl
     * inside the app.
     */
    fun openAdActivity() {
        if (AppConfigHolder.config()?.adScreen != null) {
            val intent = Intent(this, AdActivity::class.java)
            // The fade transition replaces the default activity animation.
            startActivityForResult(intent, 3001)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    fun applyKeepScreenOn() {
        // The flag is only ever added, never cleared; a null config or a setting that is not
        // enabled leaves the screen timeout alone.
        AppConfigHolder.config()?.keepScreenOn.let {
            if (it?.isEnabled() == true)  {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Same as the other overload except for the callback field it sets; handleBackPress checks
     * this field first.
     */
    fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        enterFullscreen()
        mainContainer?.visibility = View.GONE
        customViewFrame?.visibility = View.VISIBLE
        customViewFrame?.addView(view)
        customViewCallback = callback
    }

    /**
     * Stores the IX5 callback, which handleBackPress checks only when no platform callback is set.
     */
    fun showCustomView(view: View, callback:IX5WebChromeClient.CustomViewCallback) {
        enterFullscreen()
        mainContainer?.visibility = View.GONE
        customViewFrame?.visibility = View.VISIBLE
        customViewFrame?.addView(view)
        x5CustomViewCallback = callback
    }

    /**
     * An open fullscreen video is hidden through its callback and nothing else happens. Otherwise
     * the androidQuit mode decides. A keyCode of KEYCODE_UNKNOWN means the call came from
     * onBackPressed, so leaving goes through super.onBackPressed; any other key goes to
     * super.onKeyDown with the same event.
     */
    fun handleBackPress(keyCode: Int, event: KeyEvent?) {
        if (customViewCallback != null) {
            // 全屏视频
            customViewCallback!!.onCustomViewHidden()
            return
        } else if (x5CustomViewCallback != null) {
            // 全屏视频
            x5CustomViewCallback!!.onCustomViewHidden()
            return
        } else {
            if (AppConfigHolder.config()?.androidQuit != null) {
                // single_confirm asks every time, even when the page could still go back in its
                // history.
                if (AppConfigHolder.config()!!.androidQuit!!.mode == QuitMode.single_confirm) {
                    // APP退出确认：double_tap, single_confirm
                    AlertDialog.Builder(this)
                        .setTitle("退出确认")
                        .setMessage("确定要退出${AppConfigHolder.config()!!.base.appName}?")
                        .setNegativeButton("取消", ExitCancelListener())
                        .setPositiveButton("确定") { dialog, _ ->
                            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                                // Calls the superclass back handling directly, so this override is
                                // not run again.
                                super.onBackPressed()
                            } else {
                                super.onKeyDown(keyCode, event)
                            }
                            dialog.dismiss()
                        }
                        .create().show()
                } else if (AppConfigHolder.config()!!.androidQuit!!.mode == QuitMode.double_tap) { //连续两次退出
                    // Two presses within 500 ms leave. Example: a press at t=1000 goes back in the
                    // page history if it can and records 1000. A press at 1400 leaves, since
                    // 1000+500 > 1400, while a press at 1600 counts as a new first press.
                    val timeSnapshot = System.currentTimeMillis()
                    if (lastBackPressTime + 500 > timeSnapshot) {
                        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                            super.onBackPressed()
                        } else {
                            super.onKeyDown(keyCode, event)
                        }
                        // Reset so that the next press after leaving counts as a first press
                        // again.
                        lastBackPressTime = 0
                    } else {
                        if (controller != null && controller!!.canGoBack()) {
                            controller!!.goBack()
                        }
                        lastBackPressTime = timeSnapshot
                    }
                } else {
                    // Any other configured mode goes back when the page can; on the first page it
                    // asks through ExitConfirmListener, which gets the keyCode and event.
                    if (controller != null && controller!!.canGoBack()) {
                        controller!!.goBack()
                    } else {
                        // 创建提示框
                        alert("确定要退出" + AppConfigHolder.config()!!.base.appName + "？", "退出确认", ExitConfirmListener(this, keyCode, event)
                        ).show()
                    }
                }
            } else {
                // Without a quit config, the page goes back when it can and the activity otherwise
                // leaves at once, with no confirmation.
                if (controller != null && controller!!.canGoBack()) {
                    controller!!.goBack()
                } else {
                    if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                        super.onBackPressed()
                    } else {
                        super.onKeyDown(keyCode, event)
                    }
                }
            }
        }
    }
}
