/*
 * Returns a sorted copy of a device list, ordered either by IP alone or by category rank, then
 * lowercased device type, then IP. Category ranks come from DeviceCategory.rank, using the local
 * IP so the host itself groups first. IPs compare by numeric IPv4 value, with malformed addresses
 * placed last and ordered by their text.
 */
package com.briravio.wifiwatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Deterministic ordering for device lists. */
public final class DeviceListModel {
    public static final String SORT_TYPE = "type";
    public static final String SORT_IP = "ip";

    private DeviceListModel() {}

    public static List<DeviceInfo> sorted(List<DeviceInfo> devices, String sortKey, String localIp) {
        // Sorting a copy leaves the caller's list untouched. A null input gives an empty list.
        List<DeviceInfo> sorted = devices == null ? new ArrayList<DeviceInfo>() : new ArrayList<>(devices);
        // Any key other than "type", including null, sorts by IP only.
        final boolean sortByType = SORT_TYPE.equals(sortKey);
        Collections.sort(sorted, new Comparator<DeviceInfo>() {
            @Override public int compare(DeviceInfo left, DeviceInfo right) {
                if (sortByType) {
                    // Devices in the same category are ordered by their lowercased type text, then
                    // by IP.
                    int byType = Integer.compare(DeviceCategory.rank(left, localIp), DeviceCategory.rank(right, localIp));
                    if (byType != 0) return byType;
                    String leftName = safe(left.deviceType).toLowerCase(Locale.US);
                    String rightName = safe(right.deviceType).toLowerCase(Locale.US);
                    int byName = leftName.compareTo(rightName);
                    if (byName != 0) return byName;
                }
                return compareIp(left.ipAddress, right.ipAddress);
            }
        });
        return sorted;
    }

    private static int compareIp(String leftIp, String rightIp) {
        long left = ipv4Value(leftIp);
        long right = ipv4Value(rightIp);
        if (left != right) return Long.compare(left, right);
        return safe(leftIp).compareTo(safe(rightIp));
    }

    private static long ipv4Value(String ip) {
        if (ip == null) return Long.MAX_VALUE;
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return Long.MAX_VALUE;
        try {
            long value = 0;
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) return Long.MAX_VALUE;
                value = (value << 8) | octet;
            }
            return value;
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
