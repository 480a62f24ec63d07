/*
 * Stand-in for the phone the app runs on (not part of the app). Inside Robolectric it connects
 * Wi-Fi to the stand-in LAN on loopback: "Home-Lab", this device at 127.0.0.2/29, gateway and DNS
 * at 127.0.0.1, with WifiInfo, DhcpInfo, LinkProperties and validated Wi-Fi capabilities as
 * Android reports them. Its radio sees a few access points on 2.4, 5 and 6 GHz, whose signal
 * falls with the distance from a walker's position, and it has the rotation-vector and
 * linear-acceleration sensors the spatial survey needs.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StandInHost {
    public static final String SSID = "Home-Lab";
    public static final String BSSID = "3C:A6:2F:10:20:30";
    public static final String LOCAL_IP = "127.0.0.2";
    public static final int PREFIX_LENGTH = 29;
    public static final String GATEWAY_IP = "127.0.0.1";
    public static final int FREQUENCY_MHZ = 5180;
    public static final int RSSI = -58;

    /**
     * The access points the radio hears: SSID, BSSID, frequency, capabilities, and where each
     * stands in metres (x east, y north) from the spot where a survey starts.
     */
    private static final Object[][] ACCESS_POINTS = {
            {SSID, BSSID, 5180, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", 3f, 4f},
            {SSID, "3C:A6:2F:10:20:31", 2437, "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]", 3f, 4f},
            {"Neighbor-5G", "A4:CF:12:55:66:77", 5180, "[WPA2-PSK-CCMP][ESS]", -8f, 9f},
            {"Office-24", "B8:27:EB:01:02:03", 2442, "[WPA2-PSK-CCMP][ESS]", 10f, -2f},
            {"Cafe-Guest", "00:55:DA:21:43:65", 2412, "[ESS]", -12f, -10f},
            {"Studio-6E", "00:1B:C5:00:10:AB", 5975, "[RSN-SAE-CCMP][ESS]", 14f, 12f}
    };

    private StandInHost() {}

    /** Connects Wi-Fi to the stand-in LAN and gives the radio and the sensors. */
    public static void install(Context context) {
        connect(context, SSID, LOCAL_IP, GATEWAY_IP);
        radioAt(context, 0f, 0f);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = Shadow.extract(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
    }

    /** Joins a Wi-Fi network on a /29 of loopback addresses, as a roam to another network. */
    public static void connect(Context context, String ssid, String localIp, String gatewayIp) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = Shadow.extract(wifiManager);
        WifiInfo info = ShadowWifiInfo.newInstance();
        info.setSSID(WifiSsid.fromBytes(ssid.getBytes(StandardCharsets.UTF_8)));
        info.setBSSID(BSSID);
        info.setMacAddress("02:00:00:00:00:00");
        info.setRssi(RSSI);
        info.setFrequency(FREQUENCY_MHZ);
        info.setLinkSpeed(866);
        info.setTxLinkSpeedMbps(780);
        info.setRxLinkSpeedMbps(866);
        info.setWifiStandard(ScanResult.WIFI_STANDARD_11AX);
        info.setCurrentSecurityType(WifiInfo.SECURITY_TYPE_PSK);
        info.setNetworkId(1);
        info.setSupplicantState(SupplicantState.COMPLETED);
        info.setInetAddress(address(localIp));
        shadowWifi.setConnectionInfo(info);

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = littleEndian(localIp);
        dhcp.gateway = littleEndian(gatewayIp);
        dhcp.netmask = littleEndian("255.255.255.248");
        dhcp.dns1 = littleEndian(gatewayIp);
        dhcp.serverAddress = littleEndian(gatewayIp);
        dhcp.leaseDuration = 86400;
        shadowWifi.setDhcpInfo(dhcp);

        // The shadow finds the active network by the active NetworkInfo's type, so the Wi-Fi
        // network's id is TYPE_WIFI.
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowConnectivity.clearAllNetworks();
        shadowConnectivity.addNetwork(network, networkInfo);
        shadowConnectivity.setActiveNetworkInfo(networkInfo);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCapabilities = Shadow.extract(capabilities);
        shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowConnectivity.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(address(localIp), PREFIX_LENGTH));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), address(gatewayIp), "wlan0"));
        link.addDnsServer(address(gatewayIp));
        shadowConnectivity.setLinkProperties(network, link);
    }

    /**
     * What a fresh scan hears with the phone at (x, y): each access point's signal is -45 dBm at
     * one metre and falls 24 dB for every tenfold distance, and the results are stamped with the
     * current time so the scan reads as new.
     */
    public static void radioAt(Context context, float x, float y) {
        List<ScanResult> results = new ArrayList<>();
        // The real clock: Robolectric's SystemClock stands still, and a scan that is not newer
        // than the last one reads as a throttled repeat.
        long nowUs = System.nanoTime() / 1000L;
        for (Object[] point : ACCESS_POINTS) {
            ScanResult result = new ScanResult();
            result.SSID = (String) point[0];
            result.BSSID = (String) point[1];
            result.frequency = (Integer) point[2];
            result.capabilities = (String) point[3];
            double distance = Math.max(1D, Math.hypot((Float) point[4] - x, (Float) point[5] - y));
            result.level = (int) Math.round(-45D - 24D * Math.log10(distance));
            result.timestamp = nowUs;
            results.add(result);
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = Shadow.extract(wifiManager);
        shadowWifi.setScanResults(results);
    }

    private static InetAddress address(String ip) {
        try {
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(ip, e);
        }
    }

    /** DhcpInfo keeps the first octet in the lowest byte. */
    private static int littleEndian(String ip) {
        String[] octets = ip.split("\\.");
        int value = 0;
        for (int index = 3; index >= 0; index--) {
            value = (value << 8) | Integer.parseInt(octets[index]);
        }
        return value;
    }
}
