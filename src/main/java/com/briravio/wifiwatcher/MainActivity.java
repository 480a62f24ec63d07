/*
 * The app's one screen, built in code. A header shows the current Wi-Fi connection with its signal
 * and a share button; below it one section per tool: the LAN device scan with its list or
 * topology view, the speed test, the network quality check, the channel analysis with the signal
 * map, the security check and the spatial survey. Each tool reports on its own worker thread, so
 * every callback moves to the UI thread before it touches a view. A Wi-Fi NetworkCallback notices
 * a change of network, clears the old scan and starts a new one when auto-scan is on. onDestroy
 * shuts every worker down and unregisters the callback.
 */
package com.briravio.wifiwatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final int PERMISSION_REQUEST = 1;

    private static final int BACKGROUND = Color.rgb(12, 17, 23);
    private static final int SURFACE = Color.rgb(20, 29, 39);
    private static final int TEXT = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(142, 162, 181);
    private static final int ACCENT = Color.rgb(67, 217, 163);
    private static final int BORDER = Color.rgb(42, 59, 75);

    private WifiSpeedTest speedTest;
    private NetworkQualityMonitor qualityMonitor;
    private WifiChannelAnalyzer channelAnalyzer;
    private WifiSecurityAnalyzer securityAnalyzer;
    private WifiSpatialSurvey survey;
    /** Runs one device scan at a time; shutdownNow interrupts a scan in progress. */
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    private WifiSignalView signalView;
    private WifiSignalScaleView signalScaleView;
    private TextView ssidText;
    private TextView detailsText;
    private Button scanButton;
    private Button viewModeButton;
    private LocalizedTextView scanStatus;
    private LinearLayout deviceList;
    private TopologyView topologyView;
    private WifiSpeedGaugeView gauge;
    private Button speedButton;
    private Button unitButton;
    private LocalizedTextView speedResult;
    private Button qualityButton;
    private LocalizedTextView qualityText;
    private TextView channelText;
    private LocalizedTextView securityText;
    private LocalizedTextView trackingText;
    private LocalizedTextView surveyStatus;
    private LocalizedTextView surveyMapText;

    /** The state below is read and written on the UI thread only. */
    private WifiConnectionDetails details;
    private String networkIdentity = "";
    private List<DeviceInfo> devices = Collections.emptyList();
    private boolean scanning;
    private boolean qualityRunning;
    private WifiChannelAnalyzer.Result lastChannelResult;
    private String gaugePhase = "准备测速";
    private double gaugeSpeedMbps;
    private int gaugeProgress;
    private boolean gaugeRunning;
    private WifiSpeedTest.Result speedTestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        speedTest = new WifiSpeedTest(this);
        qualityMonitor = new NetworkQualityMonitor(this);
        channelAnalyzer = new WifiChannelAnalyzer(this);
        securityAnalyzer = new WifiSecurityAnalyzer(this);
        survey = new WifiSpatialSurvey(this);
        setContentView(buildScreen());

        refreshHeader();
        networkIdentity = NetworkScanner.inspect(this).networkIdentity;
        devices = NetworkScanCache.read(networkIdentity).devices;
        scanStatus.setRawText(devices.isEmpty() ? "尚未扫描当前网络"
                : "上次扫描 · 发现设备：" + devices.size());
        showDevices();
        redrawGauge();
        if (!survey.isMovementTrackingSupported()) {
            surveyStatus.setRawText("当前设备缺少运动传感器，无法进行空间测绘");
        }
        registerWifiCallback();

        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            WifiPermissionRationale.show(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            refreshHeader();
        }
    }

    @Override
    protected void onDestroy() {
        speedTest.shutdown();
        qualityMonitor.shutdown();
        channelAnalyzer.shutdown();
        securityAnalyzer.shutdown();
        survey.shutdown();
        scanExecutor.shutdownNow();
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        super.onDestroy();
    }

    /** Nearby Wi-Fi devices exists as a permission from Android 13. */
    private List<String> missingPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    private View buildScreen() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));

        LinearLayout header = card(content, null);
        LinearLayout signalRow = new LinearLayout(this);
        signalRow.setGravity(Gravity.CENTER_VERTICAL);
        signalView = new WifiSignalView(this);
        signalRow.addView(signalView, new LinearLayout.LayoutParams(dp(116), dp(88)));
        LinearLayout signalColumn = new LinearLayout(this);
        signalColumn.setOrientation(LinearLayout.VERTICAL);
        ssidText = label(20f, TEXT, Typeface.BOLD);
        signalColumn.addView(ssidText);
        signalScaleView = new WifiSignalScaleView(this);
        signalColumn.addView(signalScaleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        signalRow.addView(signalColumn, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(signalRow);
        detailsText = label(12f, MUTED, Typeface.NORMAL);
        header.addView(detailsText);
        header.addView(button("分享连接详情", view -> shareDetails()));

        LinearLayout deviceCard = card(content, "局域网设备");
        scanButton = button("扫描设备", view -> startScan());
        viewModeButton = button("拓扑视图", view -> {
            AppPreferences.setTopologyMode(this, !AppPreferences.topologyMode(this));
            showDevices();
        });
        deviceCard.addView(row(scanButton, viewModeButton));
        scanStatus = localizedLabel();
        deviceCard.addView(scanStatus);
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        deviceCard.addView(deviceList);
        topologyView = new TopologyView(this);
        topologyView.setOnNodeClickListener((label, type, nodeDevices, gateway) -> {
            if (!nodeDevices.isEmpty()) showDeviceDialog(nodeDevices.get(0));
        });
        deviceCard.addView(topologyView);

        LinearLayout speedCard = card(content, "网速测试");
        gauge = new WifiSpeedGaugeView(this);
        speedCard.addView(gauge, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(220)));
        speedButton = button("开始测速", view -> startSpeedTest());
        unitButton = button(unitButtonLabel(), view -> {
            AppPreferences.setSpeedInMegabytesPerSecond(this,
                    !AppPreferences.speedInMegabytesPerSecond(this));
            unitButton.setText(AppText.localize(this, unitButtonLabel()));
            redrawGauge();
            showSpeedResult();
        });
        speedCard.addView(row(speedButton, unitButton));
        speedResult = localizedLabel();
        speedCard.addView(speedResult);

        LinearLayout qualityCard = card(content, "网络质量");
        qualityButton = button("开始检测", view -> toggleQualityCheck());
        qualityCard.addView(qualityButton);
        qualityText = localizedLabel();
        qualityCard.addView(qualityText);

        LinearLayout channelCard = card(content, "信道分析");
        channelCard.addView(button("分析信道", view -> startChannelAnalysis()));
        channelText = label(13f, TEXT, Typeface.NORMAL);
        channelCard.addView(channelText);

        LinearLayout securityCard = card(content, "安全检测");
        securityCard.addView(button("开始安全检测", view -> startSecurityCheck()));
        securityText = localizedLabel();
        securityCard.addView(securityText);

        LinearLayout surveyCard = card(content, "空间测绘");
        surveyCard.addView(row(
                button("开始测绘", view -> {
                    if (!survey.isMovementTrackingSupported()) {
                        surveyStatus.setRawText("当前设备缺少运动传感器，无法进行空间测绘");
                    } else if (survey.start(surveyCallback)) {
                        surveyStatus.setRawText("测绘已开始，请手持手机慢慢走动");
                        surveyMapText.setRawText("");
                    }
                }),
                button("记录采样点", view -> survey.recordSample(surveyCallback)),
                button("完成测绘", view -> survey.finish(surveyCallback))));
        trackingText = localizedLabel();
        surveyCard.addView(trackingText);
        surveyStatus = localizedLabel();
        surveyCard.addView(surveyStatus);
        surveyMapText = localizedLabel();
        surveyCard.addView(surveyMapText);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);
        scroll.addView(content);
        return scroll;
    }

    private void refreshHeader() {
        details = WifiConnectionDetails.read(this);
        signalView.setRssi(details.rssi);
        signalScaleView.setRssi(details.rssi);
        ssidText.setText(details.connected ? details.ssid : AppText.localize(this, "未连接 Wi-Fi"));
        detailsText.setText(details.shareText(this));
    }

    private void shareDetails() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, details.shareText(this));
        startActivity(Intent.createChooser(send, AppText.localize(this, "分享连接详情")));
    }

    private void registerWifiCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                postWifiChanged();
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                postWifiChanged();
            }

            @Override
            public void onLost(Network network) {
                postWifiChanged();
            }
        };
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), networkCallback);
    }

    private void postWifiChanged() {
        runOnUiThread(this::onWifiChanged);
    }

    /**
     * Acts only when the network's identity changed: the scan of the old network no longer
     * applies, and the new one is scanned when the user left auto-scan on.
     */
    private void onWifiChanged() {
        String identity = NetworkScanner.inspect(this).networkIdentity;
        if (identity.equals(networkIdentity)) return;
        networkIdentity = identity;
        NetworkScanCache.clearForNetwork(identity);
        devices = Collections.emptyList();
        showDevices();
        refreshHeader();
        if (!identity.isEmpty() && AppPreferences.autoScanOnWifiChange(this)) {
            startScan();
        } else {
            scanStatus.setRawText("Wi-Fi 已切换，尚未扫描当前网络");
        }
    }

    private void startScan() {
        if (scanning) return;
        scanning = true;
        scanButton.setEnabled(false);
        scanStatus.setRawText("正在准备扫描");
        scanExecutor.execute(() -> {
            String failure = null;
            try {
                NetworkScanner.scan(this, (stage, percent) -> runOnUiThread(() -> {
                    if (scanning) scanStatus.setRawText(stage + " " + percent + "%");
                }));
            } catch (InterruptedException closing) {
                return;
            } catch (IOException error) {
                failure = error.getMessage();
            } catch (RuntimeException error) {
                failure = "扫描失败，请稍后重试";
            }
            String message = failure;
            runOnUiThread(() -> finishScan(message));
        });
    }

    /**
     * Shows what the cache holds for the current network, so a scan that ended after a change of
     * network shows nothing of the old one.
     */
    private void finishScan(String failure) {
        scanning = false;
        scanButton.setEnabled(true);
        devices = NetworkScanCache.read(networkIdentity).devices;
        if (failure != null) {
            scanStatus.setRawText(failure);
        } else if (devices.size() <= 1) {
            scanStatus.setRawText("扫描完成，未发现其他设备");
        } else {
            scanStatus.setRawText("扫描完成 · 发现设备：" + devices.size());
        }
        showDevices();
    }

    /** List mode groups the devices under their categories; topology mode draws the map. */
    private void showDevices() {
        boolean topology = AppPreferences.topologyMode(this);
        viewModeButton.setText(AppText.localize(this, topology ? "列表视图" : "拓扑视图"));
        deviceList.removeAllViews();
        deviceList.setVisibility(topology ? View.GONE : View.VISIBLE);
        topologyView.setVisibility(topology ? View.VISIBLE : View.GONE);
        NetworkScanner.NetworkSnapshot snapshot = NetworkScanner.inspect(this);
        if (topology) {
            topologyView.setTopology(devices, snapshot);
            return;
        }
        String shownCategory = null;
        for (final DeviceInfo device : DeviceListModel.sorted(devices, DeviceListModel.SORT_TYPE,
                snapshot.localIp)) {
            String category = DeviceCategory.forDevice(device, snapshot.localIp);
            if (!category.equals(shownCategory)) {
                TextView heading = label(13f, ACCENT, Typeface.BOLD);
                heading.setText(AppText.localize(this, category));
                heading.setPadding(0, dp(10), 0, dp(4));
                deviceList.addView(heading);
                shownCategory = category;
            }
            deviceList.addView(deviceRow(device));
        }
    }

    private View deviceRow(final DeviceInfo device) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(4), 0, dp(4));
        DeviceTypeIconView icon = new DeviceTypeIconView(this);
        icon.setDeviceType(device.deviceType);
        row.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(10), 0, 0, 0);
        LocalizedTextView name = new LocalizedTextView(this);
        name.setTextColor(TEXT);
        name.setTextSize(14f);
        name.setRawText(AppText.localizeDeviceName(this, device.displayName,
                device.displayNameGenerated));
        text.addView(name);
        LocalizedTextView summary = new LocalizedTextView(this);
        summary.setTextColor(MUTED);
        summary.setTextSize(12f);
        summary.setRawText(device.ipAddress + " · " + device.deviceType);
        text.addView(summary);
        row.addView(text);
        row.setOnClickListener(view -> showDeviceDialog(device));
        return row;
    }

    private void showDeviceDialog(DeviceInfo device) {
        List<String> ports = new ArrayList<>();
        for (Integer port : device.openPorts) ports.add(String.valueOf(port));
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        String message = "IP：" + device.ipAddress
                + "\nMAC：" + orDash(device.macAddress)
                + "\n厂商：" + orDash(device.vendor)
                + "\n型号：" + orDash(device.model)
                + "\n主机名：" + orDash(device.hostname)
                + "\n类型：" + device.deviceType
                + "\n可信度：" + device.confidence + "%"
                + "\n识别依据：" + orDash(device.evidence)
                + "\n开放端口：" + (ports.isEmpty() ? "--" : String.join("、", ports))
                + "\n首次发现：" + format.format(new Date(device.firstSeenMs))
                + "\n最近发现：" + format.format(new Date(device.lastSeenMs));
        new AlertDialog.Builder(this)
                .setTitle(AppText.localizeDeviceName(this, device.displayName,
                        device.displayNameGenerated))
                .setMessage(AppText.localizeComposite(this, message))
                .setPositiveButton(AppText.localize(this, "关闭"), null)
                .show();
    }

    private void startSpeedTest() {
        if (!speedTest.start(speedCallback)) return;
        speedButton.setEnabled(false);
        speedTestResult = null;
        speedResult.setRawText("正在测速");
    }

    private final WifiSpeedTest.Callback speedCallback = new WifiSpeedTest.Callback() {
        @Override
        public void onSpeedTestProgress(final String phase, final int progress,
                                        final double speedMbps) {
            runOnUiThread(() -> setGauge(phase, speedMbps, progress, true));
        }

        @Override
        public void onSpeedTestCompleted(final WifiSpeedTest.Result result) {
            runOnUiThread(() -> {
                speedTestResult = result;
                speedButton.setEnabled(true);
                setGauge("测速完成", result.downloadMbps, 100, false);
                showSpeedResult();
            });
        }

        @Override
        public void onSpeedTestFailed(final String message) {
            runOnUiThread(() -> {
                speedButton.setEnabled(true);
                setGauge("测速失败", 0D, 0, false);
                speedResult.setRawText(message);
            });
        }
    };

    private void setGauge(String phase, double speedMbps, int progress, boolean running) {
        gaugePhase = phase;
        gaugeSpeedMbps = speedMbps;
        gaugeProgress = progress;
        gaugeRunning = running;
        redrawGauge();
    }

    private void redrawGauge() {
        gauge.setState(gaugePhase, gaugeSpeedMbps, AppPreferences.speedInMegabytesPerSecond(this),
                gaugeProgress, gaugeRunning);
    }

    private void showSpeedResult() {
        if (speedTestResult == null) return;
        boolean megabytes = AppPreferences.speedInMegabytesPerSecond(this);
        speedResult.setRawText("延迟：" + speedTestResult.latencyMs + " ms · 下载："
                + SpeedUnitFormatter.format(speedTestResult.downloadMbps, megabytes) + " · 上传："
                + SpeedUnitFormatter.format(speedTestResult.uploadMbps, megabytes));
    }

    private String unitButtonLabel() {
        return AppPreferences.speedInMegabytesPerSecond(this) ? "切换为 Mbps" : "切换为 MB/s";
    }

    /** The same button starts a check and, while one runs, cancels it. */
    private void toggleQualityCheck() {
        if (qualityRunning) {
            qualityMonitor.cancel();
            qualityRunning = false;
            qualityButton.setText(AppText.localize(this, "开始检测"));
            qualityText.setRawText("网络质量检测已取消");
            return;
        }
        if (qualityMonitor.start(details.gateway, qualityCallback)) {
            qualityRunning = true;
            qualityButton.setText(AppText.localize(this, "取消检测"));
            qualityText.setRawText("正在准备网络质量检测");
        }
    }

    private final NetworkQualityMonitor.Callback qualityCallback =
            new NetworkQualityMonitor.Callback() {
        @Override
        public void onProgress(final String message, final int percent) {
            runOnUiThread(() -> {
                if (qualityRunning) qualityText.setRawText(message + " " + percent + "%");
            });
        }

        @Override
        public void onComplete(final NetworkQualityMonitor.Result result) {
            runOnUiThread(() -> {
                endQualityCheck("网络质量：" + result.grade
                        + "\n网关延迟：" + milliseconds(result.gatewayLatencyMs)
                        + "\n平均延迟：" + milliseconds(result.averageLatencyMs)
                        + "\n抖动：" + milliseconds(result.jitterMs)
                        + "\n丢包率：" + result.lossPercent + "%"
                        + "\nDNS 解析：" + milliseconds(result.dnsLatencyMs)
                        + "\n" + result.note);
            });
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(() -> endQualityCheck(message));
        }
    };

    /** Reports that arrive after the user cancelled are dropped. */
    private void endQualityCheck(String text) {
        if (!qualityRunning) return;
        qualityRunning = false;
        qualityButton.setText(AppText.localize(this, "开始检测"));
        qualityText.setRawText(text);
    }

    private void startChannelAnalysis() {
        final WifiConnectionDetails current = WifiConnectionDetails.read(this);
        boolean started = channelAnalyzer.start(current.frequencyMhz, current.bssid,
                new WifiChannelAnalyzer.Callback() {
                    @Override
                    public void onComplete(final WifiChannelAnalyzer.Result result) {
                        runOnUiThread(() -> {
                            lastChannelResult = result;
                            channelText.setText(channelReport(result, current.bssid));
                        });
                    }

                    @Override
                    public void onError(final String message) {
                        runOnUiThread(() -> channelText.setText(
                                AppText.localize(MainActivity.this, message)));
                    }
                });
        if (started) {
            channelText.setText(AppText.localize(this, "正在分析附近热点"));
        }
    }

    /**
     * The interference summary of the current channel, each band's recommended channel, and the
     * signal map: its labelled access points, the interference edges and the unlabelled count.
     */
    private String channelReport(WifiChannelAnalyzer.Result result, String currentBssid) {
        int neighbours = 0;
        for (WifiChannelAnalyzer.AccessPoint point : result.accessPoints) {
            if (result.currentBand.equals(WifiChannelAnalyzer.bandForFrequency(point.frequencyMhz))
                    && !point.bssid.equalsIgnoreCase(currentBssid)) {
                neighbours++;
            }
        }
        String band = AppText.localize(this, result.currentBand);
        StringBuilder report = new StringBuilder(neighbours == 0
                ? getString(R.string.channel_interference_empty, band, result.currentChannel)
                : getString(R.string.channel_interference_summary, band, result.currentChannel,
                        result.visibleAccessPoints, result.sameChannelCount,
                        result.overlappingCount, result.strongInterferenceCount));
        for (WifiChannelAnalyzer.BandResult bandResult : result.bands) {
            report.append('\n').append(AppText.localizeComposite(this, bandResult.band
                    + " · 推荐信道：" + bandResult.recommendedChannel + " · 热点数："
                    + bandResult.accessPointCount + " · 评分：" + bandResult.recommendedScore));
        }
        report.append('\n').append(AppText.localize(this, result.sourceNote));

        WifiEnvironmentModel.SignalMap map =
                WifiEnvironmentModel.buildSignalMap(result.accessPoints, currentBssid);
        report.append("\n\n").append(AppText.localize(this, "信号地图"));
        for (WifiEnvironmentModel.SignalNode node : map.nodes) {
            if (!node.labelVisible) continue;
            WifiChannelAnalyzer.AccessPoint point = node.accessPoint;
            report.append('\n').append(node.current ? "● " : "○ ")
                    .append(point.ssid.isEmpty() ? AppText.localize(this, "隐藏网络") : point.ssid)
                    .append(AppText.localizeComposite(this, " · "
                            + WifiChannelAnalyzer.bandForFrequency(point.frequencyMhz) + " · 信道 "
                            + point.channel + " · ~" + meters(node.estimatedDistanceMeters)
                            + " m"));
        }
        report.append('\n').append(AppText.localizeComposite(this, "干扰连线：" + map.edges.size()
                + " · 未标注热点：" + map.unlabeledNodeCount));
        return report.toString();
    }

    private void startSecurityCheck() {
        boolean started = securityAnalyzer.start(WifiConnectionDetails.read(this),
                lastChannelResult, NetworkScanCache.read(networkIdentity),
                new WifiSecurityAnalyzer.Callback() {
                    @Override
                    public void onComplete(final WifiSecurityAnalyzer.Result result) {
                        runOnUiThread(() -> securityText.setRawText(securityReport(result)));
                    }

                    @Override
                    public void onError(final String message) {
                        runOnUiThread(() -> securityText.setRawText(message));
                    }
                });
        if (started) {
            securityText.setRawText("正在检测网络安全");
        }
    }

    private static String securityReport(WifiSecurityAnalyzer.Result result) {
        StringBuilder report = new StringBuilder(result.status + "\n高风险：" + result.highRiskCount
                + " · 建议关注：" + result.noticeCount);
        for (WifiSecurityAnalyzer.Finding finding : result.findings) {
            report.append("\n\n[").append(levelLabel(finding.level)).append("] ")
                    .append(finding.title).append('\n').append(finding.detail)
                    .append("\n依据：").append(finding.evidence);
        }
        return report.toString();
    }

    private static String levelLabel(int level) {
        switch (level) {
            case WifiSecurityAnalyzer.LEVEL_HIGH: return "高风险";
            case WifiSecurityAnalyzer.LEVEL_NOTICE: return "建议关注";
            case WifiSecurityAnalyzer.LEVEL_SAFE: return "正常";
            default: return "检测受限";
        }
    }

    private final WifiSpatialSurvey.Callback surveyCallback = new WifiSpatialSurvey.Callback() {
        @Override
        public void onTrackingUpdated(final WifiSpatialSurvey.TrackingProgress progress) {
            runOnUiThread(() -> {
                trackingText.setRawText("步数：" + progress.stepCount + " · 移动距离："
                        + meters(progress.distanceMeters) + " m · 采样点数："
                        + progress.sampleCount + " · 距下次自动采样："
                        + meters(progress.distanceToNextSampleMeters) + " m"
                        + (progress.sampling ? " · 正在采样" : ""));
            });
        }

        @Override
        public void onSampleProgress(final String stage, final int percent) {
            runOnUiThread(() -> surveyStatus.setRawText(stage + " " + percent + "%"));
        }

        @Override
        public void onSampleRecorded(final WifiEnvironmentModel.SpatialMap map,
                                     final int sampleCount, final String source,
                                     final boolean automatic) {
            runOnUiThread(() -> {
                surveyStatus.setRawText((automatic ? "自动采样" : "手动采样") + " · 热点数："
                        + sampleCount + " · " + source);
                surveyMapText.setRawText(spatialReport(map));
            });
        }

        @Override
        public void onEstimateComplete(final WifiEnvironmentModel.SpatialMap map) {
            runOnUiThread(() -> {
                surveyStatus.setRawText("测绘完成");
                surveyMapText.setRawText(spatialReport(map));
            });
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(() -> surveyStatus.setRawText(message));
        }
    };

    private static String spatialReport(WifiEnvironmentModel.SpatialMap map) {
        StringBuilder report = new StringBuilder(map.status);
        for (WifiEnvironmentModel.SpatialEstimate estimate : map.estimates) {
            report.append('\n').append(estimate.accessPoint.ssid.isEmpty() ? "隐藏网络"
                            : estimate.accessPoint.ssid)
                    .append(" · ~").append(meters(estimate.distanceFromPhoneMeters))
                    .append(" m · 位置：(").append(meters(estimate.xMeters)).append(", ")
                    .append(meters(estimate.yMeters)).append(") · 置信度：")
                    .append(estimate.confidence).append('%');
        }
        return report.toString();
    }

    private static String milliseconds(long value) {
        return value < 0 ? "--" : value + " ms";
    }

    private static String meters(float value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static String orDash(String value) {
        return value == null || value.isEmpty() ? "--" : value;
    }

    /** A rounded panel added to the screen, with a title unless it is null. */
    private LinearLayout card(LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(SURFACE);
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), BORDER);
        card.setBackground(background);
        if (title != null) {
            TextView heading = label(16f, TEXT, Typeface.BOLD);
            heading.setText(AppText.localize(this, title));
            card.addView(heading);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        parent.addView(card, params);
        return card;
    }

    private TextView label(float sp, int color, int style) {
        TextView view = new TextView(this);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private LocalizedTextView localizedLabel() {
        LocalizedTextView view = new LocalizedTextView(this);
        view.setTextSize(13f);
        view.setTextColor(TEXT);
        view.setPadding(0, dp(6), 0, dp(4));
        return view;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(AppText.localize(this, text));
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout row(View... views) {
        LinearLayout row = new LinearLayout(this);
        for (View view : views) {
            row.addView(view, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
