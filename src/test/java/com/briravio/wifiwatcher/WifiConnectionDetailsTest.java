/*
 * The connection details as the header shows and shares them: read through NetworkScanner's
 * snapshot, WifiManager, the Wi-Fi network's link and DhcpInfo of the stand-in host. The texts
 * are checked in Chinese, the source language, so the table of translations does not enter here.
 * Then the edges of the numbers and labels the screen shows: speed units, channels, signal
 * quality and lease durations.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class WifiConnectionDetailsTest {
    @Test
    public void shareTextListsTheConnectedWifi() {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);

        WifiConnectionDetails details = WifiConnectionDetails.read(context);

        assertEquals("Wi-Fi: Home-Lab\n"
                + "安全协议: WPA/WPA2-PSK\n"
                + "Wi-Fi 标准: Wi-Fi 6（802.11ax）\n"
                + "BSSID: 3C:A6:2F:10:20:30\n"
                + "信号: -58 dBm (良好)\n"
                + "频段/信道: 5 GHz / 信道 36\n"
                + "链路速率: 866 Mbps（发送 780 Mbps / 接收 866 Mbps）\n"
                + "IPv4: 127.0.0.2/29\n"
                + "IPv6: 未分配\n"
                + "网关: 127.0.0.1\n"
                + "DNS: 127.0.0.1\n"
                + "私有 DNS: 未启用\n"
                + "地址分配: DHCP\n"
                + "DHCP 服务器: 127.0.0.1\n"
                + "DHCP 租期: 24 小时\n"
                + "网络状态: 互联网可用 · 非计费网络", details.shareText(context));
        assertEquals("Home-Lab|127.0.0.1", NetworkScanner.inspect(context).networkIdentity);
    }

    @Test
    public void numbersAndLabelsAtTheirEdges() {
        assertEquals("12.5 MB/s", SpeedUnitFormatter.format(100D, true));
        assertEquals("12.3 Mbps", SpeedUnitFormatter.format(12.345D, false));
        assertEquals("--", SpeedUnitFormatter.format(-1D, true));

        assertEquals(14, WifiConnectionDetails.channelForFrequency(2484));
        assertEquals(1, WifiConnectionDetails.channelForFrequency(2412));
        assertEquals(13, WifiConnectionDetails.channelForFrequency(2472));
        assertEquals(0, WifiConnectionDetails.channelForFrequency(2477));
        assertEquals(2, WifiConnectionDetails.channelForFrequency(5935));
        assertEquals(1, WifiConnectionDetails.channelForFrequency(5955));
        assertEquals(36, WifiConnectionDetails.channelForFrequency(5180));
        assertEquals(0, WifiConnectionDetails.channelForFrequency(5900));

        assertEquals("不可用", WifiConnectionDetails.qualityForRssi(-127));
        assertEquals("不可用", WifiConnectionDetails.qualityForRssi(-100));
        assertEquals("优秀", WifiConnectionDetails.qualityForRssi(-50));
        assertEquals("良好", WifiConnectionDetails.qualityForRssi(-67));
        assertEquals("一般", WifiConnectionDetails.qualityForRssi(-80));
        assertEquals("较弱", WifiConnectionDetails.qualityForRssi(-81));

        assertEquals("系统未公开", WifiConnectionDetails.formatLeaseDuration(0));
        assertEquals("1 分钟", WifiConnectionDetails.formatLeaseDuration(30));
        assertEquals("1 小时 30 分钟", WifiConnectionDetails.formatLeaseDuration(5400));
        assertEquals("24 小时", WifiConnectionDetails.formatLeaseDuration(86400));
    }
}
