/*
 * Compares dotted versions part by part, treating missing parts as zero.
 */
package app.webview

/** 按点分的数字比较版本：1.10 比 1.9 新 */
object VersionComparer {
    fun isNewer(server: String, app: String?): Boolean {
        // Non-numeric parts and a null app version count as 0, so "2.0" vs "2" gives false and
        // "1.a" vs null gives true.
        val serverParts = server.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val appParts = app.orEmpty().split('.').map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(serverParts.size, appParts.size)) {
            val difference = serverParts.getOrElse(i) { 0 } - appParts.getOrElse(i) { 0 }
            if (difference != 0) {
                return difference > 0
            }
        }
        return false
    }
}
