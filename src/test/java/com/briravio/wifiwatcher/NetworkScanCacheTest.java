/*
 * The scan cache: a scan is only ever returned for the network it was made on, and clearing
 * empties it.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NetworkScanCacheTest {
    @Test
    public void snapshotBelongsToItsNetworkUntilCleared() {
        List<DeviceInfo> devices = new ArrayList<>();
        devices.add(new DeviceInfo("10.0.0.2", "未知", "NAS", "", "", "", "NAS/媒体服务器", null,
                91, "", 1L));
        NetworkScanCache.update("Home|10.0.0.1", devices, 5000L);
        devices.clear();

        NetworkScanCache.Snapshot other = NetworkScanCache.read("Office|10.0.0.1");
        assertTrue(other.devices.isEmpty());
        assertEquals(0L, other.scannedAtMs);
        NetworkScanCache.Snapshot home = NetworkScanCache.read("Home|10.0.0.1");
        assertEquals(1, home.devices.size());
        assertEquals(5000L, home.scannedAtMs);

        NetworkScanCache.clearForNetwork("Home|10.0.0.1");
        assertTrue(NetworkScanCache.read("Home|10.0.0.1").devices.isEmpty());
        assertEquals(0L, NetworkScanCache.read("Home|10.0.0.1").scannedAtMs);
    }
}
