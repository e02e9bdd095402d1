/*
 * Dialog handlers for the exit, update and expiry prompts, written as classes so they can be
 * passed to Anko alert builders or dialog callbacks.
 */
package com.obrevan.hello

import android.content.DialogInterface
import android.view.KeyEvent
import app.webview.AppConfigHolder
import org.jetbrains.anko.AlertBuilder

class ExitCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

/** 退出确认框的按钮：确定退出，取消关闭 */
class ExitConfirmListener(private val activity: MainActivity, keyCode: Int, event: KeyEvent?) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) {
        // Confirming finishes the main activity.
        builder.positiveButton("确定") { activity.finish() }
        builder.negativeButton("取消") { it.dismiss() }
    }
}

/** 更新框的取消：强制更新时退出应用 */
class UpdateCancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Only an explicit true forces the exit; a missing config or update plugin just dismisses.
        // The activity finished is whichever one AppConfigHolder currently holds, if any.
        if (AppConfigHolder.config()?.androidUpdate?.isForceUpdate() == true) {
            AppConfigHolder.activity()?.finish()
        } else {
            dialog.dismiss()
        }
    }
}

/** 到期提示的确定：只关闭提示，应用仍可使用 */
class ExpiredDialogOk : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<DialogInterface>) = builder.okButton { it.dismiss() }
}
