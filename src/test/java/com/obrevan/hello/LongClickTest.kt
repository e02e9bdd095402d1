/*
 * Tests the long-press menu by faking a hit-test result on the web view, firing its long-click
 * listener and reading the rows of the sheet that opens. all enables every option. The tests check
 * the titles and order of the link and image menus, what each option does, and QR recognition on
 * generated images.
 */
package com.obrevan.hello

import android.app.DownloadManager
import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.Environment
import android.webkit.WebView.HitTestResult.*
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LongClickTest {
    private val all = ""","longClick":{"enableOpenInBrowser":true,"enableCopyUrl":true,"enableShareLink":true,"enableSaveImage":true,
        "enableCopyImageUrl":true,"enableViewBigImage":true,"enableShareImage":true,"enableRecognizeQrCode":true}"""

    /** A long press on a link or an image; the menu's rows. */
    private fun MainActivity.press(type: Int, url: String): List<TextView> {
        // Sets the link or image that the long press reports.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(type, url))
        shadowOf(web()).onLongClickListener.onLongClick(web())
        // No showing dialog gives an empty list, which is how a menu with no options shows up.
        val sheet = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return sheet.window!!.decorView.all(TextView::class.java)
    }

    private fun MainActivity.tap(type: Int, url: String, title: String) = press(type, url).first { it.text == title }.performClick()

    @Test
    fun linkMenu() {
        val activity = open(all)
        // Three link options in this order, plus the cancel row.
        assertEquals(listOf("在浏览器中打开", "复制网址", "分享网页链接", "取消"), activity.press(SRC_ANCHOR_TYPE, "https://l.com/").map { it.text })
        activity.tap(SRC_ANCHOR_TYPE, "https://l.com/", "在浏览器中打开")
        assertEquals(Uri.parse("https://l.com/"), started()!!.data)
        activity.tap(SRC_ANCHOR_TYPE, "https://l.com/", "复制网址")
        assertEquals("https://l.com/", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        activity.tap(SRC_ANCHOR_TYPE, "https://l.com/", "分享网页链接")
        assertEquals("https://l.com/", started()!!.getStringExtra(Intent.EXTRA_TEXT))
        // Without a longClick plugin, no menu opens.
        assertEquals(emptyList<TextView>(), open().press(SRC_ANCHOR_TYPE, "https://l.com/"))
        // Turning off copying leaves two link options; the minus one drops the cancel row.
        assertEquals(2, open(all.replace("\"enableCopyUrl\":true", "\"enableCopyUrl\":false")).press(SRC_ANCHOR_TYPE, "https://l.com/").size - 1)
    }

    @Test
    fun imageMenu() {
        val activity = open(all)
        assertEquals(listOf("保存到相册", "复制图片地址", "查看大图", "分享图片", "识别二维码", "取消"), activity.press(IMAGE_TYPE, "https://i.com/a.png").map { it.text })
        activity.tap(IMAGE_TYPE, "https://i.com/a.png", "保存到相册")
        val saved = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        // guessFileName takes a.png from the URL as the file name under Pictures.
        assertTrue(saved.destination.toString().endsWith("${Environment.DIRECTORY_PICTURES}/a.png"))
        activity.tap(IMAGE_TYPE, "https://i.com/a.png", "查看大图")
        assertEquals("https://i.com/a.png", activity.loaded())
        // A data: URL cannot be made into a download request, so the toast from DownloadHandler
        // appears.
        activity.tap(IMAGE_TYPE, "data:,a", "保存到相册")
        assertEquals("无法下载此地址", ShadowToast.getTextOfLatestToast())
        // A file: URI lets URL.readBytes fetch the image without a network. flush waits for the
        // copy and for the share posted back to the main thread.
        activity.tap(IMAGE_TYPE, File.createTempFile("img", ".png").apply { writeText("png") }.toURI().toString(), "分享图片")
        flush()
        val shared = started()!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        val uri = shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reading through the content URI returns the bytes written, so the FileProvider serves
        // the cache copy.
        assertEquals("png", activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun recognizeQrCode() {
        val activity = open(all)
        // Builds a white 200 by 200 PNG with the QR modules for the text drawn black, or a blank
        // one for null, and returns its file URI.
        val image = { text: String? ->
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) }?.let { m ->
                for (x in 0 until 200) for (y in 0 until 200) if (m[x, y]) bitmap.setPixel(x, y, Color.BLACK)
            }
            File.createTempFile("code", ".png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.toURI().toString()
        }
        activity.tap(IMAGE_TYPE, image("https://qr.example/"), "识别二维码")
        flush()
        // The decoded text reaches the activity's scan handling, which loads a web address.
        assertEquals("https://qr.example/", activity.loaded())
        activity.tap(IMAGE_TYPE, image(null), "识别二维码")
        flush()
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast())
        // A failed scan shows the toast and loads nothing new.
        assertEquals("https://qr.example/", activity.loaded())
    }
}
