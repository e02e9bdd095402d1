package com.obrevan.hello

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** 显示一段文字（如扫码得到的纯文本）：extra "title" 为标题，"info" 为内容 */
class ShowTextActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(TextView(this).apply {
            text = intent.getStringExtra("info")
            setPadding(32, 32, 32, 32)
            setTextIsSelectable(true)
        })
    }
}
