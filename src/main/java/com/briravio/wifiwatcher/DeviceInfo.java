/*
 * Holds the scan result for one LAN host. Every field is final except the first-seen and last-seen
 * timestamps, which both constructors leave at zero for later updates. stableKey gives an identity
 * that stays the same across scans, based on the MAC address, or on the IP when the MAC is missing
 * or marked "未知".
 */
package com.briravio.wifiwatcher;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Scan result for a single LAN host. */
public final class DeviceInfo {
    public final String ipAddress;
    public final String macAddress;
    public final String displayName;
    public final boolean displayNameGenerated;
    public final String vendor;
    public final String model;
    public final String hostname;
    public final String deviceType;
    /**
     * The list is never null. It is wrapped as an unmodifiable view, not copied, so later changes
     * to the caller's list show through.
     */
    public final List<Integer> openPorts;
    public final int confidence;
    public final String evidence;
    public final long latencyMs;
    /**
     * Not set by either constructor; it stays 0 until assigned afterwards.
     */
    public long firstSeenMs;
    public long lastSeenMs;

    public DeviceInfo(String ipAddress, String macAddress, String displayName, String vendor,
                      String model, String hostname, String deviceType, List<Integer> openPorts,
                      int confidence, String evidence, long latencyMs) {
        // This constructor defaults displayNameGenerated to false.
        this(ipAddress, macAddress, displayName, vendor, model, hostname, deviceType,
                openPorts, confidence, evidence, latencyMs, false);
    }

    public DeviceInfo(String ipAddress, String macAddress, String displayName, String vendor,
                      String model, String hostname, String deviceType, List<Integer> openPorts,
                      int confidence, String evidence, long latencyMs, boolean displayNameGenerated) {
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.displayName = displayName;
        this.displayNameGenerated = displayNameGenerated;
        this.vendor = vendor;
        this.model = model;
        this.hostname = hostname;
        this.deviceType = deviceType;
        this.openPorts = openPorts == null ? Collections.<Integer>emptyList()
                : Collections.unmodifiableList(openPorts);
        this.confidence = confidence;
        // evidence is normalised to "" so readers need no null check. The other string fields may
        // still be null.
        this.evidence = evidence == null ? "" : evidence;
        this.latencyMs = latencyMs;
    }

    public String stableKey() {
        String key = macAddress == null || macAddress.isEmpty() || macAddress.equalsIgnoreCase("未知")
                ? ipAddress : macAddress;
        return key.toLowerCase(Locale.US).replace(":", "_");
    }
}
