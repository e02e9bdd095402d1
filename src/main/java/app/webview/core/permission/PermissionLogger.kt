/*
 * Writes one fixed verbose log line under the app's log tag.
 */
package app.webview.core.permission

import android.util.Log
import app.webview.AppConfigHolder

object PermissionLogger {
    fun log() {
        Log.v(AppConfigHolder.logTag, "permissions: WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE")
    }
}
