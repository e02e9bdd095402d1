/*
 * Moshi-generated config models read from JSON. Fields with defaults may be absent; a non-null
 * field without a default is required, and a missing one makes parsing fail. Colour strings are
 * passed to Color.parseColor elsewhere, so they must be in a form it accepts, such as #RRGGBB.
 */
package com.obrevan.hello

import app.webview.ActionType
import app.webview.LoadingAnimationStyle
import app.webview.QuitMode
import app.webview.ScreenOrientation
import com.squareup.moshi.JsonClass
/**
 * appName, versionName and homeUrl are required. key is sent as the "key" query parameter when app
 * info is fetched.
 */
@JsonClass(generateAdapter = true)
data class Base(
    val appName: String,
    val versionName: String,
    val homeUrl: String,
    val key: String = "",
    val orientation: ScreenOrientation = ScreenOrientation.portrait,
    val dialogTitle: String? = null
)

/** appInfoUrl: 应用信息服务地址 */
@JsonClass(generateAdapter = true)
data class Setting(val appInfoUrl: String? = null)
/**
 * mode must be one of the QuitMode constant names.
 */
@JsonClass(generateAdapter = true)
data class AndroidQuit(val mode: QuitMode)
/**
 * color tints the toolbar title and drawer icon; backgroundColor fills the toolbar.
 */
@JsonClass(generateAdapter = true)
data class AppBarPlugin(val visible: Boolean = true, val color: String = "#FFFFFF", val backgroundColor: String = "#3F51B5") {
    fun isVisible() = visible
}
@JsonClass(generateAdapter = true)
data class StatusBarPlugin(val color: String)
/**
 * A null iconCode falls back to ActionHandler.iconCodeFor(type), and a null url makes the action
 * do nothing.
 */
@JsonClass(generateAdapter = true)
data class NavItem(val title: String, val iconCode: Int? = null, val type: ActionType, val url: String? = null)
/**
 * The items' list positions become tab menu ids, so their order is the tab order.
 */
@JsonClass(generateAdapter = true)
data class BottomTabBarPlugin(val items: List<NavItem>, val color: String = "#666666", val backgroundColor: String = "#FFFFFF")
/**
 * Unlike the app bar, both colours here are required.
 */
@JsonClass(generateAdapter = true)
data class DrawerPlugin(val isShowIcon: Boolean = true, val color: String, val backgroundColor: String, val items: List<NavItem>)
/**
 * IntroActivity shows images[0] immediately, so the list needs at least one entry.
 */
@JsonClass(generateAdapter = true)
data class IntroductionScreenPlugin(val images: List<String>)
@JsonClass(generateAdapter = true)
data class WechatSharePlugin(val appId: String)
@JsonClass(generateAdapter = true)
data class QQSharePlugin(val appId: String)
@JsonClass(generateAdapter = true)
data class NetworkAlertPlugin(val enabled: Boolean)
/**
 * enabled is nullable, so an absent value stays null rather than false; X5Plugin and UrlAppPlugin
 * work the same way.
 */
@JsonClass(generateAdapter = true)
data class PullRefreshPlugin(val enabled: Boolean? = null)
@JsonClass(generateAdapter = true)
data class LoadingAnimationPlugin(val enabled: Boolean, val style: LoadingAnimationStyle, val color: String)
@JsonClass(generateAdapter = true)
data class LongClickPlugin(
    val enableOpenInBrowser: Boolean = false,
    val enableCopyUrl: Boolean = false,
    val enableShareLink: Boolean = false,
    val enableSaveImage: Boolean = false,
    val enableCopyImageUrl: Boolean = false,
    val enableViewBigImage: Boolean = false,
    val enableShareImage: Boolean = false,
    val enableRecognizeQrCode: Boolean = false
)
/**
 * forceUpdate makes cancelling the update dialog finish the activity; see UpdateCancelListener.
 */
@JsonClass(generateAdapter = true)
data class AndroidUpdatePlugin(val forceUpdate: Boolean = false) {
    fun isForceUpdate() = forceUpdate
}
/**
 * Both fields are optional, so an empty object is valid; the style plugin below has the same
 * shape.
 */
@JsonClass(generateAdapter = true)
data class InjectCodePlugin(val url: String? = null, val code: String? = null)
@JsonClass(generateAdapter = true)
data class InjectStylePlugin(val url: String? = null, val code: String? = null)
@JsonClass(generateAdapter = true)
data class X5Plugin(val enabled: Boolean? = null)
/**
 * seconds drives the AdActivity countdown, and linkUrl is returned when the image is tapped.
 */
@JsonClass(generateAdapter = true)
data class AdScreenPlugin(val image: String, val linkUrl: String? = null, val seconds: Int = 3)
@JsonClass(generateAdapter = true)
data class KeepScreenOnPlugin(val enabled: Boolean = true) {
    fun isEnabled() = enabled
}
@JsonClass(generateAdapter = true)
data class AutoClearCachePlugin(val enabled: Boolean)
@JsonClass(generateAdapter = true)
data class UaPlugin(val userAgent: String? = null)
@JsonClass(generateAdapter = true)
data class UrlAppPlugin(val enabled: Boolean? = null)
/**
 * title and content fill the agreement dialog and are required.
 */
@JsonClass(generateAdapter = true)
data class UserAgreementPlugin(val isForced: Boolean = false, val title: String, val content: String)

// 以下插件只按是否配置来判断
@JsonClass(generateAdapter = true) class FloatingButtonPlugin
@JsonClass(generateAdapter = true) class WechatLoginPlugin
@JsonClass(generateAdapter = true) class QQLoginPlugin
@JsonClass(generateAdapter = true) class AndroidSignPlugin
@JsonClass(generateAdapter = true) class JpushPlugin
@JsonClass(generateAdapter = true) class GetuiPlugin
@JsonClass(generateAdapter = true) class ScanPlugin
@JsonClass(generateAdapter = true) class GeoLocationPlugin
@JsonClass(generateAdapter = true) class ContactPlugin
@JsonClass(generateAdapter = true) class ClipboardPlugin
@JsonClass(generateAdapter = true) class WechatPayPlugin
@JsonClass(generateAdapter = true) class AliPayPlugin
@JsonClass(generateAdapter = true) class UmengPlugin
@JsonClass(generateAdapter = true) class MtaPlugin
@JsonClass(generateAdapter = true) class LaunchMiniProgramPlugin
@JsonClass(generateAdapter = true) class UmengPushPlugin

/** 应用信息服务的应答（有效期为秒） */
@JsonClass(generateAdapter = true)
data class AppInfo(
    val version: String,
    val size: Long,
    val note: String,
    val url: String,
    val isDeleted: Boolean,
    val isDisabled: Boolean,
    val expireStart: Long,
    val expireEnd: Long
)
