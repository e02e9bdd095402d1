/*
 * Opens the system picker for any openable file from an Activity context, tagged with a request
 * code so the result can be matched. The X5 variant changes only that code, and a non-Activity
 * context makes the cast throw.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.content.Intent

open class FileChooserHandler(private val context: Context, private val requestCode: Int = AppConfigHolder.fileChooserRequestCode) {
    fun open() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        (context as Activity).startActivityForResult(intent, requestCode)
    }
}

class FileChooserHandlerX5(context: Context) : FileChooserHandler(context, AppConfigHolder.fileChooserRequestCodeAlt)
