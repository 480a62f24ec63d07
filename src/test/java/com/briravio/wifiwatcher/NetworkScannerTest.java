/*
 * The device scan against the stand-in LAN: the sweep of the stand-in host's /29, both
 * discoveries merged per address, classification, names, and first-seen times kept between two
 * scans of the same network.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkScannerTest {
    @Test
    public void sweepFindsTheLanAndKeepsFirstSeen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);
        StandInLan.start();
        NetworkScanCache.clearForNetwork("");
        final List<Integer> progress = new ArrayList<>();

        Map<String, DeviceInfo> found = byIp(NetworkScanner.scan(context,
                (stage, percent) -> {
                    synchronized (progress) {
                        progress.add(percent);
                    }
                }));

        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4",
                "127.0.0.5", "127.0.0.6"), new ArrayList<>(found.keySet()));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        DeviceInfo router = found.get(StandInLan.ROUTER_IP);
        assertEquals("路由器", router.deviceType);
        assertEquals("Home-Lab Router", router.displayName);
        assertTrue(router.openPorts.contains(8080));

        DeviceInfo printer = found.get(StandInLan.PRINTER_IP);
        assertEquals("打印机", printer.deviceType);
        assertEquals(Arrays.asList(631, 9100), printer.openPorts);
        assertEquals("打印服务、WS-Discovery", printer.evidence);
        assertEquals("office-printer.lan", printer.displayName);

        DeviceInfo nas = found.get(StandInLan.NAS_IP);
        assertEquals("NAS/媒体服务器", nas.deviceType);
        assertEquals(Arrays.asList(5000, 5001, 8000), nas.openPorts);
        assertEquals("NAS/媒体服务、NAS 常用管理端口、HTTP 设备特征", nas.evidence);
        assertEquals("DiskStation", nas.displayName);

        DeviceInfo tv = found.get(StandInLan.TV_IP);
        assertEquals("电视/盒子", tv.deviceType);
        assertEquals("Living Room TV", tv.displayName);
        assertEquals("Sony", tv.vendor);
        assertEquals("投屏/电视服务、SSDP upnp:mediarenderer、UPnP 设备描述、Android ADB 端口", tv.evidence);

        DeviceInfo silent = found.get(StandInLan.SILENT_IP);
        assertTrue(silent.displayNameGenerated);
        assertEquals("可能是手机/平板 0.6", silent.displayName);
        assertTrue(silent.openPorts.isEmpty());

        Map<String, DeviceInfo> again = byIp(NetworkScanner.scan(context, (stage, percent) -> { }));
        assertEquals(printer.firstSeenMs, again.get(StandInLan.PRINTER_IP).firstSeenMs);
        assertTrue(again.get(StandInLan.PRINTER_IP).lastSeenMs > printer.firstSeenMs);
        assertEquals(6, NetworkScanCache.read(StandInHost.SSID + "|" + StandInHost.GATEWAY_IP)
                .devices.size());
    }

    private static Map<String, DeviceInfo> byIp(List<DeviceInfo> devices) {
        Map<String, DeviceInfo> byIp = new java.util.LinkedHashMap<>();
        for (DeviceInfo device : devices) byIp.put(device.ipAddress, device);
        return byIp;
    }
}
