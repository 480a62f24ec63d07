/*
 * Collects what the discovery probes learned about one IP address. Each addService call adds a
 * service type, stored lower-cased so DeviceClassifier can match UPnP device types by keyword,
 * and a note that becomes part of the evidence label. The first non-empty friendly name,
 * manufacturer and model are kept; later ones do not replace them. Host names and ports are
 * accepted with each service but not kept, because no reader asks for them.
 */
package com.briravio.wifiwatcher;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Discovery evidence for a single LAN address. */
public final class DiscoveryResult {
    public final String ipAddress;
    /**
     * Both sets keep insertion order, so the evidence label lists notes in the order the probes
     * ran, and a repeated note appears once.
     */
    private final Set<String> serviceTypes = new LinkedHashSet<>();
    private final Set<String> notes = new LinkedHashSet<>();
    private String friendlyName = "";
    private String manufacturer = "";
    private String model = "";

    public DiscoveryResult(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void addService(String serviceType, String friendlyName, String hostName,
                           String manufacturer, String modelName, int port, String note) {
        if (!safe(serviceType).isEmpty()) serviceTypes.add(safe(serviceType).toLowerCase(Locale.US));
        if (!safe(note).isEmpty()) notes.add(safe(note));
        if (this.friendlyName.isEmpty()) this.friendlyName = safe(friendlyName);
        if (this.manufacturer.isEmpty()) this.manufacturer = safe(manufacturer);
        if (this.model.isEmpty()) this.model = safe(modelName);
    }

    /**
     * Merges another result for the same address into this one, as if its services had been added
     * here after this result's own.
     */
    public void addAll(DiscoveryResult other) {
        if (other == null) return;
        serviceTypes.addAll(other.serviceTypes);
        notes.addAll(other.notes);
        if (friendlyName.isEmpty()) friendlyName = other.friendlyName;
        if (manufacturer.isEmpty()) manufacturer = other.manufacturer;
        if (model.isEmpty()) model = other.model;
    }

    public String friendlyName() {
        return friendlyName;
    }

    public String manufacturer() {
        return manufacturer;
    }

    public String model() {
        return model;
    }

    public Set<String> serviceTypes() {
        return Collections.unmodifiableSet(serviceTypes);
    }

    /** The distinct notes joined with "、", or "" when there are none. */
    public String evidenceLabel() {
        return String.join("、", notes);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
