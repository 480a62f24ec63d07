/*
 * Infers a device type, a confidence from 1 to 99 and a readable evidence string from the IP,
 * vendor, hostname, discovery result and open ports. classify walks an ordered chain of rules and
 * returns on the first match, so the order of rules decides every overlap. Strong service and port
 * signals come first, then hostname keywords, then vendor names, then generic fallbacks with
 * falling confidence. Each matched rule records its own label and, through joinEvidence, appends
 * the discovery result's label.
 */
package com.briravio.wifiwatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Deterministic rule-based device classifier. */
public final class DeviceClassifier {
    private DeviceClassifier() {}

    /**
     * gatewayIp and openPorts must be non-null because they are used directly. hostname, vendor
     * and result may be null.
     */
    public static Classification classify(String ipAddress, String macAddress, String vendor,
                                          String hostname, String gatewayIp, DiscoveryResult result, List<Integer> openPorts) {
        // The gateway check runs before every other rule, so the gateway is reported as a router
        // even if it also exposes printer ports.
        if (!gatewayIp.isEmpty() && gatewayIp.equals(ipAddress)) {
            return result("路由器", 98, "网关地址");
        }
        String name = safe(hostname).toLowerCase(Locale.US);
        // Joining friendly name, model and manufacturer with spaces lets one keyword search cover
        // all three fields at once.
        String discovery = result == null ? "" : (result.friendlyName() + " " + result.model() + " " + result.manufacturer()).toLowerCase(Locale.US);
        Set<String> services = result == null ? Collections.<String>emptySet() : result.serviceTypes();
        // The list is fresh per call, and joinEvidence appends to it before joining.
        List<String> evidence = new ArrayList<>();

        // Printer signals are checked before all other device kinds: print service types, port
        // 9100 or 631, or a printer keyword in the names.
        if (hasService(services, "printer", "_ipp._tcp", "_scanner._tcp", "_pdl-datastream._tcp")
                || openPorts.contains(9100) || openPorts.contains(631)
                || containsAny(name + " " + discovery, "printer", "laserjet", "deskjet",
                "officejet", "epson", "brother", "canon", "打印机", "打印")) {
            evidence.add("打印服务");
            return result("打印机", 94, joinEvidence(evidence, result));
        }
        // Needles are plain substrings, so short ones like "ipc" or "nvr" also match inside longer
        // hostnames.
        if (hasService(services, "camera", "_rtsp._tcp", "_onvif._tcp")
                || openPorts.contains(554) || openPorts.contains(8554)
                || containsAny(name + " " + discovery, "camera", "ipcam", "hikvision",
                "dahua", "ezviz", "reolink", "ipc", "nvr", "dvr", "onvif", "摄像头", "海康", "大华", "萤石")) {
            evidence.add("视频流服务");
            return result("摄像头", 91, joinEvidence(evidence, result));
        }
        if (hasService(services, "mediarenderer", "_googlecast._tcp", "_androidtvremote2._tcp", "_mediaremotetv._tcp")
                || openPorts.contains(8008) || openPorts.contains(8009)
                || containsAny(name + " " + discovery, "chromecast", "androidtv", "smart-tv", "smarttv",
                "television", "appletv", "firetv", "roku", "bravia", "hisense", "tcl", "电视", "盒子")) {
            evidence.add("投屏/电视服务");
            return result("电视/盒子", 92, joinEvidence(evidence, result));
        }
        // This hostname rule precedes the RDP rule. A host named "desktop-x" with port 3389 open
        // therefore gets 78 here, not 97.
        if (containsAny(name + " " + discovery, "windows", "microsoft", "iis ", "desktop-", "win-", "win10", "win11")) {
            evidence.add("Windows 主机名/服务特征");
            return result("Windows 电脑（推测）", 78, joinEvidence(evidence, result));
        }
        if (hasService(services, "http:nas", "nas:web", "mediaserver", "_plexmediasvr._tcp")
                || containsAny(name + " " + discovery, "synology", "diskstation", "qnap", "terramaster",
                "asustor", "nas", "群晖", "威联通")) {
            evidence.add("NAS/媒体服务");
            return result("NAS/媒体服务器", 91, joinEvidence(evidence, result));
        }
        // Port 62078 or the matching service alone is enough for iPhone/iPad at 96.
        if (openPorts.contains(62078) || hasService(services, "_apple-mobdev2._tcp")) {
            evidence.add("Apple 移动同步服务");
            return result("iPhone/iPad", 96, joinEvidence(evidence, result));
        }
        if (openPorts.contains(5555) || hasService(services, "_adb._tcp", "_adb-tls-connect._tcp")) {
            evidence.add("Android 调试服务");
            return result("Android 手机/平板", 92, joinEvidence(evidence, result));
        }
        if (openPorts.contains(3389) || hasService(services, "_rdp._tcp")) {
            evidence.add("Windows 远程桌面");
            return result("Windows 电脑", 97, joinEvidence(evidence, result));
        }
        if (hasService(services, "ip:ttl:windows")) {
            evidence.add("Windows TTL 网络特征");
            return result("Windows 电脑（推测）", 76, joinEvidence(evidence, result));
        }
        if (hasService(services, "_workstation._tcp", "_smb._tcp", "_netbios._udp", "_wsd._tcp")
                || openPorts.contains(445) || openPorts.contains(139) || openPorts.contains(5357)) {
            evidence.add("电脑网络服务");
            // The label depends on the port. With 445 or 139 open the result is "电脑/NAS", while a
            // match only through 5357 or a service type gives "电脑".
            return result(openPorts.contains(445) || openPorts.contains(139) ? "电脑/NAS" : "电脑", 86, joinEvidence(evidence, result));
        }
        if (openPorts.contains(5900) || hasService(services, "_rfb._tcp", "_afpovertcp._tcp")) {
            evidence.add("桌面/文件共享服务");
            return result("电脑", 88, joinEvidence(evidence, result));
        }
        // A hostname such as "Pixel-7" lowercases to "pixel-7", matches "pixel" and yields 手机/平板
        // at 84.
        if (containsAny(name + " " + discovery, "iphone", "ipad", "android", "galaxy", "pixel", "phone", "redmi", "poco", "honor", "huawei", "oppo", "vivo", "oneplus", "手机", "平板", "荣耀")) {
            evidence.add("移动设备主机名");
            return result("手机/平板", 84, joinEvidence(evidence, result));
        }
        if (containsAny(name + " " + discovery, "macbook", "imac", "mac mini", "mac pro", "mac17,", "macos", "laptop", "desktop", "windows", "thinkpad", "surface", "notebook", "pc", "workstation", "电脑", "笔记本", "台式机")) {
            evidence.add("电脑主机名");
            return result("电脑", 84, joinEvidence(evidence, result));
        }
        if (hasService(services, "_airplay._tcp", "_raop._tcp", "_device-info._tcp")) {
            evidence.add("Apple/AirPlay 服务");
            return result("Apple 设备", 66, joinEvidence(evidence, result));
        }
        // Vendor-name rules come only after every service, port and hostname rule has failed, and
        // they carry lower confidence.
        String vendorText = safe(vendor).toLowerCase(Locale.US);
        if (containsAny(vendorText, "nintendo", "sony interactive", "xbox")) {
            evidence.add("游戏主机厂商");
            return result("游戏主机", 70, joinEvidence(evidence, result));
        }
        if (hasService(services, "_spotify-connect", "_hap._tcp", "_matter._tcp", "_miio._udp")
                || containsAny(name + " " + discovery, "sonos", "speaker", "homeassistant", "tuya", "yeelight", "miio", "matter", "智能音箱", "智能家居")) {
            evidence.add("智能家居服务");
            return result("智能家居", 64, joinEvidence(evidence, result));
        }
        // An Apple vendor by itself scores 48, below the AirPlay service rule at 66, which is
        // checked earlier.
        if (containsAny(vendorText, "apple")) {
            evidence.add("Apple 厂商，类型待确认");
            return result("Apple 设备", 48, joinEvidence(evidence, result));
        }
        if (containsAny(vendorText, "huawei device", "华为", "samsung", "oppo", "vivo", "google", "oneplus", "魅族", "motorola mobility")) {
            evidence.add("移动设备厂商（推测）");
            return result("手机/平板（推测）", 46, joinEvidence(evidence, result));
        }
        if (containsAny(vendorText, "intel", "lenovo", "联想", "dell", "戴尔", "micro-star", "vmware", "virtualbox")) {
            evidence.add("电脑网卡厂商");
            return result("电脑（推测）", 62, joinEvidence(evidence, result));
        }
        if (containsAny(vendorText, "realtek", "liteon", "hp inc", "hewlett", "惠普")) {
            evidence.add("多类设备共用的网卡厂商");
            return result("电脑/网络设备（推测）", 42, joinEvidence(evidence, result));
        }
        if (openPorts.contains(22)) {
            evidence.add("SSH 服务");
            return result("电脑/服务器", 55, joinEvidence(evidence, result));
        }
        if (hasService(services, "http:router") || (openPorts.contains(53) && (openPorts.contains(80) || openPorts.contains(443)))) {
            evidence.add("网络管理服务");
            return result("路由器/网络设备", 68, joinEvidence(evidence, result));
        }
        // When nothing specific matched, a non-empty discovery label alone still gives a generic
        // result. Here the label is the whole evidence string.
        if (result != null && !result.evidenceLabel().isEmpty()) return result("智能/网络设备", 43, result.evidenceLabel());
        // This matches a vendor string exactly equal to "随机 MAC". It runs before the open-ports
        // check, so it wins even when no ports are open.
        if ("随机 MAC".equals(vendor)) return result("手机/电脑（私有地址）", 30, "随机 MAC，无法唯一区分系统");
        if (openPorts.isEmpty()) return result("可能是手机/平板", 28, "无开放端口且未广播身份");
        return result("设备类型待确认", 25, "公开特征不足");
    }

    /**
     * Clamps the confidence to 1..99, so a value of 120 would become 99 and a value of 0 would
     * become 1.
     */
    private static Classification result(String type, int confidence, String evidence) {
        return new Classification(type, Math.min(99, Math.max(1, confidence)), evidence);
    }

    /**
     * This adds the discovery label to the caller's list before joining with "、". For example,
     * ["打印服务"] with label "X" gives "打印服务、X".
     */
    private static String joinEvidence(List<String> evidence, DiscoveryResult result) {
        if (result != null && !result.evidenceLabel().isEmpty()) evidence.add(result.evidenceLabel());
        return String.join("、", evidence);
    }

    /**
     * Needles are lowercased but service strings are compared as stored, and any service
     * containing a needle as a substring counts as a match.
     */
    private static boolean hasService(Set<String> services, String... needles) {
        for (String needle : needles) {
            String wanted = needle.toLowerCase(Locale.US);
            for (String service : services) if (service.contains(wanted)) return true;
        }
        return false;
    }

    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) if (value.contains(needle)) return true;
        return false;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Holds one classification result. The constructor is private, so only classify can create
     * instances.
     */
    public static final class Classification {
        public final String type;
        public final int confidence;
        public final String evidence;

        private Classification(String type, int confidence, String evidence) {
            this.type = type;
            this.confidence = confidence;
            this.evidence = evidence;
        }
    }
}
