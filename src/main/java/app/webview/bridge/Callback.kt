package app.webview.bridge

/** 原生调用的结果：onResult 带回结果，complete 不带结果结束 */
interface Callback<T> {
    fun onResult(value: T)
    fun complete()
}
