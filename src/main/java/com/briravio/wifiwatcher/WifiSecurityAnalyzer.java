/*
 * Runs a one-shot Wi-Fi security check on a single background thread. start submits runAnalysis,
 * which reads the neighbor table and merges it with the connection details, channel scan result
 * and device scan snapshot into an Input. It compares that Input with the per-network baseline
 * kept in SharedPreferences, then hands it to evaluate. evaluate calls a fixed series of add
 * helpers that each append Finding objects to one shared list, then counts the levels into a
 * Result. stateLock guards running and activeTask so only one analysis runs at a time, and the
 * volatile cancelled flag lets the worker skip its callback after cancel.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WifiSecurityAnalyzer {
    /**
     * Finding levels. LEVEL_LIMITATION marks a check that could not be done, and only LEVEL_HIGH
     * and LEVEL_NOTICE are counted into a Result.
     */
    public static final int LEVEL_LIMITATION = 0;
    public static final int LEVEL_SAFE = 1;
    public static final int LEVEL_NOTICE = 2;
    public static final int LEVEL_HIGH = 3;

    /**
     * Any of these ports on a device produces a LEVEL_HIGH finding, and matchingPorts reports them
     * in this array's order.
     */
    private static final int[] HIGH_RISK_PORTS = {23, 5555};
    /**
     * These ports produce a LEVEL_NOTICE finding, so a device that matches both arrays gets two
     * separate findings.
     */
    private static final int[] EXPOSED_SERVICE_PORTS = {21, 139, 445, 3389, 5900};

    private final Context applicationContext;
    /**
     * One worker thread runs analyses one after another, and once shutdownNow has run, start
     * refuses new work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object stateLock = new Object();
    private Future<?> activeTask;
    /**
     * Volatile because the worker thread reads it outside stateLock, both after the neighbor read
     * and in its error path.
     */
    private volatile boolean cancelled;
    /**
     * Guarded by stateLock. It is true from a successful start until the worker's finally block or
     * cancel clears it.
     */
    private boolean running;
    /**
     * Guarded by stateLock. Counts starts, so a cancelled run still unwinding can tell that a
     * later start has replaced it.
     */
    private int generation;

    /**
     * Both methods are invoked on the executor's worker thread, not the caller's thread. After a
     * cancel, neither may be called.
     */
    public interface Callback {
        void onComplete(@NonNull Result result);

        void onError(@NonNull String message);
    }

    /**
     * Keeps only the application context, so the analyzer does not hold an Activity. It is used
     * here only to open SharedPreferences.
     */
    public WifiSecurityAnalyzer(@NonNull Context context) {
        this.applicationContext = context.getApplicationContext();
    }

    /**
     * Returns false and does nothing when details or callback is null, when an analysis is already
     * running, or after shutdown. Otherwise it queues runAnalysis and returns true. The channel
     * and scan inputs may be null and become empty collections in createInput.
     */
    public boolean start(@Nullable WifiConnectionDetails details,
                         @Nullable WifiChannelAnalyzer.Result channelResult,
                         @Nullable NetworkScanCache.Snapshot scanSnapshot,
                         @Nullable Callback callback) {
        if (details == null || callback == null) return false;
        synchronized (stateLock) {
            if (running || executor.isShutdown()) return false;
            running = true;
            // Reset here so that a cancel from an earlier run does not suppress this run's
            // callback.
            cancelled = false;
            int run = ++generation;
            activeTask = executor.submit(() -> runAnalysis(
                    details, channelResult, scanSnapshot, callback, run
            ));
            return true;
        }
    }

    /**
     * Sets cancelled before taking the lock so a worker already running sees it without waiting.
     * cancel(true) interrupts the worker thread, and clearing running lets start succeed again
     * right away.
     */
    public void cancel() {
        cancelled = true;
        synchronized (stateLock) {
            if (activeTask != null) activeTask.cancel(true);
            activeTask = null;
            running = false;
        }
    }

    /**
     * Permanent: after shutdownNow, executor.isShutdown makes every later start return false.
     */
    public void shutdown() {
        cancel();
        executor.shutdownNow();
    }

    /**
     * Cancellation is checked only once, after the neighbor table read. Past that point the
     * baseline is written and onComplete is called even if cancel arrives.
     */
    private void runAnalysis(@NonNull WifiConnectionDetails details,
                             @Nullable WifiChannelAnalyzer.Result channelResult,
                             @Nullable NetworkScanCache.Snapshot scanSnapshot,
                             @NonNull Callback callback,
                             int run) {
        try {
            Map<String, String> neighbors = NetworkScanner.readNeighborTable();
            if (cancelled || Thread.currentThread().isInterrupted()) return;
            Input input = createInput(details, channelResult, scanSnapshot, neighbors);
            applyAndUpdateBaseline(input);
            callback.onComplete(evaluate(input));
        } catch (Exception e) {
            if (!cancelled) {
                callback.onError("安全检测失败，请稍后重试");
            }
        } finally {
            // Clears the running state, whether the run completed, failed or returned early, so
            // a later start can succeed; a run that a later start has replaced leaves it alone.
            synchronized (stateLock) {
                if (run == generation) {
                    running = false;
                    activeTask = null;
                }
            }
        }
    }

    /**
     * Copies the connection fields and replaces absent optional sources with empty collections, so
     * the evaluate helpers iterate without null checks. The gateway MAC is the neighbor table's
     * entry for the gateway IP, or an empty string when the gateway is not listed. A
     * deviceScanTimeMs of 0 marks that there was no snapshot.
     */
    @NonNull
    private Input createInput(@NonNull WifiConnectionDetails details,
                              @Nullable WifiChannelAnalyzer.Result channelResult,
                              @Nullable NetworkScanCache.Snapshot scanSnapshot,
                              @Nullable Map<String, String> neighbors) {
        Input input = new Input();
        input.ssid = details.ssid;
        input.security = details.security;
        input.privateDns = details.privateDns;
        input.gateway = details.gateway;
        input.dnsServers = details.dnsServers;
        input.validated = details.validated;
        input.captivePortal = details.captivePortal;
        input.neighbors = neighbors == null
                ? Collections.<String, String>emptyMap()
                : neighbors;
        input.gatewayMac = input.neighbors.containsKey(details.gateway)
                ? input.neighbors.get(details.gateway)
                : "";
        input.accessPoints = channelResult == null
                ? Collections.<WifiChannelAnalyzer.AccessPoint>emptyList()
                : channelResult.accessPoints;
        input.devices = scanSnapshot == null
                ? Collections.<DeviceInfo>emptyList()
                : scanSnapshot.devices;
        input.deviceScanTimeMs = scanSnapshot == null ? 0L : scanSnapshot.scannedAtMs;
        return input;
    }

    /**
     * Compares the current gateway, DNS and gateway MAC with the values saved for this SSID and
     * sets the change flags on input. It then overwrites the saved values, so each run compares
     * only against the run before it. The first run for an SSID only sets baselineCreated.
     */
    private void applyAndUpdateBaseline(@NonNull Input input) {
        SharedPreferences prefs = applicationContext.getSharedPreferences(
                "security_baselines", Context.MODE_PRIVATE
        );
        // Baseline values are stored per network, keyed by a hash of the SSID.
        String key = "network." + Integer.toHexString(
                (safe(input.ssid) + "|wifi").hashCode()
        ) + ".";
        // The exists flag tells a baseline that stored empty values apart from no baseline at all.
        boolean exists = prefs.getBoolean(key + "exists", false);

        if (exists) {
            input.gatewayChanged = changed(
                    prefs.getString(key + "gateway", ""), input.gateway
            );
            input.dnsChanged = changed(
                    prefs.getString(key + "dns", ""), input.dnsServers
            );
            input.gatewayMacChanged = changed(
                    prefs.getString(key + "gateway_mac", ""), input.gatewayMac
            );
        } else {
            input.baselineCreated = true;
        }

        // Values are stored through safe, so they are trimmed the same way changed trims them on
        // the next run. apply writes asynchronously.
        prefs.edit()
                .putBoolean(key + "exists", true)
                .putString(key + "gateway", safe(input.gateway))
                .putString(key + "dns", safe(input.dnsServers))
                .putString(key + "gateway_mac", safe(input.gatewayMac))
                .apply();
    }

    /**
     * Static and package-visible, it depends only on Input and touches no preferences or threads.
     * Example: one WEP finding at LEVEL_HIGH plus two notices give highRiskCount 1, noticeCount 2
     * and the high-risk status.
     */
    @NonNull
    static Result evaluate(@NonNull Input input) {
        List<Finding> findings = new ArrayList<>();

        addEncryptionFinding(input, findings);
        addInternetValidationFinding(input, findings);
        addPrivateDnsFinding(input, findings);
        addSameNameHotspotFinding(input, findings);
        addBaselineFinding(input, findings);
        addNeighborFinding(input, findings);
        addOpenServiceFindings(input, findings);
        addCoverageFindings(input, findings);

        // LEVEL_LIMITATION and LEVEL_SAFE findings count toward neither total, so a run with only
        // limitations still gets the no-obvious-risk status.
        int highRisk = 0;
        int notice = 0;
        for (Finding finding : findings) {
            if (finding.level == LEVEL_HIGH) highRisk++;
            else if (finding.level == LEVEL_NOTICE) notice++;
        }

        String status;
        if (highRisk > 0) status = "存在高风险项";
        else if (notice > 0) status = "建议关注";
        else status = "未发现明显风险";

        // Reached only when no helper added anything, including limitations and the first-run
        // baseline note. The list then holds exactly this one LEVEL_SAFE entry, and it is added
        // after counting, so the counts stay zero.
        if (findings.isEmpty()) {
            findings.add(new Finding(
                    LEVEL_SAFE,
                    "基础检查正常",
                    "未发现开放网络、高风险服务或明显邻居表异常",
                    "基于 Android 当前可见信息"
            ));
        }

        return new Result(status, highRisk, notice, findings);
    }

    /**
     * Matches on the upper-cased security text from the connection details, and the first branch
     * looks for the word those details use for an open network. Only the first matching branch
     * adds a finding, and protocols that match none of the branches, such as WPA2, add nothing.
     */
    private static void addEncryptionFinding(@NonNull Input input,
                                             @NonNull List<Finding> findings) {
        String security = safe(input.security).toUpperCase(Locale.US);
        if (security.contains("开放")) {
            findings.add(new Finding(
                    LEVEL_HIGH,
                    "当前 Wi-Fi 未加密",
                    "同一热点附近的其他人可能观察或篡改未加密通信",
                    "Android 报告安全协议：" + input.security
            ));
        } else if (security.contains("WEP")) {
            findings.add(new Finding(
                    LEVEL_HIGH,
                    "使用已淘汰的 WEP 加密",
                    "WEP 可被快速破解，建议在路由器后台改用 WPA2 或 WPA3",
                    "Android 报告安全协议：WEP"
            ));
        } else if (security.contains("未公开") || security.contains("其他")) {
            findings.add(new Finding(
                    LEVEL_LIMITATION,
                    "加密方式不可确认",
                    "当前 Android 版本或厂商系统未公开完整安全协议",
                    "系统限制"
            ));
        }
    }

    /**
     * Captive portal takes precedence: when it is set, an unvalidated connection adds no second
     * notice.
     */
    private static void addInternetValidationFinding(@NonNull Input input,
                                                     @NonNull List<Finding> findings) {
        if (input.captivePortal) {
            findings.add(new Finding(
                    LEVEL_NOTICE,
                    "网络需要门户认证",
                    "登录页会接管首次网页访问，请确认页面来自可信网络",
                    "Android 检测到 Captive Portal"
            ));
        } else if (!input.validated) {
            findings.add(new Finding(
                    LEVEL_NOTICE,
                    "互联网连接未验证",
                    "可能是外网不可达、DNS 异常或系统验证被网络拦截",
                    "Android 网络能力未包含 VALIDATED"
            ));
        }
    }

    /**
     * Only an exact match of the private DNS status string produces a notice. Any other value,
     * including an empty one, produces none.
     */
    private static void addPrivateDnsFinding(@NonNull Input input,
                                             @NonNull List<Finding> findings) {
        if ("未启用".equals(input.privateDns)) {
            findings.add(new Finding(
                    LEVEL_NOTICE,
                    "系统私有 DNS 未启用",
                    "普通 DNS 查询可能被局域网或运营商观察；可在系统网络设置中启用",
                    "Android 私有 DNS 状态"
            ));
        }
    }

    /**
     * Collects the security family of every scanned access point whose SSID equals the trimmed
     * current SSID. Example: scans showing WPA2 and open for the same SSID give a set of size 2
     * that contains the open family, so the finding is LEVEL_HIGH. The families come from a
     * HashSet, so their order in the evidence text is unspecified.
     */
    private static void addSameNameHotspotFinding(@NonNull Input input,
                                                  @NonNull List<Finding> findings) {
        Set<String> families = new HashSet<>();
        for (WifiChannelAnalyzer.AccessPoint ap : input.accessPoints) {
            if (safe(input.ssid).equals(ap.ssid)) {
                families.add(securityFamily(ap.capabilities));
            }
        }
        // Nothing is added when there are no matches, as with no scan or the SSID not seen, or
        // when every match has the same family.
        if (families.size() <= 1) return;

        boolean highRisk = families.contains("开放") && families.size() > 1;
        findings.add(new Finding(
                highRisk ? LEVEL_HIGH : LEVEL_NOTICE,
                "同名热点的安全配置不一致",
                highRisk
                        ? "附近存在同名开放热点，请核对当前连接是否为自己的路由器"
                        : "同一 SSID 可能来自 Mesh/多 AP，也可能是配置不一致，建议核对",
                "扫描到的安全类型：" + String.join("、", families)
        ));
    }

    /**
     * All three baseline changes fold into one notice, listed in a fixed order: gateway, DNS,
     * gateway MAC.
     */
    private static void addBaselineFinding(@NonNull Input input,
                                           @NonNull List<Finding> findings) {
        List<String> changes = new ArrayList<>();
        if (input.gatewayChanged) changes.add("网关地址");
        if (input.dnsChanged) changes.add("DNS 服务器");
        if (input.gatewayMacChanged) changes.add("网关 MAC");
        if (!changes.isEmpty()) {
            findings.add(new Finding(
                    LEVEL_NOTICE,
                    "网络基线发生变化",
                    String.join("、", changes)
                            + "与上次检测不同；路由器重启、Mesh 漫游或 DHCP 更新也可能导致变化",
                    "与本机保存的上次检测值比较"
            ));
        }
    }

    /**
     * MACs are upper-cased so that letter case does not split a group, and entries with empty MACs
     * are skipped. Example: two IPs mapped to the same MAC form one group of size 2 and produce
     * one notice listing both.
     */
    private static void addNeighborFinding(@NonNull Input input,
                                           @NonNull List<Finding> findings) {
        // Group neighbor-table IPs by their MAC address.
        Map<String, List<String>> ipsByMac = new HashMap<>();
        for (Map.Entry<String, String> entry : input.neighbors.entrySet()) {
            String mac = safe(entry.getValue()).toUpperCase(Locale.US);
            if (mac.isEmpty()) continue;
            List<String> ips = ipsByMac.get(mac);
            if (ips == null) {
                ips = new ArrayList<>();
                ipsByMac.put(mac, ips);
            }
            ips.add(entry.getKey());
        }
        for (Map.Entry<String, List<String>> entry : ipsByMac.entrySet()) {
            if (entry.getValue().size() <= 1) continue;
            findings.add(new Finding(
                    LEVEL_NOTICE,
                    "一个 MAC 对应多个 IP",
                    String.join("、", entry.getValue())
                            + " 使用同一 MAC；可能是地址变更、代理设备或邻居表异常",
                    "系统邻居表 · " + entry.getKey()
            ));
        }

        // Relies on createInput having looked up the gateway in the same table. This limitation
        // appears whenever the table is empty or does not contain the gateway.
        if (safe(input.gatewayMac).isEmpty()) {
            findings.add(new Finding(
                    LEVEL_LIMITATION,
                    "无法读取网关 MAC",
                    "Android 厂商限制可能隐藏 ARP/邻居表，不能据此判断网关冒用",
                    "系统限制"
            ));
        }
    }

    /**
     * A device whose openPorts is null matches nothing. Each device can add up to two findings,
     * one for each port class.
     */
    private static void addOpenServiceFindings(@NonNull Input input,
                                               @NonNull List<Finding> findings) {
        for (DeviceInfo device : input.devices) {
            List<Integer> highRiskPorts = matchingPorts(device.openPorts, HIGH_RISK_PORTS);
            List<Integer> exposedPorts = matchingPorts(
                    device.openPorts, EXPOSED_SERVICE_PORTS
            );
            if (!highRiskPorts.isEmpty()) {
                findings.add(new Finding(
                        LEVEL_HIGH,
                        "设备开放高风险管理服务",
                        device.displayName + "（" + device.ipAddress + "）开放端口 "
                                + joinPorts(highRiskPorts) + "，请确认是否确有需要",
                        "最近一次局域网端口探测"
                ));
            }
            if (!exposedPorts.isEmpty()) {
                findings.add(new Finding(
                        LEVEL_NOTICE,
                        "设备开放敏感服务",
                        device.displayName + "（" + device.ipAddress + "）开放端口 "
                                + joinPorts(exposedPorts) + "，建议限制到可信局域网",
                        "最近一次局域网端口探测"
                ));
            }
        }
    }

    /**
     * Records which checks could not run: no access points were visible, or there was no usable
     * device snapshot. The first-run baseline note is LEVEL_SAFE and is not counted as a risk.
     */
    private static void addCoverageFindings(@NonNull Input input,
                                            @NonNull List<Finding> findings) {
        if (input.accessPoints.isEmpty()) {
            findings.add(new Finding(
                    LEVEL_LIMITATION,
                    "附近热点不可见",
                    "无法检查同名热点安全配置；请授予附近 Wi-Fi 和位置权限后重试",
                    "Android 扫描限制"
            ));
        }

        // A snapshot with a positive timestamp but no devices is treated the same as having no
        // snapshot.
        if (input.deviceScanTimeMs <= 0L || input.devices.isEmpty()) {
            findings.add(new Finding(
                    LEVEL_LIMITATION,
                    "设备服务检查未覆盖",
                    "请先在主界面完成一次设备扫描，再重新运行安全检测",
                    "没有当前 Wi-Fi 的设备扫描快照"
            ));
        }

        if (input.baselineCreated) {
            findings.add(new Finding(
                    LEVEL_SAFE,
                    "已建立网络基线",
                    "本次保存网关、DNS 和网关 MAC；后续检测会提示变化",
                    "首次检测，不作为风险"
            ));
        }
    }

    /**
     * The result follows the order of candidates, not of openPorts. Each candidate appears at most
     * once even if openPorts repeats it.
     */
    @NonNull
    private static List<Integer> matchingPorts(@Nullable List<Integer> openPorts,
                                               @NonNull int[] candidates) {
        List<Integer> result = new ArrayList<>();
        if (openPorts == null) return result;
        for (int port : candidates) {
            if (openPorts.contains(port)) result.add(port);
        }
        return result;
    }

    @NonNull
    private static String joinPorts(@NonNull List<Integer> ports) {
        List<String> values = new ArrayList<>();
        for (Integer port : ports) values.add(String.valueOf(port));
        return String.join("、", values);
    }

    /**
     * The order of the checks matters when a capability string names several schemes: one
     * containing both SAE and PSK maps to WPA3, and one with EAP but no SAE maps to the enterprise
     * family. A null or empty string, or one with none of the tokens, maps to the open family.
     */
    @NonNull
    static String securityFamily(@Nullable String capabilities) {
        String value = safe(capabilities).toUpperCase(Locale.US);
        if (value.contains("WEP")) return "WEP";
        if (value.contains("OWE")) return "OWE";
        if (value.contains("SAE")) return "WPA3";
        if (value.contains("EAP")) return "企业级";
        if (value.contains("PSK")) return "WPA2";
        return "开放";
    }

    private static boolean changed(@Nullable String previous,
                                   @Nullable String current) {
        String before = safe(previous);
        String now = safe(current);
        return !before.isEmpty() && !now.isEmpty() && !before.equals(now);
    }

    /**
     * Maps null to an empty string and trims, so every comparison and contains check treats
     * whitespace-only values as absent.
     */
    @NonNull
    private static String safe(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A mutable carrier that createInput and applyAndUpdateBaseline fill in and evaluate reads.
     * Its defaults are empty rather than null, so an Input with unset fields still evaluates
     * without null checks.
     */
    static final class Input {
        String ssid = "";
        String security = "";
        String privateDns = "";
        String gateway = "";
        String dnsServers = "";
        String gatewayMac = "";
        boolean validated;
        boolean captivePortal;
        /**
         * These flags are set only by applyAndUpdateBaseline. If left false, evaluate reports no
         * baseline creation and no baseline change.
         */
        boolean baselineCreated;
        boolean gatewayChanged;
        boolean dnsChanged;
        boolean gatewayMacChanged;
        /**
         * Zero means there was no device snapshot, which addCoverageFindings treats as a coverage
         * limitation.
         */
        long deviceScanTimeMs;
        List<WifiChannelAnalyzer.AccessPoint> accessPoints =
                Collections.emptyList();
        List<DeviceInfo> devices = Collections.emptyList();
        Map<String, String> neighbors = Collections.emptyMap();
    }

    /**
     * Counts only high and notice findings. The findings list is wrapped as unmodifiable, so
     * callers cannot change it through this object.
     */
    public static final class Result {
        @NonNull public final String status;
        public final int highRiskCount;
        public final int noticeCount;
        @NonNull public final List<Finding> findings;

        Result(@NonNull String status,
               int highRiskCount,
               int noticeCount,
               @NonNull List<Finding> findings) {
            this.status = status;
            this.highRiskCount = highRiskCount;
            this.noticeCount = noticeCount;
            this.findings = Collections.unmodifiableList(findings);
        }
    }

    /**
     * An immutable record of one check outcome: its level, a short title, an advice detail, and
     * the evidence behind it.
     */
    public static final class Finding {
        public final int level;
        @NonNull public final String title;
        @NonNull public final String detail;
        @NonNull public final String evidence;

        Finding(int level,
                @NonNull String title,
                @NonNull String detail,
                @NonNull String evidence) {
            this.level = level;
            this.title = title;
            this.detail = detail;
            this.evidence = evidence;
        }
    }
}
