/*
 * Wraps the zxing scanner so the caller gets a plain result: it starts a scan at once and finishes
 * with the outcome.
 */
package com.obrevan.hello

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.zxing.integration.android.IntentIntegrator

/** 扫码，结果为 extra "result" */
class ScanActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IntentIntegrator(this).setOrientationLocked(false).setBeepEnabled(false).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
        // RESULT_OK only when text was scanned; on cancel the extra is still set, to null.
        setResult(if (contents != null) RESULT_OK else RESULT_CANCELED, Intent().putExtra("result", contents))
        finish()
    }
}
