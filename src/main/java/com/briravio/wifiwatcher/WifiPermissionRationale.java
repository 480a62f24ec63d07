/*
 * Shows a dialog explaining why Wi-Fi and location permissions are needed before the system prompt
 * appears. Choosing to continue forwards the given permissions and request code to the activity's
 * permission request; the negative button only dismisses.
 */
package com.briravio.wifiwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class WifiPermissionRationale {
    /**
     * Passed through AppText.localize when shown, so this text is the lookup source for the
     * localized message.
     */
    private static final String MESSAGE =
            "附近 Wi-Fi 和定位权限用于读取附近 Wi-Fi 扫描结果及当前连接信息，以显示信道环境。"
                    + "Android 可能要求定位权限才能提供 Wi-Fi 扫描数据；本应用不会读取 GPS 坐标。"
                    + "设备扫描仅在你手动开始，或启用了 Wi-Fi 切换自动扫描后进行，范围为当前局域网。"
                    + "Wi-Fi 名称、地址和扫描结果在本机处理。";

    private WifiPermissionRationale() {
    }

    public static void show(final Activity activity, final String[] permissions,
            final int requestCode) {
        new AlertDialog.Builder(activity)
                .setTitle(AppText.localize(activity, "Wi-Fi 权限说明"))
                .setMessage(AppText.localize(activity, MESSAGE))
                .setPositiveButton(AppText.localize(activity, "继续"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The outcome arrives in the activity's onRequestPermissionsResult
                                // with this requestCode.
                                activity.requestPermissions(permissions, requestCode);
                            }
                        })
                .setNegativeButton(AppText.localize(activity, "暂不"), null)
                .show();
    }
}
