/*
 * Builds a one-shot, immutable description of the current Wi-Fi connection and formats it as text.
 * read() takes NetworkScanner's snapshot as fallback values, then overrides them with WifiManager
 * connection info, the Wi-Fi network's LinkProperties and NetworkCapabilities, and DhcpInfo. Any
 * missing piece becomes a fixed label, or -1 or 0 for numbers. The public final fields are then
 * turned into text by shareText, speedLabel and networkStatusLabel, which localize through AppText
 * only when a Context is given.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Immutable value object; the only way to build one is read(), because the constructor is private.
 */
public final class WifiConnectionDetails {
    public final boolean connected;
    public final String ssid;
    public final String bssid;
    public final String deviceMac;
    public final String security;
    public final String wifiStandard;
    /**
     * Signal in dBm, taken from WifiInfo when it is present and otherwise from the scan snapshot.
     */
    public final int rssi;
    public final int frequencyMhz;
    /**
     * Derived from frequencyMhz by channelForFrequency; 0 means the frequency fell outside every
     * known range.
     */
    public final int channel;
    public final int linkSpeedMbps;
    /**
     * Per-direction speeds stay -1 below Android Q or when there is no WifiInfo; speedLabel treats
     * any value of zero or below as unknown.
     */
    public final int txSpeedMbps;
    public final int rxSpeedMbps;
    public final String ipv4;
    public final int prefixLength;
    public final String ipv6;
    public final String gateway;
    public final String dnsServers;
    public final String privateDns;
    /**
     * Set to the DHCP label only when DhcpInfo reports a positive lease duration.
     */
    public final String assignment;
    public final String dhcpServer;
    public final String leaseDuration;
    public final boolean validated;
    public final boolean captivePortal;
    /**
     * True only when capabilities were found and lack NOT_METERED, so an unknown network reads as
     * not metered.
     */
    public final boolean metered;

    /**
     * Arguments are positional and many share a type, so keep their order in step with the call in
     * read().
     */
    private WifiConnectionDetails(
        boolean connected,
        String ssid,
        String bssid,
        String deviceMac,
        String security,
        String wifiStandard,
        int rssi,
        int frequencyMhz,
        int channel,
        int linkSpeedMbps,
        int txSpeedMbps,
        int rxSpeedMbps,
        String ipv4,
        int prefixLength,
        String ipv6,
        String gateway,
        String dnsServers,
        String privateDns,
        String assignment,
        String dhcpServer,
        String leaseDuration,
        boolean validated,
        boolean captivePortal,
        boolean metered
    ) {
        this.connected = connected;
        this.ssid = ssid;
        this.bssid = bssid;
        this.deviceMac = deviceMac;
        this.security = security;
        this.wifiStandard = wifiStandard;
        this.rssi = rssi;
        this.frequencyMhz = frequencyMhz;
        this.channel = channel;
        this.linkSpeedMbps = linkSpeedMbps;
        this.txSpeedMbps = txSpeedMbps;
        this.rxSpeedMbps = rxSpeedMbps;
        this.ipv4 = ipv4;
        this.prefixLength = prefixLength;
        this.ipv6 = ipv6;
        this.gateway = gateway;
        this.dnsServers = dnsServers;
        this.privateDns = privateDns;
        this.assignment = assignment;
        this.dhcpServer = dhcpServer;
        this.leaseDuration = leaseDuration;
        this.validated = validated;
        this.captivePortal = captivePortal;
        this.metered = metered;
    }

    /**
     * Reads the current state; the order matters. Scan values are set first and later sources
     * overwrite them, so a source that fails leaves the scan value in place. The link and
     * capability lookups need both a ConnectivityManager and a Wi-Fi Network, and fall back to
     * null otherwise.
     */
    public static WifiConnectionDetails read(Context context) {
        NetworkScanner.NetworkSnapshot scan = NetworkScanner.inspect(context);
        // WifiManager is fetched from the application context, while ConnectivityManager below
        // uses the given context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm == null ? null : wm.getConnectionInfo();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = findWifiNetwork(cm);
        LinkProperties link = cm == null || network == null ? null : cm.getLinkProperties(network);
        NetworkCapabilities capabilities = cm == null || network == null ? null : cm.getNetworkCapabilities(network);

        String ipv4 = scan.localIp;
        int prefixLength = scan.prefixLength;
        String ipv6 = "未分配";
        String gateway = scan.gatewayIp;
        List<String> ipv6Items = new ArrayList<>();
        List<String> dnsItems = new ArrayList<>();
        if (link != null) {
            // If the link has several IPv4 addresses, the last one wins, together with its prefix
            // length. Link-local IPv6 addresses are skipped and the rest are kept as
            // "address/prefix".
            for (LinkAddress address : link.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    ipv4 = address.getAddress().getHostAddress();
                    prefixLength = address.getPrefixLength();
                } else if (address.getAddress() instanceof Inet6Address && !address.getAddress().isLinkLocalAddress()) {
                    ipv6Items.add(address.getAddress().getHostAddress() + "/" + address.getPrefixLength());
                }
            }
            for (InetAddress dns : link.getDnsServers()) {
                dnsItems.add(dns.getHostAddress());
            }
            // Takes the first default route whose gateway is IPv4. If there is none, the gateway
            // stays the one from the scan.
            for (RouteInfo route : link.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                    gateway = route.getGateway().getHostAddress();
                    break;
                }
            }
        }
        if (!ipv6Items.isEmpty()) {
            // Several global IPv6 addresses are shown one per line; an empty list keeps the
            // unassigned label.
            ipv6 = String.join("\n", ipv6Items);
        }

        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        String dhcpServer = dhcp == null ? "--" : littleEndianIp(dhcp.serverAddress);
        String assignment = dhcp != null && dhcp.leaseDuration > 0 ? "DHCP" : "静态或系统未公开";
        String leaseDuration = dhcp == null ? "--" : formatLeaseDuration(dhcp.leaseDuration);
        String privateDns = "未启用";
        // Private DNS state is only available from Android P onward; if it is active without a
        // server name, the generic enabled label is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && link != null && link.isPrivateDnsActive()) {
            privateDns = link.getPrivateDnsServerName();
            if (privateDns == null || privateDns.isEmpty()) privateDns = "已启用";
        }

        // Frequency comes from the same source as rssi so the channel and band agree with it.
        int frequency = wifi == null ? scan.frequencyMhz : wifi.getFrequency();
        int txSpeed = -1;
        int rxSpeed = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && wifi != null) {
            txSpeed = wifi.getTxLinkSpeedMbps();
            rxSpeed = wifi.getRxLinkSpeedMbps();
        }

        // bssid and deviceMac pass through readableMac, so a missing or withheld address shows as
        // the not-public label instead of null.
        return new WifiConnectionDetails(
            scan.wifiConnected,
            scan.ssid,
            readableMac(wifi == null ? null : wifi.getBSSID()),
            readableDeviceMac(wifi == null ? null : wifi.getMacAddress()),
            securityLabel(wifi),
            wifiStandardLabel(context, wifi),
            wifi == null ? scan.rssi : wifi.getRssi(),
            frequency,
            channelForFrequency(frequency),
            wifi == null ? scan.linkSpeedMbps : wifi.getLinkSpeed(),
            txSpeed,
            rxSpeed,
            emptyAsDash(ipv4),
            prefixLength,
            ipv6,
            emptyAsDash(gateway),
            dnsItems.isEmpty() ? "--" : String.join("、", dnsItems),
            privateDns,
            assignment,
            dhcpServer,
            leaseDuration,
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
            capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        );
    }

    /**
     * Without a Context all labels stay in their source-language form.
     */
    public String shareText() {
        return shareText(null);
    }

    /**
     * Builds one "label: value" line per attribute, in a fixed order, with no trailing newline.
     * Composite values go through localizeComposite because they are made of several fixed phrases
     * joined together.
     */
    public String shareText(Context context) {
        StringBuilder builder = new StringBuilder();
        append(builder, localize(context, "Wi-Fi"), ssid);
        append(builder, localize(context, "安全协议"), localizeComposite(context, security));
        append(builder, localize(context, "Wi-Fi 标准"), localizeComposite(context, wifiStandard));
        append(builder, "BSSID", bssid);
        append(builder, localize(context, "信号"), rssi + " dBm (" + localize(context, qualityForRssi(rssi)) + ")");
        append(builder, localize(context, "频段/信道"), localizeComposite(context, bandLabel(frequencyMhz) + " / " + channelLabel(channel)));
        append(builder, localize(context, "链路速率"), localizeComposite(context, speedLabel(context)));
        append(builder, "IPv4", ipv4 + "/" + prefixLength);
        append(builder, "IPv6", localize(context, ipv6));
        append(builder, localize(context, "网关"), gateway);
        append(builder, "DNS", dnsServers);
        // A resolver host name is shown as is; only the fixed status words are localized.
        append(builder, localize(context, "私有 DNS"), !"未启用".equals(privateDns) && !"已启用".equals(privateDns) ? privateDns : localize(context, privateDns));
        append(builder, localize(context, "地址分配"), localizeComposite(context, assignment));
        append(builder, localize(context, "DHCP 服务器"), dhcpServer);
        append(builder, localize(context, "DHCP 租期"), localizeComposite(context, leaseDuration));
        append(builder, localize(context, "网络状态"), localizeComposite(context, networkStatusLabel()));
        return builder.toString();
    }

    private static String localize(Context context, String value) {
        return context != null ? AppText.localize(context, value) : value;
    }

    /**
     * Both helpers return the value unchanged when context is null, so shareText() and
     * speedLabel(null) still work.
     */
    private static String localizeComposite(Context context, String value) {
        return context != null ? AppText.localizeComposite(context, value) : value;
    }

    /**
     * Returns only the overall link speed unless at least one direction has a positive value; with
     * a context it fills a string resource with link, transmit and receive speeds.
     */
    public String speedLabel(Context context) {
        String linkSpeed = linkSpeedMbps > 0 ? linkSpeedMbps + " Mbps" : localize(context, "未知");
        if (txSpeedMbps <= 0 && rxSpeedMbps <= 0) return linkSpeed;
        String transmit = speedValue(context, txSpeedMbps);
        String receive = speedValue(context, rxSpeedMbps);
        if (context == null) return linkSpeed + " (Transmit " + transmit + " / Receive " + receive + ")";
        return context.getString(R.string.connection_link_speed_summary, linkSpeed, transmit, receive);
    }

    /**
     * Maps a centre frequency to a channel number. For example 2437 gives (2437-2407)/5 = 6, 5180
     * gives 36, and 5955 gives 1 on the 6 GHz scale. 2484 and 5935 are handled as single values,
     * and anything unmatched, such as 5900, gives 0.
     */
    static int channelForFrequency(int frequencyMhz) {
        if (frequencyMhz == 2484) return 14;
        if (frequencyMhz >= 2412 && frequencyMhz <= 2472) return (frequencyMhz - 2407) / 5;
        if (frequencyMhz == 5935) return 2;
        if (frequencyMhz >= 5955 && frequencyMhz <= 7115) return (frequencyMhz - 5950) / 5;
        if (frequencyMhz >= 5000 && frequencyMhz <= 5895) return (frequencyMhz - 5000) / 5;
        return 0;
    }

    static String qualityForRssi(int rssi) {
        // -127 is the system's value for an unknown RSSI.
        if (rssi == -127 || rssi <= -100) return "不可用";
        // The thresholds are checked from strongest down, so -60 dBm falls into the second tier
        // and -85 dBm into the weakest.
        if (rssi >= -50) return "优秀";
        if (rssi >= -67) return "良好";
        if (rssi >= -80) return "一般";
        return "较弱";
    }

    /**
     * Whole minutes only, with seconds dropped. For example 5400 gives 1 hour 30 minutes and 86400
     * gives 24 hours. Anything under a minute, such as 30, is raised to 1 minute.
     */
    static String formatLeaseDuration(int seconds) {
        if (seconds <= 0) return "系统未公开";
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) return minutes > 0 ? hours + " 小时 " + minutes + " 分钟" : hours + " 小时";
        return Math.max(1, minutes) + " 分钟";
    }

    /**
     * A captive portal takes priority over validation, and the metered part is added after a
     * separator. When not connected, only the not-connected label is returned.
     */
    public String networkStatusLabel() {
        if (!connected) return "未连接";
        String internet = captivePortal ? "需要登录认证" : validated ? "互联网可用" : "互联网未验证";
        return internet + " · " + (metered ? "按流量计费" : "非计费网络");
    }

    /**
     * Prefers the active network when it is Wi-Fi; otherwise returns the first Wi-Fi network
     * found, or null.
     */
    static Network findWifiNetwork(ConnectivityManager cm) {
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        if (isWifiNetwork(cm, active)) return active;
        for (Network network : cm.getAllNetworks()) {
            if (isWifiNetwork(cm, network)) return network;
        }
        return null;
    }

    private static boolean isWifiNetwork(ConnectivityManager cm, Network network) {
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The current security type is read only on API 31 and above; integer codes not listed fall to
     * the default label.
     */
    private static String securityLabel(WifiInfo wifi) {
        if (wifi == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "系统未公开";
        switch (wifi.getCurrentSecurityType()) {
            case WifiInfo.SECURITY_TYPE_OPEN: return "开放网络";
            case WifiInfo.SECURITY_TYPE_WEP: return "WEP";
            case WifiInfo.SECURITY_TYPE_PSK: return "WPA/WPA2-PSK";
            case WifiInfo.SECURITY_TYPE_EAP: return "WPA/WPA2-Enterprise";
            case WifiInfo.SECURITY_TYPE_SAE: return "WPA3-SAE";
            case WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE_192_BIT: return "WPA3-Enterprise 192-bit";
            case WifiInfo.SECURITY_TYPE_OWE: return "OWE";
            case WifiInfo.SECURITY_TYPE_WAPI_PSK: return "WAPI-PSK";
            case WifiInfo.SECURITY_TYPE_WAPI_CERT: return "WAPI-CERT";
            case WifiInfo.SECURITY_TYPE_EAP_WPA3_ENTERPRISE: return "WPA3-Enterprise";
            default: return "其他/系统未公开";
        }
    }

    /**
     * On API 30 and above the standard maps to string resources; this path calls
     * context.getString, so it needs a non-null context whenever wifi is present.
     */
    private static String wifiStandardLabel(Context context, WifiInfo wifi) {
        if (wifi == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return localize(context, "系统未公开");
        switch (wifi.getWifiStandard()) {
            case ScanResult.WIFI_STANDARD_LEGACY: return context.getString(R.string.wifi_standard_legacy);
            case ScanResult.WIFI_STANDARD_11N: return context.getString(R.string.wifi_standard_4);
            case ScanResult.WIFI_STANDARD_11AC: return context.getString(R.string.wifi_standard_5);
            case ScanResult.WIFI_STANDARD_11AX: return context.getString(R.string.wifi_standard_6);
            case ScanResult.WIFI_STANDARD_11AD: return context.getString(R.string.wifi_standard_wigig);
            case ScanResult.WIFI_STANDARD_11BE: return context.getString(R.string.wifi_standard_7);
            default: return localize(context, "系统未公开");
        }
    }

    /**
     * The band is chosen by lower bounds only, so any frequency at 5925 or above counts as 6 GHz
     * and 4900 to 5924 as 5 GHz.
     */
    private static String bandLabel(int frequencyMhz) {
        if (frequencyMhz >= 5925) return "6 GHz";
        if (frequencyMhz >= 4900) return "5 GHz";
        if (frequencyMhz >= 2400) return "2.4 GHz";
        return "未知频段";
    }

    private static String channelLabel(int channel) {
        return channel > 0 ? "信道 " + channel : "信道未知";
    }

    private static String speedValue(Context context, int speedMbps) {
        return speedMbps > 0 ? speedMbps + " Mbps" : localize(context, "未知");
    }

    private static String readableMac(String value) {
        // The platform returns 02:00:00:00:00:00 when the real address is withheld, so that value
        // is treated the same as a missing one.
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("02:00:00:00:00:00")) {
            return "系统未公开";
        }
        return value.toUpperCase(Locale.US);
    }

    private static String readableDeviceMac(String value) {
        String readable = readableMac(value);
        // The suffix is added only when an address was actually reported.
        return readable.equals("系统未公开") ? readable : readable + "（可能为该网络的私有 MAC）";
    }

    private static String emptyAsDash(String value) {
        return value == null || value.isEmpty() ? "--" : value;
    }

    // DhcpInfo stores IPv4 addresses with the first octet in the lowest byte.
    static String littleEndianIp(int value) {
        if (value == 0) return "--";
        // Masking with 255 after each shift keeps every octet in the range 0 to 255, even when the
        // sign bit is set.
        return (value & 255) + "." + ((value >> 8) & 255) + "." + ((value >> 16) & 255) + "." + ((value >> 24) & 255);
    }

    private static void append(StringBuilder builder, String label, String value) {
        // The newline goes before every entry except the first, which is why the text has no
        // trailing newline.
        if (builder.length() > 0) builder.append('\n');
        builder.append(label).append(": ").append(value);
    }
}
