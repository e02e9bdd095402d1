/*
 * Choice sets for the app config; four are fields of Moshi-read config classes, so JSON values
 * must match the constant names exactly.
 */
package app.webview

enum class ActionType { openInApp, openInBrowser }

/** APP退出确认：single_confirm 弹框确认，double_tap 连续两次返回，back_confirm 先后退网页再确认 */
enum class QuitMode { single_confirm, double_tap, back_confirm }

enum class ScreenOrientation { portrait, landscape, auto }

enum class LoadingAnimationStyle { horizontal, circle }

enum class LongClickItemType {
    linkOpenInBrowser, linkCopyUrl, linkShare,
    imageStore, imageCopyUrl, imageViewBig, imageShare, imageRecognizeQrCode
}
