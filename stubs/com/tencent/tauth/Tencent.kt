// Stand-in for the QQ SDK (com.tencent.tauth), which no registry serves; a sign-in service, so only a plain stand-in:
// login and share start the QQ app's activity for result, and its result goes back to the listener.
package com.tencent.tauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError)
    fun onCancel()
}

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)

class Tencent private constructor(val appId: String) {
    fun login(activity: Activity, scope: String, listener: IUiListener) =
        start(activity, Intent(ACTION_LOGIN).putExtra("scope", scope), REQUEST_LOGIN, listener)

    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) =
        start(activity, Intent(ACTION_SHARE).putExtras(params), REQUEST_QQ_SHARE, listener)

    private fun start(activity: Activity, intent: Intent, requestCode: Int, listener: IUiListener) {
        try {
            activity.startActivityForResult(intent.setPackage(QQ_PACKAGE).putExtra("appid", appId), requestCode)
        } catch (e: ActivityNotFoundException) {
            listener.onError(UiError(-1, "QQ is not installed", e.message))
        }
    }

    companion object {
        const val REQUEST_LOGIN = 11101
        const val REQUEST_QQ_SHARE = 10103
        private const val QQ_PACKAGE = "com.tencent.mobileqq"
        private const val ACTION_LOGIN = "com.tencent.tauth.action.LOGIN"
        private const val ACTION_SHARE = "com.tencent.tauth.action.SHARE"

        fun createInstance(appId: String, context: Context) = Tencent(appId)

        /** QQ 返回的结果：RESULT_OK 带 extra "response"（JSON），否则为取消 */
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?): Boolean {
            listener ?: return false
            if (resultCode == Activity.RESULT_OK) {
                listener.onComplete(JSONObject(data?.getStringExtra("response") ?: "{}"))
            } else {
                listener.onCancel()
            }
            return true
        }
    }
}
