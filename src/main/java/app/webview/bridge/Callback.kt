/*
 * Result sink: onResult takes a value, and complete signals the end.
 */
package app.webview.bridge

interface Callback<T> {
    fun onResult(value: T)
    fun complete()
}
