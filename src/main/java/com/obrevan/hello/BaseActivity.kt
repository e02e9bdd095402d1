/*
 * Loads the config before super.onCreate, so it is ready for every subclass's onCreate.
 */
package com.obrevan.hello

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.webview.ConfigLoader

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ConfigLoader.with(this).load()
        super.onCreate(savedInstanceState)
    }
}
