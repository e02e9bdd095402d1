package com.obrevan.hello

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.zxing.integration.android.IntentIntegrator

/** 扫码：相机识别交给 zxing-android-embedded，识别出的文字作为 extra "result" 返回 */
class ScanActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IntentIntegrator(this).setOrientationLocked(false).setBeepEnabled(false).initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val contents = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents
        setResult(if (contents != null) RESULT_OK else RESULT_CANCELED, Intent().putExtra("result", contents))
        finish()
    }
}
