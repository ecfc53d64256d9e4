/*
 * Thin wrappers for the activity's runtime permission check and request, available from API 23;
 * MainActivity.askPermission uses both.
 */
package com.minonex.liao.kline2;

import androidx.annotation.RequiresApi;

@RequiresApi(23)
final class PermissionHelper {
    static int checkPermission(MainActivity context, String permission) {
        return context.checkSelfPermission(permission);
    }

    static void requestPermissions(MainActivity context, String[] permissions, int requestCode) {
        context.requestPermissions(permissions, requestCode);
    }
}
