/*
 * Each tool on the screen driven as a user would: launched on the stand-in host with the stand-in
 * LAN and internet, buttons tapped, dialogs answered, sensors moved, and the screen read back. The
 * texts are checked in Chinese, the source language; English is MainActivityLanguageTest's part.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class MainActivityTest {
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES
    };
    private static final String HOME = StandInHost.SSID + "|" + StandInHost.GATEWAY_IP;

    private Application application;

    @Before
    public void standIns() throws Exception {
        application = RuntimeEnvironment.getApplication();
        StandInHost.install(application);
        StandInLan.start();
        StandInInternet.start();
        NetworkScanCache.clearForNetwork("");
    }

    @Test
    public void asksForPermissionsWithRationaleThenRefreshes() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());
        assertEquals("Wi-Fi 权限说明", ((ShadowAlertDialog) Shadow.extract(rationale)).getTitle());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request =
                ((ShadowActivity) Shadow.extract(activity)).getLastRequestedPermission();
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));

        StandInHost.connect(application, "Office-Lab", StandInHost.LOCAL_IP,
                StandInHost.GATEWAY_IP);
        ((ShadowApplication) Shadow.extract(application)).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[PERMISSIONS.length]);
        assertTrue(screen(activity).contains("Wi-Fi: Office-Lab"));
    }

    @Test
    public void headerShowsConnectionAndShares() {
        MainActivity activity = launch().get();
        String screen = screen(activity);
        assertTrue(screen.startsWith("(Wi-Fi 信号 4 格)\nHome-Lab\n(Wi-Fi 信号 -58 dBm，良好)"));
        assertTrue(screen.contains("链路速率: 866 Mbps（发送 780 Mbps / 接收 866 Mbps）"));

        click(activity, "分享连接详情");
        Intent chooser = ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(WifiConnectionDetails.read(activity).shareText(activity),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scanReportsFailureThenDevices() {
        MainActivity activity = launch().get();
        ShadowConnectivityManager connectivity = Shadow.extract(
                application.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);
        ((android.net.wifi.WifiManager) application.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().setNetworkId(-1);
        click(activity, "扫描设备");
        waitFor(() -> button(activity, "扫描设备").isEnabled());
        assertTrue(screen(activity).contains("当前未连接 Wi-Fi，无法扫描局域网"));

        StandInHost.install(application);
        click(activity, "扫描设备");
        assertFalse(button(activity, "扫描设备").isEnabled());
        waitFor(() -> button(activity, "扫描设备").isEnabled());
        assertTrue(screen(activity).contains("扫描完成 · 发现设备：6"));
        assertEquals(6, NetworkScanCache.read(HOME).devices.size());
    }

    @Test
    public void devicesInGroupsTopologyAndDialog() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        scan(activity);
        String screen = screen(activity);
        assertInOrder(screen, "本机", "可能是手机/平板 0.2", "路由器/网关", "Home-Lab Router",
                "手机/平板", "可能是手机/平板 0.6", "电脑/NAS", "DiskStation", "电视/娱乐",
                "Living Room TV", "打印机", "office-printer.lan\n127.0.0.3 · 打印机");

        ((View) textView(activity, "office-printer.lan").getParent().getParent()).performClick();
        String message = dialogMessage();
        assertTrue(message.contains("IP：127.0.0.3\nMAC：未知\n厂商：未知厂商"));
        assertTrue(message.contains("类型：打印机\n可信度：94%\n识别依据：打印服务、WS-Discovery"
                + "\n开放端口：631、9100"));

        click(activity, "拓扑视图");
        assertTrue(AppPreferences.topologyMode(activity));
        controller.recreate();
        MainActivity recreated = controller.get();
        ViewGroup topology = topology(recreated);
        assertEquals(View.VISIBLE, topology.getVisibility());
        assertEquals(6, topology.getChildCount());
        assertNotNull(button(recreated, "列表视图"));
        topology.getChildAt(0).performClick();
        assertTrue(dialogMessage().contains("IP：127.0.0.1"));
    }

    @Test
    public void wifiChangeClearsCacheAndRescans() {
        NetworkScanCache.update(HOME, Arrays.asList(new DeviceInfo("127.0.0.3", "未知",
                "Old Printer", "", "", "", "打印机", null, 94, "", 1L)), 1000L);
        MainActivity activity = launch().get();
        assertTrue(screen(activity).contains("上次扫描 · 发现设备：1\n打印机\n(打印机)\nOld Printer"));

        StandInHost.connect(application, "Office-Lab", StandInHost.LOCAL_IP,
                StandInHost.GATEWAY_IP);
        ShadowConnectivityManager connectivity = Shadow.extract(
                application.getSystemService(Context.CONNECTIVITY_SERVICE));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        assertTrue(screen(activity).contains("Wi-Fi: Office-Lab"));
        assertFalse(screen(activity).contains("Old Printer"));
        assertEquals(0L, NetworkScanCache.read(HOME).scannedAtMs);
        assertFalse(button(activity, "扫描设备").isEnabled());
        waitFor(() -> button(activity, "扫描设备").isEnabled());
        assertEquals(6, NetworkScanCache.read("Office-Lab|" + StandInHost.GATEWAY_IP)
                .devices.size());
    }

    @Test
    public void speedTestInMbpsThenMegabytes() {
        MainActivity activity = launch().get();
        click(activity, "开始测速");
        waitFor(() -> screen(activity).contains("延迟："));
        assertTrue(screen(activity).matches("(?s).*延迟：\\d+ ms · 下载：[\\d.]+ Mbps · 上传：[\\d.]+ Mbps.*"));
        assertTrue(screen(activity).contains("(测速完成，"));

        click(activity, "切换为 MB/s");
        assertTrue(AppPreferences.speedInMegabytesPerSecond(activity));
        assertTrue(screen(activity).matches("(?s).*下载：[\\d.]+ MB/s · 上传：[\\d.]+ MB/s.*"));
        assertNotNull(button(activity, "切换为 Mbps"));
    }

    @Test
    public void qualityCheckCancelsAndGrades() throws Exception {
        MainActivity activity = launch().get();
        // Pressed again before the UI thread hears from the check, however fast it runs.
        button(activity, "开始检测").performClick();
        click(activity, "取消检测");
        assertTrue(screen(activity).contains("网络质量检测已取消"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity).contains("网络质量检测已取消"));

        click(activity, "开始检测");
        waitFor(() -> screen(activity).contains("网络质量："));
        String screen = screen(activity);
        assertTrue(screen.contains("网络质量：优秀\n网关延迟："));
        assertTrue(screen.contains("丢包率：0%"));
        assertTrue(screen.contains("探测目标 127.0.1.1:18443"));
    }

    @Test
    public void channelSummaryAndSignalMap() {
        MainActivity activity = launch().get();
        click(activity, "分析信道");
        waitFor(() -> screen(activity).contains("信号地图"));
        String screen = screen(activity);
        assertTrue(screen.contains(activity.getString(R.string.channel_interference_summary,
                "5 GHz", 36, 6, 1, 1, 0)));
        assertTrue(screen.contains("5 GHz · 推荐信道：40 · 热点数：2 · 评分：100"));
        assertTrue(screen.contains("● Home-Lab · 5 GHz · 信道 36 · ~"));
        assertTrue(screen.contains("○ Cafe-Guest · 2.4 GHz · 信道 1 · ~"));
        assertTrue(screen.contains("干扰连线：2 · 未标注热点：0"));
    }

    @Test
    public void securityCheckFindsTheOpenDebugPort() {
        MainActivity activity = launch().get();
        scan(activity);
        click(activity, "开始安全检测");
        waitFor(() -> screen(activity).contains("高风险："));
        String screen = screen(activity);
        assertTrue(screen.contains("存在高风险项\n高风险：1 · "));
        assertTrue(screen.contains("[高风险] 设备开放高风险管理服务\n"
                + "Living Room TV（127.0.0.5）开放端口 5555，请确认是否确有需要\n"
                + "依据：最近一次局域网端口探测"));
    }

    @Test
    public void surveyRecordsStepsAndEstimates() {
        MainActivity activity = launch().get();
        String before = screen(activity);
        click(activity, "记录采样点");
        click(activity, "完成测绘");
        assertEquals(before, screen(activity));

        click(activity, "开始测绘");
        assertTrue(screen(activity).contains("步数：0 · 移动距离：0.0 m · 采样点数：0"));
        SensorManager sensors = (SensorManager) application.getSystemService(
                Context.SENSOR_SERVICE);
        long time = 1_000_000_000L;
        float x = 0f;
        float y = 0f;
        for (int step = 1; step <= 6; step++) {
            // Four steps north, then two east.
            double heading = step <= 4 ? 0D : Math.PI / 2D;
            x += (float) Math.sin(heading) * 0.72f;
            y += (float) Math.cos(heading) * 0.72f;
            StandInHost.radioAt(application, x, y);
            walk(sensors, heading, time);
            time += 500_000_000L;
            final int samples = step / 2;
            waitFor(() -> screen(activity).contains("采样点数：" + samples + " · 距下次自动采样：")
                    && !screen(activity).contains("正在采样"));
        }
        assertTrue(screen(activity).contains("步数：6 · 移动距离：4.3 m · 采样点数：3"));

        click(activity, "完成测绘");
        waitFor(() -> screen(activity).contains("测绘完成"));
        assertTrue(screen(activity), screen(activity).contains("已估算 6 个热点；方向与距离均为 RSSI 多点拟合\n"));
        assertTrue(screen(activity).contains("\nHome-Lab · ~"));
    }

    /** One step: the heading from the rotation vector, then a peak and a calm of acceleration. */
    private static void walk(SensorManager sensors, double heading, long time) {
        ShadowSensorManager shadow = Shadow.extract(sensors);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor acceleration = sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        // Azimuth a is a rotation of -a about the vertical axis.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0f, 0f, (float) Math.sin(-heading / 2D),
                        (float) Math.cos(-heading / 2D)})
                .setTimestamp(time).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                .setValues(new float[] {0f, 0f, 2f}).setTimestamp(time).build());
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                .setValues(new float[] {0f, 0f, 0.2f}).setTimestamp(time + 100_000_000L).build());
    }

    private ActivityController<MainActivity> launch() {
        ((ShadowApplication) Shadow.extract(application)).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void scan(MainActivity activity) {
        click(activity, "扫描设备");
        waitFor(() -> button(activity, "扫描设备").isEnabled());
    }

    static void click(MainActivity activity, String label) {
        button(activity, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The button whose text is the label as AppText shows it in the current language. */
    static Button button(MainActivity activity, String label) {
        String shown = AppText.localize(activity, label);
        return (Button) find(activity, view -> view instanceof Button
                && shown.equals(((Button) view).getText().toString()));
    }

    private static TextView textView(MainActivity activity, String text) {
        return (TextView) find(activity, view -> view instanceof TextView
                && text.equals(((TextView) view).getText().toString()));
    }

    private static ViewGroup topology(MainActivity activity) {
        return (ViewGroup) find(activity, view -> view instanceof TopologyView);
    }

    private static View find(MainActivity activity, Predicate<View> wanted) {
        List<View> views = new ArrayList<>();
        views.add(activity.findViewById(android.R.id.content));
        for (int next = 0; next < views.size(); next++) {
            View view = views.get(next);
            if (wanted.test(view)) return view;
            if (view instanceof ViewGroup) {
                for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                    views.add(((ViewGroup) view).getChildAt(index));
                }
            }
        }
        return null;
    }

    private static String dialogMessage() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage().toString();
    }

    static String screen(MainActivity activity) {
        return StartWifiWatcher.screenText(activity);
    }

    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(part + " after position " + from + " in\n" + text, at >= 0);
            from = at + part.length();
        }
    }

    /** Runs the UI thread's queued work until the condition holds, for at most a minute. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
