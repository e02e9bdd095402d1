package app.widget

/** X5 WebView 滚动到顶部 / 离开顶部 */
interface ScrollCallbackX5 {
    fun onScrollTop()
    fun onScrollNotTop()
}
