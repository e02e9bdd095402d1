/*
 * Steps through the configured intro images on each tap, reading the list from config on every
 * call.
 */
package com.obrevan.hello

import android.os.Bundle
import android.widget.ImageView
import app.webview.AppConfigHolder
import app.webview.ConfigLoader
import app.webview.ImageLoader

/** 引导页：点击翻页，最后一张之后保存记录 */
class IntroActivity : BaseActivity() {
    private var index = 0
    private lateinit var image: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setOnClickListener { next() }
        }
        setContentView(image)
        ImageLoader.into(image, images()[index])
    }

    private fun images() = AppConfigHolder.config()!!.introduction!!.images

    private fun next() {
        // Pre-increment: with 3 images, taps move index to 1 and 2, and the third tap makes it 3,
        // which saves and finishes.
        if (++index < images().size) {
            ImageLoader.into(image, images()[index])
        } else {
            ConfigLoader.with(this).saveIntro()
            finish()
        }
    }
}
