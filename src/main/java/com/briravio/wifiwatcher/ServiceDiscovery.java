/*
 * Finds devices on the local Wi-Fi network by running three multicast probes one after another:
 * mDNS, SSDP and WS-Discovery. Each probe sends its query, then listens until its own deadline,
 * and merges every reply into one map keyed by the sender's IP address. SSDP replies that carry a
 * LOCATION header also trigger an HTTP fetch of the UPnP description. The fetched fields are added
 * to the same IP entry. All I/O failures are swallowed, so a silent or blocked protocol just
 * contributes nothing.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public final class ServiceDiscovery {
    /**
     * The multicast groups, which the system properties wifiwatcher.mdns.address and
     * wifiwatcher.ssdp.address can point elsewhere; WS-Discovery uses the SSDP address.
     */
    private static final String MDNS_ADDRESS =
            System.getProperty("wifiwatcher.mdns.address", "224.0.0.251");
    private static final String SSDP_ADDRESS =
            System.getProperty("wifiwatcher.ssdp.address", "239.255.255.250");
    /**
     * Each listener waits this long after sending its query. A full discover call therefore blocks
     * for at least about three times this value.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 1400;

    private ServiceDiscovery() { }

    /**
     * Probes run in a fixed sequence on the calling thread, all sharing one map. A device
     * answering several protocols ends up as a single DiscoveryResult with several services added.
     */
    public static Map<String, DiscoveryResult> discover(Context context) {
        Map<String, DiscoveryResult> results = new HashMap<>();
        // Android Wi-Fi normally filters incoming multicast packets, so the lock is held for the
        // whole run. A null lock still lets discovery proceed, only with fewer replies.
        WifiManager.MulticastLock multicastLock = acquireMulticastLock(context);
        try {
            discoverMdns(results);
            discoverSsdp(results);
            discoverWsDiscovery(results);
        } finally {
            // Runs even when a probe throws, so the lock is never left held after discovery.
            if (multicastLock != null) multicastLock.release();
        }
        return results;
    }

    /**
     * Returns null instead of throwing when the Wi-Fi service is unavailable or lock creation
     * fails.
     */
    private static WifiManager.MulticastLock acquireMulticastLock(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return null;
        try {
            WifiManager.MulticastLock lock = wifiManager.createMulticastLock("wifi-watcher-discovery");
            // With reference counting off, the single release in discover fully frees the lock
            // whatever the acquire count.
            lock.setReferenceCounted(false);
            lock.acquire();
            return lock;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Sends one PTR query per listed service type, then reads every packet until the deadline.
     * Replies are scanned as flattened text rather than parsed as DNS records.
     */
    private static void discoverMdns(Map<String, DiscoveryResult> results) {
        String[] services = new String[] {
                "_ipp._tcp.local", "_printer._tcp.local", "_airplay._tcp.local", "_raop._tcp.local",
                "_googlecast._tcp.local", "_androidtvremote2._tcp.local", "_rtsp._tcp.local",
                "_onvif._tcp.local", "_workstation._tcp.local", "_smb._tcp.local",
                "_adb-tls-connect._tcp.local", "_companion-link._tcp.local", "_apple-mobdev2._tcp.local",
                "_device-info._tcp.local", "_rfb._tcp.local", "_ssh._tcp.local",
                "_afpovertcp._tcp.local", "_scanner._tcp.local", "_pdl-datastream._tcp.local",
                "_spotify-connect._tcp.local", "_mediaremotetv._tcp.local", "_plexmediasvr._tcp.local",
                "_miio._udp.local", "_matter._tcp.local", "_hap._tcp.local"
        };
        try (MulticastSocket socket = new MulticastSocket()) {
            // The short receive timeout makes the loop wake regularly and recheck the deadline
            // even when no packets arrive.
            socket.setSoTimeout(180);
            socket.setReuseAddress(true);
            InetAddress group = InetAddress.getByName(MDNS_ADDRESS);
            // Joining the mDNS group lets the socket also receive answers that devices multicast
            // instead of unicasting back.
            socket.joinGroup(group);
            for (String service : services) {
                byte[] query = dnsQuery(service);
                socket.send(new DatagramPacket(query, query.length, group, 5353));
            }
            // The deadline starts after all queries are sent, giving 1400 ms of listening
            // regardless of how long sending took.
            long deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline) {
                try {
                    // A fresh packet is created each time so its length is reset to the full
                    // buffer; the byte array itself is reused.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String ip = packet.getAddress().getHostAddress();
                    String text = printable(packet.getData(), packet.getLength());
                    String lower = text.toLowerCase(Locale.US);
                    for (String itemService : services) {
                        // printable turns label length bytes into spaces. For example,
                        // "_ipp._tcp.local" appears in a reply as "_ipp _tcp local", so the
                        // service name is matched in that same form.
                        String normalizedService = itemService.replace('.', ' ');
                        if (lower.contains(normalizedService)) {
                            // One reply can match several service types. Each match adds a
                            // separate service entry with attributes read from the whole packet
                            // text.
                            String serviceName = mdnsAttribute(text, "fn=", "name=");
                            String manufacturer = mdnsAttribute(text, "manufacturer=", "vendor=", "usb_mfg=");
                            String model = mdnsAttribute(text, "md=", "model=", "modelname=", "modelid=",
                                    "usb_mdl=", "product=", "ty=");
                            addDetailed(results, ip, itemService, serviceName, "", manufacturer, model, 0,
                                    "mDNS " + itemService.replace(".local", ""));
                        }
                    }
                    // Independently of service matches, any host name found before a "local" label
                    // is recorded as a separate mDNS entry.
                    String readableName = readableLocalName(text);
                    if (!readableName.isEmpty()) {
                        add(results, ip, "mDNS", readableName, readableName, "", 0, "局域网主机名");
                    }
                } catch (SocketTimeoutException ignored) {
                    // Keep listening until the global discovery deadline.
                }
            }
        } catch (IOException ignored) {
            // mDNS is optional; WS-Discovery and SSDP can still run independently.
        }
    }

    /**
     * Sends one M-SEARCH for all targets and classifies each reply by keywords. Each distinct
     * LOCATION URL is fetched once for its description.
     */
    private static void discoverSsdp(Map<String, DiscoveryResult> results) {
        String msearch = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: 239.255.255.250:1900\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: ssdp:all\r\n\r\n";
        byte[] data = msearch.getBytes(StandardCharsets.UTF_8);
        Set<String> descriptionUrls = new HashSet<>();
        try (MulticastSocket socket = new MulticastSocket()) {
            // Responses to M-SEARCH are unicast to this socket's port, so no group join is needed
            // here.
            socket.setSoTimeout(220);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), 1900));
            long deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String ip = packet.getAddress().getHostAddress();
                    String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    String lower = reply.toLowerCase(Locale.US);
                    String service = "ssdp:device";
                    // The first matching keyword wins and the whole reply is searched, headers
                    // included. For example, a reply naming both a printer and a mediarenderer is
                    // classified as "upnp:printer".
                    if (lower.contains("printer")) service = "upnp:printer";
                    else if (lower.contains("mediarenderer")) service = "upnp:mediarenderer";
                    else if (lower.contains("mediaserver")) service = "upnp:mediaserver";
                    else if (lower.contains("internetgatewaydevice")) service = "upnp:router";
                    else if (lower.contains("upnp:rootdevice")) service = "upnp:device";
                    String server = header(reply, "server");
                    String location = header(reply, "location");
                    // The SERVER header goes into the deviceInfo slot, and the port comes from
                    // LOCATION (0 when it is absent).
                    add(results, ip, service, "", "", server, portFromLocation(location), "SSDP " + service);
                    // The set's add returns false for a URL already seen, so repeated replies from
                    // one device do not refetch its description.
                    if (!location.isEmpty() && descriptionUrls.add(location)) {
                        populateSsdpDescription(results, ip, location, service);
                    }
                } catch (SocketTimeoutException ignored) {
                    // Keep listening until timeout.
                }
            }
        } catch (IOException ignored) {
            // SSDP is optional.
        }
    }

    /**
     * Multicasts a WS-Discovery Probe and records every responder. Replies are classified only by
     * keyword; no reply field is parsed.
     */
    private static void discoverWsDiscovery(Map<String, DiscoveryResult> results) {
        String probe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" "
                + "xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" "
                + "xmlns:d=\"http://docs.oasis-open.org/ws-dd/ns/discovery/2009/01\">"
                + "<e:Header><w:Action>http://docs.oasis-open.org/ws-dd/ns/discovery/2009/01/Probe</w:Action>"
                + "<w:MessageID>uuid:" + UUID.randomUUID() + "</w:MessageID>"
                + "<w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To></e:Header>"
                + "<e:Body><d:Probe/></e:Body></e:Envelope>";
        byte[] data = probe.getBytes(StandardCharsets.UTF_8);
        try (MulticastSocket socket = new MulticastSocket()) {
            socket.setSoTimeout(220);
            // WS-Discovery uses the same multicast address as SSDP but on port 3702. The random
            // MessageID makes each probe distinct.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), 3702));
            long deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String ip = packet.getAddress().getHostAddress();
                    String reply = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    String lower = reply.toLowerCase(Locale.US);
                    String service = "ws-discovery";
                    // Camera keywords are checked before computer keywords. The recorded port is
                    // always 3702, not a port taken from the reply.
                    if (lower.contains("networkvideotransmitter") || lower.contains("onvif")) {
                        service = "_onvif._tcp";
                        add(results, ip, service, "", "", "", 3702, "WS-Discovery 摄像设备");
                    } else if (lower.contains("computer") || lower.contains("workstation")) {
                        service = "_workstation._tcp";
                        add(results, ip, service, "", "", "", 3702, "WS-Discovery 电脑");
                    } else {
                        add(results, ip, service, "", "", "", 3702, "WS-Discovery");
                    }
                } catch (SocketTimeoutException ignored) {
                    // Keep listening until timeout.
                }
            }
        } catch (IOException ignored) {
            // WS-Discovery is optional.
        }
    }

    /**
     * Shortcut for callers without a manufacturer: deviceInfo is passed through as the model name.
     */
    private static void add(Map<String, DiscoveryResult> results, String ip, String serviceType,
                            String friendlyName, String hostName, String deviceInfo, int port, String note) {
        addDetailed(results, ip, serviceType, friendlyName, hostName, "", deviceInfo, port, note);
    }

    /**
     * Creates the IP's DiscoveryResult on first sight and reuses it afterwards, so all protocols
     * accumulate into one object per address.
     */
    private static void addDetailed(Map<String, DiscoveryResult> results, String ip, String serviceType,
                                    String friendlyName, String hostName, String manufacturer,
                                    String modelName, int port, String note) {
        DiscoveryResult result = results.get(ip);
        if (result == null) {
            result = new DiscoveryResult(ip);
            results.put(ip, result);
        }
        result.addService(serviceType, friendlyName, hostName, manufacturer, modelName, port, note);
    }

    /**
     * Fetches and parses the UPnP description at the SSDP LOCATION. It adds the parsed names as
     * another service entry for the same IP, and any failure leaves results unchanged.
     */
    private static void populateSsdpDescription(Map<String, DiscoveryResult> results, String ip,
                                                String locationUrl, String serviceType) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(locationUrl);
            if (!url.getProtocol().equalsIgnoreCase("http")
                    && !url.getProtocol().equalsIgnoreCase("https")) return;
            InetAddress locationAddress = InetAddress.getByName(url.getHost());
            // The URL host must resolve to the same address that sent the SSDP reply. Otherwise
            // nothing is fetched, so only the replying device is contacted.
            if (!locationAddress.getHostAddress().equals(ip)) return;
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(500);
            connection.setReadTimeout(700);
            // Redirects are not followed, so the fetch cannot move to another host after the
            // address check.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            try (InputStream inputStream = connection.getInputStream()) {
                DeviceDescription description = parseDeviceDescription(inputStream);
                // A parsed deviceType replaces the keyword-based service type; when the
                // description lacks one, the SSDP classification is kept.
                addDetailed(results, ip, description.deviceType.isEmpty()
                                ? serviceType
                                : description.deviceType,
                        description.friendlyName, "", description.manufacturer, description.modelName,
                        portFromLocation(locationUrl), "UPnP 设备描述");
            }
        } catch (Exception ignored) {
            // Description retrieval is best-effort.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Walks the XML as a flat stream and remembers the most recent start tag, so the text that
     * follows is assigned by tag name alone, whatever the nesting.
     */
    private static DeviceDescription parseDeviceDescription(InputStream inputStream) throws Exception {
        DeviceDescription description = new DeviceDescription();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        int event = parser.getEventType();
        String currentTag = "";
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            } else if (event == XmlPullParser.TEXT) {
                String value = parser.getText() == null ? "" : parser.getText().trim();
                if (!value.isEmpty()) {
                    // Later occurrences overwrite earlier ones. In a description listing embedded
                    // devices, the last friendlyName in the document is the one kept.
                    if (currentTag.equalsIgnoreCase("friendlyName")) description.friendlyName = value;
                    else if (currentTag.equalsIgnoreCase("manufacturer")) description.manufacturer = value;
                    else if (currentTag.equalsIgnoreCase("modelName")) description.modelName = value;
                    else if (currentTag.equalsIgnoreCase("deviceType")) description.deviceType = value;
                }
            }
            event = parser.next();
        }
        return description;
    }

    /**
     * Fields default to empty strings so callers can test isEmpty without null checks.
     */
    private static final class DeviceDescription {
        private String friendlyName = "";
        private String manufacturer = "";
        private String modelName = "";
        private String deviceType = "";
    }

    /**
     * Builds a minimal DNS query packet with a zero header except for one question.
     */
    private static byte[] dnsQuery(String name) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(0); output.write(0); // transaction id
        output.write(0); output.write(0); // flags
        output.write(0); output.write(1); // question count
        output.write(0); output.write(0); // answer count
        output.write(0); output.write(0); // authority count
        output.write(0); output.write(0); // additional count
        // Each label is written as a length byte followed by its bytes. For example,
        // "_ipp._tcp.local" becomes 4 "_ipp" 4 "_tcp" 5 "local" followed by the root zero.
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            output.write(bytes.length);
            output.write(bytes);
        }
        output.write(0);      // root label
        output.write(0); output.write(12); // PTR query
        output.write(0x80); output.write(0x01); // unicast response, IN class
        return output.toByteArray();
    }

    /**
     * Keeps printable ASCII bytes 32 to 126 and replaces every other byte with a space, turning a
     * binary DNS reply into searchable text.
     */
    private static String printable(byte[] data, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            int value = data[index] & 0xff;
            builder.append(value >= 32 && value <= 126 ? (char) value : ' ');
        }
        // Whitespace runs collapse to single spaces, so later code can split on one space and rely
        // on single-space separators.
        return builder.toString().replaceAll("\\s+", " ");
    }

    /**
     * Returns the first token that directly precedes a "local" token, is at least three characters
     * long and does not start with an underscore. For example, "office-pc local" yields
     * "office-pc", while "_ipp _tcp local" yields nothing.
     */
    private static String readableLocalName(String text) {
        String[] parts = text.split(" ");
        for (int index = 1; index < parts.length; index++) {
            if (parts[index].equalsIgnoreCase("local")) {
                String candidate = parts[index - 1].trim();
                if (candidate.length() >= 3 && !candidate.startsWith("_")) {
                    return candidate;
                }
            }
        }
        return "";
    }

    /**
     * Markers are tried in the given order. The first one found with a non-empty value decides the
     * result; the search is case-insensitive, but the value keeps its original case.
     */
    private static String mdnsAttribute(String text, String... markers) {
        String lower = text.toLowerCase(Locale.US);
        for (String marker : markers) {
            int start = lower.indexOf(marker.toLowerCase(Locale.US));
            if (start >= 0) {
                int valueStart = start + marker.length();
                // The value ends at the next space. Since printable turns the length byte of the
                // next TXT entry into a space, "md=LaserJet" yields "LaserJet".
                int end = text.indexOf(' ', valueStart);
                if (end < 0) end = text.length();
                String value = text.substring(valueStart, end).trim();
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * Returns the value of the first line whose name matches case-insensitively, or an empty
     * string when no line matches.
     */
    private static String header(String response, String name) {
        String[] lines = response.split("\\r?\\n");
        for (String line : lines) {
            int separator = line.indexOf(':');
            if (separator > 0 && line.substring(0, separator).trim().equalsIgnoreCase(name)) {
                return line.substring(separator + 1).trim();
            }
        }
        return "";
    }

    private static int portFromLocation(String locationUrl) {
        try {
            URI uri = new URI(locationUrl);
            return uri.getPort() > 0 ? uri.getPort() : (uri.getScheme().equalsIgnoreCase("https") ? 443 : 80);
        } catch (Exception ignored) {
            return 0;
        }
    }
}
