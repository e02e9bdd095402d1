package com.obrevan.hello

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.webview.AppConfigHolder
import app.webview.ConfigLoader
import com.obrevan.ypwebview.YPWebView
import org.jetbrains.anko.doAsync
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Shared by the tests and the start: a config, and what MainActivity shows. */
fun config(plugins: String = "") =
    """{"base":{"appName":"Hello","versionName":"1.0.0","homeUrl":"https://example.com/","key":"k","dialogTitle":"提示"},"setting":{}$plugins}"""

/** A new process with the config (null: the shipped one); MainActivity started. */
fun start(json: String? = null, intent: Intent? = null): ActivityController<MainActivity> {
    // The holder outlives each activity, so it is cleared first to act like a new process; with
    // json null, loading then reads the shipped file.
    AppConfigHolder.config = null
    AppConfigHolder.appInfo = null
    AppConfigHolder.autoClearCacheDone = false
    json?.let { ConfigLoader.parse(it) }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun open(plugins: String = "") = start(config(plugins)).get()

val app get() = RuntimeEnvironment.getApplication()

fun started(): Intent? = shadowOf(app).nextStartedActivity

/** Waits for the background tasks, then runs what they posted to the main thread. */
fun flush() {
    // Two rounds, so work that one round's main-thread step queues gets its own pass.
    repeat(2) {
        Any().doAsync { }.get()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Draws the window while time passes: sliding views (the drawer) move as they are drawn. */
fun MainActivity.settle() = repeat(4) {
    // 4 rounds of 300 ms give 1.2 s of looper time.
    window.decorView.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
    idle(300)
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun clickDialog(which: Int) {
    // which is an AlertDialog button: -1 positive, -2 negative.
    dialog().getButton(which).performClick()
    idle()
}

/** A dialer on the device, for tel: links. */
fun addDialer() {
    val dialer = ComponentName("dialer", "Dial")
    shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
    // Implicit view intents match only filters with the default category.
    shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("tel"); addCategory(Intent.CATEGORY_DEFAULT) })
}

/**
 * The view itself first, then its children depth first.
 */
fun <T : View> View.all(type: Class<T>): List<T> =
    listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(type) } } ?: emptyList())

/**
 * Fails unless exactly one view of the type exists.
 */
fun <T : View> android.app.Activity.one(type: Class<T>) = window.decorView.all(type).single()

fun MainActivity.web() = one(YPWebView::class.java)

fun MainActivity.loaded(): String? = shadowOf(web()).lastLoadedUrl
