/*
 * The connection details as the header shows and shares them: read through NetworkScanner's
 * snapshot, WifiManager, the Wi-Fi network's link and DhcpInfo of the stand-in host. The texts
 * are checked in Chinese, the source language, so the table of translations does not enter here.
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
}
