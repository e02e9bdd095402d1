/*
 * Displays selectable text from the extra "info" under the title from extra "title"; a missing
 * extra is read as null.
 */
package com.obrevan.hello

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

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
