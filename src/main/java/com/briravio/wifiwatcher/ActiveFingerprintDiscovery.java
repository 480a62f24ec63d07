/*
 * Probes devices found on the local network to collect identifying evidence beyond their open-port
 * list. discover runs one FingerprintTask per device on a pool of at most eight threads. Each task
 * fills a DiscoveryResult from four sources in a fixed order: known open ports, the TTL in a
 * single ping reply, a NetBIOS node-status query over UDP, and the page title and Server header of
 * the first HTTP port that answers. Every probe swallows its own errors and returns an empty or
 * null value, so a silent host only loses that piece of evidence. Devices with no evidence are
 * left out of the returned map, which is keyed by IP address.
 */
package com.briravio.wifiwatcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ActiveFingerprintDiscovery {
    /**
     * Per-attempt limits. The NetBIOS value bounds the single UDP receive. The HTTP value bounds
     * the connect and then each separate read, so one HTTP port can take longer than this in
     * total.
     */
    private static final int NETBIOS_TIMEOUT_MS = 260;
    private static final int HTTP_TIMEOUT_MS = 420;
    /**
     * readLimited stops at this size, so a title that starts after the first 16 KiB of the
     * response is never found.
     */
    private static final int HTTP_RESPONSE_LIMIT = 16 * 1024;
    /**
     * Matches "ttl=" or "ttl " in any case, followed by one to three digits. For example, "...
     * ttl=128 time=3 ms" captures 128.
     */
    private static final Pattern TTL_PATTERN = Pattern.compile("(?i)ttl[=\\s](\\d{1,3})");
    /**
     * DOTALL lets the title span lines, and the reluctant group stops at the first closing tag.
     */
    private static final Pattern TITLE_PATTERN =
            Pattern.compile("(?is)<title[^>]*>(.*?)</title>");

    private ActiveFingerprintDiscovery() {
    }

    /**
     * Futures are read in submission order, and get() waits without a timeout, so the call lasts
     * as long as the slowest device. A task that throws is skipped. When the list holds the same
     * IP address twice, the later result replaces the earlier one.
     */
    public static Map<String, DiscoveryResult> discover(List<DeviceInfo> devices) {
        Map<String, DiscoveryResult> results = new HashMap<>();
        if (devices == null || devices.isEmpty()) {
            return results;
        }
        // For example, 3 devices get 3 threads, while 20 devices get 8 threads and the rest wait
        // in the queue.
        ExecutorService executor =
                Executors.newFixedThreadPool(Math.min(8, devices.size()));
        List<Future<DiscoveryResult>> futures = new ArrayList<>();
        for (DeviceInfo device : devices) {
            futures.add(executor.submit(new FingerprintTask(device)));
        }
        for (Future<DiscoveryResult> future : futures) {
            try {
                DiscoveryResult result = future.get();
                if (result != null && !result.evidenceLabel().isEmpty()) {
                    results.put(result.ipAddress, result);
                }
            } catch (Exception ignored) {
            }
        }
        // Reached only after every future has been consumed, because all task failures are caught
        // above.
        executor.shutdown();
        return results;
    }

    /**
     * The probes inside one task run one after another, so a device's time adds up: up to 1.5 s
     * for ping, 260 ms for NetBIOS, plus the HTTP attempts. A null openPorts makes call() throw,
     * and discover then drops the device entirely.
     */
    private static final class FingerprintTask implements Callable<DiscoveryResult> {
        private final DeviceInfo device;

        private FingerprintTask(DeviceInfo device) {
            this.device = device;
        }

        @Override
        public DiscoveryResult call() {
            DiscoveryResult result = new DiscoveryResult(device.ipAddress);
            addPortFingerprints(device.openPorts, result);
            int ttl = queryPingTtl(device.ipAddress);
            // A failed ping returns -1, which falls outside this inclusive band. For example, a
            // TTL of 128 adds the entry and a TTL of 64 does not.
            if (ttl >= 100 && ttl <= 200) {
                result.addService("ip:ttl:windows", "", "", "", "Windows 主机", 0,
                        "IP TTL=" + ttl + "（Windows 特征）");
            }
            String netbiosName = queryNetbiosName(device.ipAddress);
            if (!netbiosName.isEmpty()) {
                result.addService("_netbios._udp", netbiosName, netbiosName, "",
                        "", 137, "NetBIOS 主机名");
            }
            // null when no listed HTTP port answered with either a title or a Server header.
            HttpFingerprint http = queryHttp(device);
            if (http != null) {
                result.addService(http.serviceType, http.name, "", http.manufacturer,
                        http.model, http.port, "HTTP 设备特征");
            }
            return result;
        }
    }

    /**
     * Runs the system ping binary once, with a one-second reply wait, and merges stderr into
     * stdout. If the process has not exited within 1.5 s, it is destroyed and -1 is returned.
     * Output is read only after exit, joined with spaces, and scanned for the first TTL match. Any
     * exception, such as a missing binary, also gives -1.
     */
    private static int queryPingTtl(String ipAddress) {
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/ping", "-c", "1", "-W", "1",
                    ipAddress).redirectErrorStream(true).start();
            if (!process.waitFor(1500, TimeUnit.MILLISECONDS)) {
                process.destroy();
                return -1;
            }
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append(' ');
                }
            }
            Matcher matcher = TTL_PATTERN.matcher(output);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
        } catch (Exception ignored) {
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Each rule is independent, so one host can gain several entries. The SMB entry reports 445
     * whenever that port is open and 139 otherwise. The NAS entry needs both 5000 and 5001.
     */
    private static void addPortFingerprints(List<Integer> openPorts,
                                            DiscoveryResult result) {
        if (openPorts.contains(62078)) {
            result.addService("_apple-mobdev2._tcp", "", "", "Apple", "Apple 移动设备",
                    62078, "Apple 移动同步端口");
        }
        if (openPorts.contains(5555)) {
            result.addService("_adb._tcp", "", "", "", "Android 网络设备", 5555,
                    "Android ADB 端口");
        }
        if (openPorts.contains(3389)) {
            result.addService("_rdp._tcp", "", "", "Microsoft", "Windows 电脑",
                    3389, "Windows 远程桌面");
        }
        if (openPorts.contains(445) || openPorts.contains(139)) {
            result.addService("_smb._tcp", "", "", "", "SMB 网络主机", openPorts.contains(445)
                    ? 445 : 139, "SMB 文件共享");
        }
        if (openPorts.contains(5900)) {
            result.addService("_rfb._tcp", "", "", "", "VNC 电脑", 5900,
                    "VNC 远程桌面");
        }
        if (openPorts.contains(5000) && openPorts.contains(5001)) {
            result.addService("nas:web", "", "", "", "NAS 管理服务", 5000,
                    "NAS 常用管理端口");
        }
        if (openPorts.contains(32400)) {
            result.addService("_plexmediasvr._tcp", "", "", "Plex", "Plex 媒体服务器",
                    32400, "Plex 媒体服务");
        }
        if (openPorts.contains(548)) {
            result.addService("_afpovertcp._tcp", "", "", "Apple", "AFP 网络主机",
                    548, "Apple 文件服务");
        }
        if (openPorts.contains(5357)) {
            result.addService("_wsd._tcp", "", "", "Microsoft", "Windows 网络设备",
                    5357, "Windows 设备发现");
        }
    }

    /**
     * Sends one status query from an ephemeral port to UDP 137 and waits for a single datagram for
     * up to 260 ms. A reply from any other address ends the attempt with "" rather than waiting
     * again. Replies longer than 1024 bytes are cut to the buffer size before parsing.
     */
    private static String queryNetbiosName(String ipAddress) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(NETBIOS_TIMEOUT_MS);
            // Only the low 16 bits of the hash reach the packet, as bytes 0–1.
            byte[] request = netbiosStatusQuery(ipAddress.hashCode());
            InetAddress address = InetAddress.getByName(ipAddress);
            socket.send(new DatagramPacket(request, request.length, address, 137));
            byte[] responseBuffer = new byte[1024];
            DatagramPacket response = new DatagramPacket(responseBuffer,
                    responseBuffer.length);
            socket.receive(response);
            if (!response.getAddress().equals(address)) {
                return "";
            }
            return parseNetbiosName(responseBuffer, response.getLength());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Builds a 50-byte query. It has a 12-byte header with the ID in bytes 0–1, a question count
     * of 1 in bytes 4–5, and every other header byte zero. A name follows as length byte 32 plus
     * 32 characters at bytes 13–44. Byte 45 stays zero from array initialization and ends the
     * name. Type and class are big-endian shorts at bytes 46–49; the type 33 is the same answer
     * type parseNetbiosName looks for.
     */
    private static byte[] netbiosStatusQuery(int transactionId) {
        byte[] packet = new byte[50];
        packet[0] = (byte) (transactionId >>> 8);
        packet[1] = (byte) transactionId;
        packet[5] = 1;
        packet[12] = 32;
        byte[] encoded = "CKAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA".getBytes(
                StandardCharsets.US_ASCII);
        System.arraycopy(encoded, 0, packet, 13, encoded.length);
        packet[46] = 0;
        packet[47] = 33;
        packet[48] = 0;
        packet[49] = 1;
        return packet;
    }

    /**
     * Needs at least 57 bytes and a non-zero answer count in bytes 6–7. Each question's name is
     * skipped, plus 4 bytes for type and class. Each answer is walked as name, type, then 8 bytes
     * (type, class, TTL) up to the 2-byte data length. Any overrun returns "". For example, an
     * answer name ending at offset 56 puts the type at 56–57, the length at 64–65 and the data
     * from 66.
     */
    private static String parseNetbiosName(byte[] packet, int length) {
        if (length < 12 + 45 || unsignedShort(packet, 6) == 0) {
            return "";
        }
        int questionCount = unsignedShort(packet, 4);
        int offset = 12;
        for (int i = 0; i < questionCount; i++) {
            offset = skipDnsName(packet, length, offset);
            if (offset < 0 || offset + 4 > length) {
                return "";
            }
            offset += 4;
        }
        int answerCount = unsignedShort(packet, 6);
        for (int i = 0; i < answerCount; i++) {
            offset = skipDnsName(packet, length, offset);
            if (offset < 0 || offset + 10 > length) {
                return "";
            }
            int type = unsignedShort(packet, offset);
            offset += 8;
            int dataLength = unsignedShort(packet, offset);
            offset += 2;
            if (offset + dataLength > length) {
                return "";
            }
            if (type == 33) {
                // Prefers a unique name with suffix 0 and falls back to suffix 0x20. Only the
                // first type-33 answer is examined.
                String name = nameFromNodeStatus(packet, offset, dataLength, 0);
                if (name.isEmpty()) {
                    name = nameFromNodeStatus(packet, offset, dataLength, 0x20);
                }
                return name;
            }
            offset += dataLength;
        }
        return "";
    }

    /**
     * The data is a count byte followed by 18-byte entries: 15 name characters, a suffix byte, and
     * two flag bytes whose high bit marks a group name. Searching stops at count, or when the next
     * entry would pass the data end. 19 is the size of the count byte plus one entry.
     */
    private static String nameFromNodeStatus(byte[] packet, int offset,
                                             int length, int desiredSuffix) {
        if (length < 19) {
            return "";
        }
        int count = packet[offset] & 0xff;
        int cursor = offset + 1;
        for (int i = 0; i < count && cursor + 18 <= offset + length; i++) {
            int suffix = packet[cursor + 15] & 0xff;
            int flags = unsignedShort(packet, cursor + 16);
            boolean group = (flags & 0x8000) != 0;
            if (suffix == desiredSuffix && !group) {
                String name = new String(packet, cursor, 15,
                        StandardCharsets.US_ASCII).trim();
                // trim() removes padding spaces. A name with other characters is skipped, and the
                // search continues with the next entry.
                if (name.matches("[A-Za-z0-9._-]{1,15}")) {
                    return name;
                }
            }
            cursor += 18;
        }
        return "";
    }

    /**
     * Returns the offset just past the name, or -1 if the name runs past length. A top-two-bits
     * label is a 2-byte pointer that ends the name without being followed. For example, bytes
     * [3,'a','b','c',0] at offset 12 return 17.
     */
    private static int skipDnsName(byte[] packet, int length, int offset) {
        while (offset < length) {
            int labelLength = packet[offset] & 0xff;
            if (labelLength == 0) {
                return offset + 1;
            }
            if ((labelLength & 0xc0) == 0xc0) {
                return offset + 2 <= length ? offset + 2 : -1;
            }
            offset += 1 + labelLength;
        }
        return -1;
    }

    /**
     * Big-endian read. Callers must keep offset + 1 inside the array.
     */
    private static int unsignedShort(byte[] packet, int offset) {
        return ((packet[offset] & 0xff) << 8) | (packet[offset + 1] & 0xff);
    }

    private static HttpFingerprint queryHttp(DeviceInfo device) {
        // Fixed port order. The first non-null fingerprint stops the search, even a generic
        // http:device one.
        for (int port : new int[]{80, 8080, 8000, 8888}) {
            if (device.openPorts.contains(port)) {
                HttpFingerprint fingerprint = queryHttp(device.ipAddress, port);
                if (fingerprint != null) {
                    return fingerprint;
                }
            }
        }
        return null;
    }

    private static HttpFingerprint queryHttp(String ipAddress, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipAddress, port), HTTP_TIMEOUT_MS);
            socket.setSoTimeout(HTTP_TIMEOUT_MS);
            OutputStream output = socket.getOutputStream();
            // HTTP/1.0 with Connection: close makes the server end the stream, so readLimited can
            // finish on EOF instead of waiting for a timeout.
            String request = "GET / HTTP/1.0\r\nHost: " + ipAddress
                    + "\r\nUser-Agent: WiFi-Watcher/1.0\r\nConnection: close\r\n\r\n";
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            byte[] responseBytes = readLimited(socket.getInputStream());
            if (responseBytes.length == 0) {
                return null;
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails on binary or
            // non-Latin bodies.
            String response = new String(responseBytes, StandardCharsets.ISO_8859_1);
            String title = htmlTitle(response);
            String combined = (title + " " + header(response, "Server")).trim();
            if (combined.isEmpty()) {
                return null;
            }
            String lowercase = combined.toLowerCase(Locale.US);
            // The title fills both name and model only when usefulTitle accepts it. The type and
            // manufacturer come from the lowercased title plus the Server header.
            return new HttpFingerprint(httpServiceType(lowercase),
                    usefulTitle(title) ? title : "", manufacturerFromText(lowercase),
                    usefulTitle(title) ? title : "", port);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads until EOF, the 16 KiB limit, or a read timeout. A timeout keeps the bytes already read
     * instead of failing. Each read asks for at most the remaining budget; for example, after
     * 15360 bytes the next request is min(2048, 1024) = 1024, so the limit is never exceeded.
     */
    private static byte[] readLimited(InputStream input) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        while (output.size() < HTTP_RESPONSE_LIMIT) {
            try {
                int count = input.read(buffer, 0,
                        Math.min(buffer.length, HTTP_RESPONSE_LIMIT - output.size()));
                if (count < 0) {
                    break;
                }
                output.write(buffer, 0, count);
            } catch (SocketTimeoutException ignored) {
                break;
            }
        }
        return output.toByteArray();
    }

    private static String htmlTitle(String response) {
        Matcher matcher = TITLE_PATTERN.matcher(response);
        if (!matcher.find()) {
            return "";
        }
        // Inner tags become spaces, four entities are decoded, and whitespace runs collapse to one
        // space before the 80-character cut.
        String title = matcher.group(1).replaceAll("(?is)<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&amp;", "&")
                .replace("&#39;", "'").replace("&quot;", "\"")
                .replaceAll("\\s+", " ").trim();
        return title.length() > 80 ? title.substring(0, 80).trim() : title;
    }

    /**
     * Searches only the block before the first blank line, or the whole response if there is none.
     * The name matches case-insensitively, and the first match wins.
     */
    private static String header(String response, String name) {
        int headerEnd = response.indexOf("\r\n\r\n");
        String headers = headerEnd >= 0 ? response.substring(0, headerEnd) : response;
        for (String line : headers.split("\r?\n")) {
            int separator = line.indexOf(':');
            if (separator > 0 && line.substring(0, separator).trim()
                    .equalsIgnoreCase(name)) {
                return line.substring(separator + 1).trim();
            }
        }
        return "";
    }

    /**
     * Categories are tried in order and the first hit wins. For example, text containing both
     * "printer" and "router" gives http:printer. Matching is by plain substring.
     */
    private static String httpServiceType(String text) {
        if (containsAny(text, "printer", "laserjet", "epson", "brother", "canon")) {
            return "http:printer";
        }
        if (containsAny(text, "camera", "ipcam", "hikvision", "dahua", "onvif")) {
            return "http:camera";
        }
        if (containsAny(text, "synology", "diskstation", "qnap", "nas")) {
            return "http:nas";
        }
        if (containsAny(text, "router", "gateway", "openwrt", "routeros", "tplink",
                "tp-link")) {
            return "http:router";
        }
        return "http:device";
    }

    private static String manufacturerFromText(String text) {
        if (containsAny(text, "huawei")) return "Huawei";
        if (containsAny(text, "xiaomi", "miwifi")) return "Xiaomi";
        if (containsAny(text, "tp-link", "tplink")) return "TP-Link";
        if (containsAny(text, "asus")) return "ASUS";
        if (containsAny(text, "synology", "diskstation")) return "Synology";
        if (containsAny(text, "qnap")) return "QNAP";
        if (containsAny(text, "hikvision")) return "Hikvision";
        if (containsAny(text, "dahua")) return "Dahua";
        if (containsAny(text, "epson")) return "Epson";
        if (containsAny(text, "brother")) return "Brother";
        if (containsAny(text, "canon")) return "Canon";
        // The trailing space in "hp " means a text ending in "hp" does not match, because the
        // combined text was trimmed.
        if (containsAny(text, "laserjet", "hewlett", "hp ")) return "HP";
        return "";
    }

    /**
     * For example, "Login" and "Welcome" are rejected, while "DiskStation" is accepted. Titles
     * shorter than three characters are rejected as well.
     */
    private static boolean usefulTitle(String title) {
        return title != null && title.length() >= 3
                && !containsAny(title.toLowerCase(Locale.US), "index of", "welcome",
                "log in", "login", "error", "not found");
    }

    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable carrier whose fields map straight onto the addService arguments in
     * FingerprintTask.
     */
    private static final class HttpFingerprint {
        private final String serviceType;
        private final String name;
        private final String manufacturer;
        private final String model;
        private final int port;

        private HttpFingerprint(String serviceType, String name,
                                String manufacturer, String model, int port) {
            this.serviceType = serviceType;
            this.name = name;
            this.manufacturer = manufacturer;
            this.model = model;
            this.port = port;
        }
    }
}
