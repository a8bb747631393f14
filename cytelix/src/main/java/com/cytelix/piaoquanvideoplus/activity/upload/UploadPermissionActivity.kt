package com.cytelix.piaoquanvideoplus.activity.upload

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.cytelix.piaoquanvideoplus.R
import com.tbruyelle.rxpermissions2.RxPermissions

/** Tells why uploading needs the storage permission; its button asks for it, then the page closes. */
class UploadPermissionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_permission)
        findViewById<View>(R.id.upload_permission_back).setOnClickListener { finish() }
        findViewById<View>(R.id.upload_permission_button).setOnClickListener {
            RxPermissions(this).request("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .subscribe({ finish() }, { finish() })
        }
    }
}
