/*
 * Hands web view downloads and saved images to the system DownloadManager. The file name is
 * guessed from the URL, Content-Disposition and MIME type, and the file goes to a public external
 * directory. A notification shows during the download and after it. An address the request cannot
 * take shows a toast instead.
 */
package app.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.widget.Toast

class DownloadHandler(private val context: Context) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Page downloads go to Downloads; LongClickMenu calls enqueue with Pictures.
        enqueue(url, contentDisposition, mimetype, Environment.DIRECTORY_DOWNLOADS)
    }

    fun enqueue(url: String, contentDisposition: String?, mimetype: String?, dir: String) {
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = try {
            DownloadManager.Request(Uri.parse(url))
        } catch (e: IllegalArgumentException) {
            // The return leaves enqueue here, so the builder calls below only run on a request
            // that was made; the data: URL in LongClickTest takes this path.
            return Toast.makeText(context, "无法下载此地址", Toast.LENGTH_SHORT).show()
        }.setMimeType(mimetype)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(dir, fileName)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}

class DownloadHandlerX5(context: Context) : com.tencent.smtt.sdk.DownloadListener {
    private val handler = DownloadHandler(context)

    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) =
        handler.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)
}
