/*
 * Sets up the two social SDKs from config. It creates the QQ instance into AppConfigHolder and
 * registers the app with the WeChat API, registering again whenever the refresh broadcast arrives.
 */
package app.webview.core.plugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.webview.AppConfigHolder
import com.obrevan.hello.MainActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent

object ExtraInitializer {
    fun init(activity: MainActivity) {
        // Throws if config or qqShare is missing.
        AppConfigHolder.tencent = Tencent.createInstance(AppConfigHolder.config()!!.qqShare!!.appId, activity)
    }
}

/** 微信刷新时重新注册 */
object ReceiverRegistrar {
    fun register(activity: MainActivity): BroadcastReceiver {
        val appId = AppConfigHolder.config()!!.wechatShare!!.appId
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        api.registerApp(appId)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                api.registerApp(appId)
            }
        }
        activity.registerReceiver(receiver, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))
        // The caller owns the returned receiver and must unregister it from the same activity.
        return receiver
    }
}
