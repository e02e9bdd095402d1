/*
 * Runs inside doAsync, reading the accepted flag off the UI thread. It then shows a
 * non-cancellable agreement dialog on the UI thread, unless the agreement was already accepted and
 * the user did not ask for it.
 */
package com.obrevan.hello

import app.webview.AppConfigHolder
import app.webview.ConfigLoader
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.uiThread

/** 未同意或由用户调用时弹出用户协议 */
class UserAgreementTask(private val activity: MainActivity, private val byUser: Boolean) : (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<MainActivity>) {
        val prefs = ConfigLoader.with(activity).prefs
        if (prefs.getBoolean(ACCEPTED, false) && !byUser) {
            return
        }
        context.uiThread {
            val agreement = AppConfigHolder.config()!!.userAgreement!!
            val dialog = activity.alert(agreement.content, agreement.title) {
                positiveButton("同意") { prefs.edit().putBoolean(ACCEPTED, true).apply() }
                // Declining at startup finishes the activity, while declining a user-opened
                // agreement only closes the dialog. Accepting stores the flag.
                negativeButton("不同意") { if (!byUser) activity.finish() }
            }
            dialog.isCancelable = false
            dialog.show()
        }
    }

    companion object {
        private const val ACCEPTED = "userAgreementAccepted"
    }
}
