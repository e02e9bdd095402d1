/*
 * Shows the configured ad image full screen with a countdown skip label. Tapping the image
 * finishes with RESULT_OK and the ad's linkUrl. Tapping skip, or letting the timer run out,
 * finishes with the default canceled result.
 */
package com.obrevan.hello

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.webview.AppConfigHolder
import app.webview.ImageLoader

/** 启动广告：点击图片返回 linkUrl，跳过或倒计时结束时关闭 */
class AdActivity : BaseActivity() {
    private val handler = Handler(Looper.getMainLooper())
    private var secondsLeft = 0
    private lateinit var skip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = AppConfigHolder.config()!!.adScreen!!
        secondsLeft = ad.seconds
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener {
                // When linkUrl is null, the extra is null.
                setResult(RESULT_OK, Intent().putExtra("linkUrl", ad.linkUrl))
                finish()
            }
        }
        skip = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(0x80000000.toInt())
            setPadding(24, 12, 24, 12)
            setOnClickListener { finish() }
        }
        setContentView(FrameLayout(this).apply {
            addView(image)
            addView(skip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        ImageLoader.into(image, ad.image)
        countDown()
    }

    /**
     * Runs once a second: with seconds = 3 it shows 3, 2, 1 and finishes on the fourth call, about
     * three seconds in. Zero or less finishes at once.
     */
    private fun countDown() {
        if (secondsLeft <= 0) {
            finish()
            return
        }
        skip.text = "跳过 $secondsLeft"
        secondsLeft--
        handler.postDelayed(::countDown, 1000)
    }

    override fun onDestroy() {
        // Drops the pending countDown so it cannot call finish or touch skip after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
