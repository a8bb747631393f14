/*
 * Asks the user for the runtime permissions passed in the "permissions" string-array extra, and
 * starts push through App.initMiPush once at least one is granted. On API 23 and above, onCreate
 * requests the whole array as soon as it finds any permission not yet held. The answer arrives in
 * onRequestPermissionsResult, which then closes the activity.
 */
package com.melrevo.qingquvideo.push.xiaomi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.melrevo.qingquvideo.base.App;

public class PermissionActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            for (int i = 0; i < permissions.length; i++) {
                // 判断权限是否授权
                if (checkSelfPermission(permissions[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    // The full array is requested, not just the missing entry, and the break makes
                    // sure only one request is made.
                    requestPermissions(permissions, PERMISSION_REQUEST);

                    break;
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                boolean result = false;
                // A single granted entry is enough; for example, results [denied, granted] still
                // set result to true.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        result = true;
                    }
                }
                if (result) { // 申请成功
                    App.get().initMiPush();
                }
                finish();
                break;
            default:
                break;
        }
    }
}
