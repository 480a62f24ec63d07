/*
 * Maps a scanned device to one of a fixed set of display categories and gives each category a
 * numeric sort rank. forDevice puts the local host first, then tests the lowercased deviceType
 * against keyword groups in a fixed order, falling back to the last category. rank turns that
 * label into its position in ORDER.
 */
package com.briravio.wifiwatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Stable category ordering for the device list. */
public final class DeviceCategory {
    /**
     * ORDER sets both the display order and the rank value, so reordering it reorders grouped
     * lists.
     */
    private static final List<String> ORDER = Collections.unmodifiableList(Arrays.asList(
            "本机", "路由器/网关", "手机/平板", "电脑/NAS", "智能家居", "电视/娱乐", "打印机", "摄像头", "其他设备"));

    private DeviceCategory() {}

    public static List<String> orderedCategories() {
        return ORDER;
    }

    public static String forDevice(DeviceInfo device, String localIp) {
        if (device == null) return "其他设备";
        // The local-IP check runs before any type match, so the scanning host always gets the
        // first category whatever its type text says.
        if (localIp != null && localIp.equals(device.ipAddress)) return "本机";
        // Only deviceType is consulted. Lowercasing in Locale.US makes the English needles
        // case-insensitive regardless of the default locale.
        String type = safe(device.deviceType).toLowerCase(Locale.US);
        // The first matching group wins, so order matters: a type containing both "mac" and "摄像"
        // lands in 电脑/NAS.
        if (containsAny(type, "路由", "网关")) return "路由器/网关";
        if (containsAny(type, "手机", "平板", "iphone", "ipad", "android", "移动")) return "手机/平板";
        if (containsAny(type, "电脑", "windows", "mac", "nas", "服务器", "server")) return "电脑/NAS";
        if (containsAny(type, "智能家居")) return "智能家居";
        if (containsAny(type, "电视", "盒子", "投屏", "游戏")) return "电视/娱乐";
        if (containsAny(type, "打印")) return "打印机";
        if (containsAny(type, "摄像", "camera")) return "摄像头";
        return "其他设备";
    }

    public static int rank(DeviceInfo device, String localIp) {
        int index = ORDER.indexOf(forDevice(device, localIp));
        // forDevice only returns ORDER entries, but any unlisted label would rank after every
        // listed one.
        return index < 0 ? ORDER.size() : index;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
