/*
 * Draws a device type as one solid circle in the colour of its DeviceCategory, so devices of one
 * group look alike in the list and in the topology. The type text is matched the way the device
 * list groups devices; the local-host category is never chosen here, because only the type is
 * known.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class DeviceTypeIconView extends View {
    /**
     * One colour per entry of DeviceCategory.orderedCategories, in the same order.
     */
    private static final int[] CATEGORY_COLORS = {
            Color.rgb(67, 217, 163),   // 本机
            Color.rgb(106, 168, 255),  // 路由器/网关
            Color.rgb(255, 199, 106),  // 手机/平板
            Color.rgb(167, 139, 250),  // 电脑/NAS
            Color.rgb(94, 234, 212),   // 智能家居
            Color.rgb(244, 114, 182),  // 电视/娱乐
            Color.rgb(251, 146, 60),   // 打印机
            Color.rgb(255, 107, 107),  // 摄像头
            Color.rgb(142, 162, 181)   // 其他设备
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DeviceTypeIconView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(CATEGORY_COLORS[CATEGORY_COLORS.length - 1]);
    }

    public void setDeviceType(String deviceType) {
        DeviceInfo typeOnly = new DeviceInfo(null, null, null, null, null, null, deviceType,
                null, 0, null, 0);
        String category = DeviceCategory.forDevice(typeOnly, null);
        paint.setColor(CATEGORY_COLORS[DeviceCategory.orderedCategories().indexOf(category)]);
        setContentDescription(AppText.localize(getContext(), category));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
