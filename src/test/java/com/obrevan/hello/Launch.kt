/*
 * Runs the app once under Robolectric, outside the test suite, and prints what its main screen
 * shows. main runs StartApp through JUnitCore, prints each failure trace and exits with 0 on
 * success, else 1. run() takes an optional url and config file from system properties and lets
 * startup finish. It then prints the toolbars, the bottom bar and drawer titles, the loaded URL,
 * the texts of any dialog that is showing and every started intent, and saves a screenshot.
 */
package com.obrevan.hello

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.system.exitProcess

/** The start: see the README. */
fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val intent = System.getProperty("url")?.let { Intent(app, MainActivity::class.java).putExtra("url", it) }
        // Without a config property, start uses the shipped config.json.
        val activity = start(System.getProperty("config")?.let { File(it).readText() }, intent).get()
        // Two seconds of looper time lets delayed startup work run before flush drains the
        // background tasks.
        idle(2000)
        flush()

        val root = activity.window.decorView
        root.all(Toolbar::class.java).forEach { println("toolbar: ${it.title} (${if (it.visibility == View.VISIBLE) "visible" else "hidden"})") }
        root.all(BottomNavigationView::class.java).forEach { bar -> println("bottom bar: " + (0 until bar.menu.size()).map { bar.menu.getItem(it).title }) }
        root.all(NavigationView::class.java).forEach { nav -> println("drawer: " + (0 until nav.menu.size()).map { nav.menu.getItem(it).title }) }
        println("web view loaded: ${activity.loaded()}")
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog: " + dialog.window!!.decorView.all(TextView::class.java).map { it.text }.filter { it.isNotEmpty() })
        }
        // The sequence ends at the first null, so it drains every queued started intent.
        generateSequence { started() }.forEach { println("started: $it") }

        // Native graphics mode makes this drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
