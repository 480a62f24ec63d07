/*
 * The security check's rules, from a prepared Input: the encryption in use, a same-named open
 * hotspot, baseline changes folded into one notice, risky and exposed ports, and the first run;
 * then a start made while a cancelled check is still unwinding, which stays the one running.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiSecurityAnalyzerTest {
    @Test
    public void wellSetUpNetworkHasNoRisk() {
        WifiSecurityAnalyzer.Result result = WifiSecurityAnalyzer.evaluate(safeInput());
        assertEquals("未发现明显风险", result.status);
        assertEquals(1, result.findings.size());
        assertEquals("基础检查正常", result.findings.get(0).title);
    }

    @Test
    public void openOrWepEncryptionIsHighRisk() {
        WifiSecurityAnalyzer.Input open = safeInput();
        open.security = "开放网络";
        assertOnly(WifiSecurityAnalyzer.evaluate(open), WifiSecurityAnalyzer.LEVEL_HIGH,
                "当前 Wi-Fi 未加密");
        WifiSecurityAnalyzer.Input wep = safeInput();
        wep.security = "WEP";
        assertOnly(WifiSecurityAnalyzer.evaluate(wep), WifiSecurityAnalyzer.LEVEL_HIGH,
                "使用已淘汰的 WEP 加密");
    }

    @Test
    public void sameNamedHotspotsWithOtherSecurity() {
        WifiSecurityAnalyzer.Input twin = safeInput();
        twin.accessPoints = Arrays.asList(point("Home", "[WPA2-PSK-CCMP]"), point("Home", "[ESS]"),
                point("Cafe", "[ESS]"));
        WifiSecurityAnalyzer.Result result = WifiSecurityAnalyzer.evaluate(twin);
        assertOnly(result, WifiSecurityAnalyzer.LEVEL_HIGH, "同名热点的安全配置不一致");
        assertEquals("附近存在同名开放热点，请核对当前连接是否为自己的路由器",
                result.findings.get(0).detail);

        twin.accessPoints = Arrays.asList(point("Home", "[WPA2-PSK-CCMP]"),
                point("Home", "[RSN-SAE-CCMP]"));
        assertOnly(WifiSecurityAnalyzer.evaluate(twin), WifiSecurityAnalyzer.LEVEL_NOTICE,
                "同名热点的安全配置不一致");
    }

    @Test
    public void baselineChangesFoldIntoOneNotice() {
        WifiSecurityAnalyzer.Input changed = safeInput();
        changed.gatewayChanged = true;
        changed.dnsChanged = true;
        changed.gatewayMacChanged = true;
        WifiSecurityAnalyzer.Result result = WifiSecurityAnalyzer.evaluate(changed);
        assertOnly(result, WifiSecurityAnalyzer.LEVEL_NOTICE, "网络基线发生变化");
        assertEquals("网关地址、DNS 服务器、网关 MAC与上次检测不同；路由器重启、Mesh 漫游或 DHCP 更新也可能导致变化",
                result.findings.get(0).detail);
    }

    @Test
    public void riskyAndExposedPortsAreSeparateFindings() {
        WifiSecurityAnalyzer.Input ports = safeInput();
        ports.devices = Collections.singletonList(new DeviceInfo("10.0.0.9", "未知", "Box", "", "",
                "", "电脑", Arrays.asList(445, 23, 5555, 80), 80, "", 1L));
        WifiSecurityAnalyzer.Result result = WifiSecurityAnalyzer.evaluate(ports);
        assertEquals("存在高风险项", result.status);
        assertEquals(1, result.highRiskCount);
        assertEquals(1, result.noticeCount);
        assertEquals("Box（10.0.0.9）开放端口 23、5555，请确认是否确有需要",
                result.findings.get(0).detail);
        assertEquals("Box（10.0.0.9）开放端口 445，建议限制到可信局域网",
                result.findings.get(1).detail);
    }

    @Test
    public void firstRunNotesTheBaselineWithoutRisk() {
        WifiSecurityAnalyzer.Input first = safeInput();
        first.baselineCreated = true;
        WifiSecurityAnalyzer.Result result = WifiSecurityAnalyzer.evaluate(first);
        assertEquals("未发现明显风险", result.status);
        assertOnly(result, WifiSecurityAnalyzer.LEVEL_SAFE, "已建立网络基线");
    }

    @Test
    public void startAfterCancelKeepsTheNewRunInCharge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);
        final WifiConnectionDetails details = WifiConnectionDetails.read(context);
        final WifiSecurityAnalyzer analyzer = new WifiSecurityAnalyzer(context);
        final Semaphore holdNext = new Semaphore(0);
        final CountDownLatch nextReporting = new CountDownLatch(1);
        final Reporter next = new Reporter(() -> {
            nextReporting.countDown();
            holdNext.acquireUninterruptibly();
        });
        final AtomicBoolean restarted = new AtomicBoolean();
        // The first check reports from its worker, so it is cancelled and replaced while that
        // worker has still to unwind.
        assertTrue(analyzer.start(details, null, null, new Reporter(() -> {
            analyzer.cancel();
            restarted.set(analyzer.start(details, null, null, next));
        })));
        assertTrue(nextReporting.await(30, TimeUnit.SECONDS));

        assertTrue(restarted.get());
        assertFalse(analyzer.start(details, null, null, next));
        holdNext.release();
        analyzer.shutdown();
    }

    /** WPA2, validated, private DNS on, gateway MAC known, a scan and a device snapshot. */
    private static WifiSecurityAnalyzer.Input safeInput() {
        WifiSecurityAnalyzer.Input input = new WifiSecurityAnalyzer.Input();
        input.ssid = "Home";
        input.security = "WPA/WPA2-PSK";
        input.privateDns = "dns.example";
        input.gateway = "10.0.0.1";
        input.gatewayMac = "AA:BB:CC:00:00:01";
        input.validated = true;
        input.accessPoints = Collections.singletonList(point("Home", "[WPA2-PSK-CCMP]"));
        input.devices = Collections.singletonList(new DeviceInfo("10.0.0.1", "AA:BB:CC:00:00:01",
                "Router", "", "", "", "路由器", Arrays.asList(80), 98, "", 1L));
        input.deviceScanTimeMs = 1000L;
        return input;
    }

    private static WifiChannelAnalyzer.AccessPoint point(String ssid, String capabilities) {
        return new WifiChannelAnalyzer.AccessPoint(ssid, "", 2437, -60, capabilities);
    }

    private static void assertOnly(WifiSecurityAnalyzer.Result result, int level, String title) {
        assertEquals(1, result.findings.size());
        assertEquals(level, result.findings.get(0).level);
        assertEquals(title, result.findings.get(0).title);
    }
}
