/*
 * Turns a device list into one display item per device, after dropping the entry whose IP equals
 * the gateway address. findGateway returns that entry separately.
 */
package com.briravio.wifiwatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds a flat list of individual device items, excluding the gateway. */
public final class TopologyModel {
    /**
     * Item fields map from DeviceInfo: the title is displayName, type is deviceType and the
     * subtitle is the IP address. In items built here, devices always holds exactly one entry.
     */
    public static final class Item {
        public final String title;
        public final boolean titleGenerated;
        public final String type;
        public final String subtitle;
        public final List<DeviceInfo> devices;

        private Item(String title, boolean titleGenerated, String type,
                     String subtitle, List<DeviceInfo> devices) {
            this.title = title;
            this.titleGenerated = titleGenerated;
            this.type = type;
            this.subtitle = subtitle;
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // alter the item.
            this.devices = Collections.unmodifiableList(new ArrayList<>(devices));
        }
    }

    private TopologyModel() { }

    /**
     * A null list gives an empty result, and null entries are skipped.
     */
    public static List<Item> build(List<DeviceInfo> devices, String gatewayIp) {
        return individualItems(withoutGateway(devices, gatewayIp));
    }

    /**
     * Returns the first device whose IP exactly equals the gateway address. It returns null when
     * nothing matches or the inputs are missing.
     */
    public static DeviceInfo findGateway(List<DeviceInfo> devices, String gatewayIp) {
        if (devices == null || gatewayIp == null || gatewayIp.isEmpty()) return null;
        for (DeviceInfo device : devices) {
            if (device != null && gatewayIp.equals(device.ipAddress)) return device;
        }
        return null;
    }

    private static List<DeviceInfo> withoutGateway(List<DeviceInfo> devices, String gatewayIp) {
        List<DeviceInfo> remaining = new ArrayList<>();
        if (devices == null) return remaining;
        for (DeviceInfo device : devices) {
            if (device == null) continue;
            // A null gateway keeps every device. Matching is exact string equality, so differently
            // formatted addresses are not treated as the gateway.
            if (gatewayIp == null || !gatewayIp.equals(device.ipAddress)) {
                remaining.add(device);
            }
        }
        return remaining;
    }

    private static List<Item> individualItems(List<DeviceInfo> devices) {
        List<Item> items = new ArrayList<>();
        for (DeviceInfo device : devices) {
            items.add(new Item(device.displayName, device.displayNameGenerated,
                    device.deviceType,
                    device.ipAddress,
                    Collections.singletonList(device)));
        }
        return items;
    }
}
