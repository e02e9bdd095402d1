/*
 * Shows the long-press choices for a link or an image as an action sheet and carries out the one
 * tapped. Titles are passed in item order, so the tapped index maps straight back to its item.
 * Image fetching and QR decoding run on an Anko background task, and their results come back to
 * the main thread through uiThread.
 */
package app.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.obrevan.hello.ActionItem
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import sheet.view.ActionSheet
import java.io.File
import java.net.URL

data class LongClickMenuItem(
    val type: LongClickItemType,
    val title: String,
    val linkUrl: String?,
    val imageUrl: String?,
    val siteUrl: String?
)

class LongClickMenu(context: Context, private val items: Array<LongClickMenuItem>) : ActionSheet(context, items.map { it.title }) {
    override fun onItemClick(index: Int) {
        val item = items[index]
        // Missing URLs become empty strings, so every branch gets a String.
        val link = item.linkUrl.orEmpty()
        val image = item.imageUrl.orEmpty()
        when (item.type) {
            LongClickItemType.linkOpenInBrowser -> ExternalLinkOpener.open(context, link)
            LongClickItemType.linkCopyUrl -> copy(link)
            LongClickItemType.linkShare -> share(Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, link))
            // Saving an image reuses the download path, with Pictures as the target directory.
            LongClickItemType.imageStore -> DownloadHandler(context).enqueue(image, null, null, Environment.DIRECTORY_PICTURES)
            LongClickItemType.imageCopyUrl -> copy(image)
            LongClickItemType.imageViewBig -> ActionHandler.dispatch(ActionItem(ActionType.openInApp, image))
            LongClickItemType.imageShare -> context.doAsync {
                // The image is fetched whole into one cache file named share, which each share
                // overwrites. The file is exposed through the packageName.files FileProvider
                // authority, and the receiver is granted read permission.
                val file = File(context.cacheDir, "share").apply { writeBytes(URL(image).readBytes()) }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                uiThread { share(Intent().setType("image/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
            }
            LongClickItemType.imageRecognizeQrCode -> recognize(image)
        }
    }

    private fun copy(text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("url", text))
    }

    private fun share(intent: Intent) = context.startActivity(intent.setAction(Intent.ACTION_SEND))

    private fun recognize(imageUrl: String) {
        context.doAsync {
            val text = try {
                // A null bitmap fails the !! and lands in the catch, like any decode failure, and
                // counts as no code found.
                val bitmap = ImageLoader.bitmap(imageUrl)!!
                // Pixels are copied row by row with the width as stride, which gives the packed
                // ARGB layout that RGBLuminanceSource takes.
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: Exception) {
                null
            }
            uiThread {
                if (text != null) {
                    AppConfigHolder.activity()?.handleScanResult(text)
                } else {
                    Toast.makeText(it, "未识别到二维码", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
