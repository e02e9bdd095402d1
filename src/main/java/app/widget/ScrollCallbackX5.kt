/*
 * Two no-argument callbacks, one named for reaching the top and one for leaving it.
 */
package app.widget

interface ScrollCallbackX5 {
    fun onScrollTop()
    fun onScrollNotTop()
}
