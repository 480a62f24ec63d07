/*
 * Holds one process-wide scan snapshot tagged with a network identity string, and every method is
 * synchronized on the class. update stores a copy of the device list, and clearForNetwork replaces
 * it with an empty list and time 0. read returns the stored devices only when the identity
 * matches; otherwise it returns an empty snapshot with time 0. Null identities are normalized by
 * safe before storing or comparing.
 */
package com.briravio.wifiwatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Latest scan result.  Each snapshot is bound to its network identity, so a scan from one network
 * is never returned for a different one.
 */
public final class NetworkScanCache {

    public static final class Snapshot {
        public final String networkIdentity;
        public final List<DeviceInfo> devices;
        public final long scannedAtMs;

        private Snapshot(String networkIdentity, List<DeviceInfo> devices, long scannedAtMs) {
            this.networkIdentity = networkIdentity;
            // Wraps the list without copying it, so callers pass fresh lists, as update and read
            // both do.
            this.devices = Collections.unmodifiableList(devices);
            this.scannedAtMs = scannedAtMs;
        }
    }

    private static Snapshot latest = new Snapshot("", Collections.emptyList(), 0L);

    private NetworkScanCache() {}

    public static synchronized void update(String networkIdentity,
                                           List<DeviceInfo> devices,
                                           long scannedAtMs) {
        List<DeviceInfo> copy = devices == null
                ? Collections.emptyList() : new ArrayList<>(devices);
        latest = new Snapshot(safe(networkIdentity), copy, scannedAtMs);
    }

    public static synchronized void clearForNetwork(String networkIdentity) {
        latest = new Snapshot(safe(networkIdentity), Collections.emptyList(), 0L);
    }

    public static synchronized Snapshot read(String networkIdentity) {
        String identity = safe(networkIdentity);
        if (!latest.networkIdentity.equals(identity)) {
            return new Snapshot(identity, Collections.emptyList(), 0L);
        }
        // Each read builds a new snapshot over a fresh list, so callers never share a list with
        // the cache.
        return new Snapshot(latest.networkIdentity, new ArrayList<>(latest.devices), latest.scannedAtMs);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
