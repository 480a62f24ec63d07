/*
 * Measures the quality of the current Wi-Fi path on a single background thread and reports
 * progress, a result or an error through a Callback. start submits runMeasurement. That method
 * picks a Wi-Fi Network, times a TCP connect to the gateway, chooses the first public target that
 * answers, takes six connect samples against it, times DNS lookups, and grades the figures. Every
 * probe socket is bound to that Network, so traffic does not leave through another transport.
 * running and activeTask are guarded by stateLock, while cancelled and activeSocket are volatile
 * so cancel can stop the work from another thread by closing the socket that is connecting.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Interactive Wi-Fi path measurement.
 *
 * <p>The monitor measures the current Wi-Fi network.  Gateway response uses a short TCP probe to
 * port 80, where a refused connection still counts as a response.  Public latency samples use
 * round-trip TCP connections to public resolver targets.  DNS is measured with Android's resolver
 * while it is bound to the Wi-Fi network.</p>
 *
 * <p>The public probe set excludes mainland Chinese resolvers such as 114DNS, 223.5.5.5, Baidu DNS,
 * and Tencent DNS.</p>
 */
public final class NetworkQualityMonitor {

    /**
     * All calls come from the monitor's worker thread, never the caller's. Percent is clamped to
     * 0–100, and onError is withheld once cancel has been called.
     */
    public interface Callback {
        void onProgress(String message, int percent);
        void onComplete(Result result);
        void onError(String message);
    }

    /**
     * Immutable outcome of one run. gatewayLatencyMs and dnsLatencyMs are -1 when not measured,
     * for example with no gateway address, a gateway that did not answer, or every DNS lookup
     * failing.
     */
    public static final class Result {
        public final String grade;
        public final long gatewayLatencyMs;
        public final long averageLatencyMs;
        public final long jitterMs;
        /**
         * Integer percent of the six samples that timed out or failed, rounded down: one failure
         * gives 16 and two give 33.
         */
        public final int lossPercent;
        public final long dnsLatencyMs;
        public final int successfulSamples;
        public final String note;

        Result(String grade,
               long gatewayLatencyMs,
               long averageLatencyMs,
               long jitterMs,
               int lossPercent,
               long dnsLatencyMs,
               int successfulSamples,
               String note) {
            this.grade = grade;
            this.gatewayLatencyMs = gatewayLatencyMs;
            this.averageLatencyMs = averageLatencyMs;
            this.jitterMs = jitterMs;
            this.lossPercent = lossPercent;
            this.dnsLatencyMs = dnsLatencyMs;
            this.successfulSamples = successfulSamples;
            this.note = note;
        }
    }

    private static final int SAMPLE_COUNT = 6;
    private static final int CONNECT_TIMEOUT_MS = 1600;
    private static final int GATEWAY_TIMEOUT_MS = 900;

    /** Public probe hosts, tried in order until one answers. */
    static final String[] LATENCY_HOSTS = {
            "1.1.1.1",          // Cloudflare DNS
            "8.8.8.8",          // Google Public DNS
            "9.9.9.9"           // Quad9
            // 114DNS 114.114.114.114 and AliDNS 223.5.5.5 are deliberately outside this detector scope.
    };
    /**
     * Parallel to LATENCY_HOSTS by index; usesOnlyInternationalProbeTargets returns false if the
     * two arrays differ in length.
     */
    static final int[] LATENCY_PORTS = {443, 443, 443};
    /**
     * Resolved one by one in measureDns; names that fail to resolve are left out of the DNS
     * average.
     */
    static final String[] DNS_HOSTS = {
            "www.cloudflare.com",
            "www.google.com",
            "www.wikipedia.org"
    };

    /**
     * A single thread means queued work runs one job at a time, and it is the thread that
     * cancel(true) interrupts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object stateLock = new Object();
    private final ConnectivityManager connectivityManager;
    private Future<?> activeTask;
    private boolean running;
    /**
     * Counts starts, so a cancelled run still unwinding can tell that a later start has replaced
     * it. Written under stateLock and volatile for the worker's unlocked read.
     */
    private volatile int generation;
    private volatile boolean cancelled;
    /**
     * The probe socket currently connecting, published so cancel can close it and break a blocked
     * connect() instead of waiting out the timeout.
     */
    private volatile Socket activeSocket;

    public NetworkQualityMonitor(Context context) {
        // getSystemService may return null; requireWifiNetwork reports that as an error at
        // measurement time rather than failing here.
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Returns true only when every public probe host/port and DNS target remains international. */
    static boolean usesOnlyInternationalProbeTargets() {
        // Fails when the host and port arrays fall out of step or either list is empty.
        if (LATENCY_HOSTS.length != LATENCY_PORTS.length
                || LATENCY_HOSTS.length == 0
                || DNS_HOSTS.length == 0) {
            return false;
        }
        // Rejects a latency host whose text starts with either listed numeric prefix or contains
        // either name marker; DNS names are checked only for the name markers.
        for (String host : LATENCY_HOSTS) {
            if (host.startsWith("223.")
                    || host.startsWith("114.")
                    || host.contains("baidu")
                    || host.contains("qq.com")) {
                return false;
            }
        }
        for (String host : DNS_HOSTS) {
            if (host.contains("baidu") || host.contains("qq.com")) return false;
        }
        return true;
    }

    public boolean start(String gatewayAddress, Callback callback) {
        if (callback == null) return false;
        synchronized (stateLock) {
            // Refuses a second start while one is running, and after shutdown, where submit would
            // throw RejectedExecutionException.
            if (running || executor.isShutdown()) return false;
            running = true;
            // An earlier cancel leaves the flag true, so it must be reset or the new run would
            // stop at its first check.
            cancelled = false;
            int run = ++generation;
            // Submitted while holding stateLock, so the worker's finally block, which takes the
            // same lock, cannot clear activeTask before it is assigned.
            activeTask = executor.submit(() -> runMeasurement(gatewayAddress, callback, run));
            return true;
        }
    }

    public void cancel() {
        // The flag is set and the socket closed before taking the lock, so a blocked connect is
        // broken even if the lock is briefly held.
        cancelled = true;
        closeActiveSocket();
        synchronized (stateLock) {
            // cancel(true) interrupts the worker thread, which checkCancelled also detects.
            if (activeTask != null) activeTask.cancel(true);
            activeTask = null;
            running = false;
        }
    }

    public void shutdown() {
        cancel();
        // cancel runs first so the in-flight socket is closed; afterwards start always returns
        // false.
        executor.shutdownNow();
    }

    private void runMeasurement(String gatewayAddress, Callback callback, int run) {
        try {
            Network network = requireWifiNetwork();
            // Each progress report also acts as a cancellation checkpoint, because notifyProgress
            // calls checkCancelled first.
            notifyProgress(callback, "正在测量网关响应", 8);
            // A failed gateway probe does not stop the run; its -1 is passed through into Result.
            long gatewayLatency = measureGateway(network, gatewayAddress);

            notifyProgress(callback, "正在选择可达探测目标", 14);
            // Choosing a target costs one connect per host tried, and that connect is not counted
            // as a sample.
            int usableTargetIndex = selectLatencyTarget(network);
            if (usableTargetIndex < 0) {
                throw new IOException("公网探测目标均未响应");
            }
            String latencyHost = LATENCY_HOSTS[usableTargetIndex];
            int latencyPort = LATENCY_PORTS[usableTargetIndex];

            List<Long> samples = new ArrayList<>();
            for (int i = 0; i < SAMPLE_COUNT; i++) {
                checkCancelled();
                // Progress runs 22, 31, 40, 49, 58, 67 across the six samples, staying below the
                // DNS step at 82.
                int progress = 22 + i * 9;
                notifyProgress(callback, "正在采样公网延迟 " + (i + 1) + "/" + SAMPLE_COUNT, progress);
                long sample = connectLatency(network, latencyHost, latencyPort,
                        CONNECT_TIMEOUT_MS, false);
                // Failed samples (-1) are left out, so they affect the result only through
                // lossPercent and not the average or jitter.
                if (sample >= 0L) samples.add(sample);
            }

            notifyProgress(callback, "正在测量 DNS 解析", 82);
            long dnsLatency = measureDns(network);
            int successful = samples.size();
            // For example, with 4 of 6 successful: (2 * 100) / 6 = 33.
            int lossPercent = ((SAMPLE_COUNT - successful) * 100) / SAMPLE_COUNT;
            long averageLatency = average(samples);
            long jitter = averageJitter(samples);
            // With no samples average would be -1, so the run fails with the same message used
            // when no target was reachable.
            if (successful <= 0) {
                throw new IOException("公网探测目标均未响应");
            }
            String grade = gradeFor(averageLatency, jitter, lossPercent, dnsLatency);
            String note = "探测目标 " + latencyHost + ":" + latencyPort + " · 基于当前 Wi-Fi 的 TCP 往返采样；丢包率为同一目标探测超时比例，不等同于路由器 ICMP 统计";
            notifyProgress(callback, "网络质量检测完成", 100);
            callback.onComplete(new Result(grade, gatewayLatency, averageLatency, jitter,
                    lossPercent, dnsLatency, successful, note));
        } catch (Exception exception) {
            // After cancel, errors from the closed socket or the interrupt are dropped, so the
            // caller gets no onError for its own cancellation, even once a new start has reset
            // cancelled.
            if (!cancelled && run == generation) callback.onError(readableError(exception));
        } finally {
            // Runs on success, failure and cancellation alike, so start can be called again
            // afterwards; a run that a later start has replaced leaves that run's state alone.
            activeSocket = null;
            synchronized (stateLock) {
                if (run == generation) {
                    running = false;
                    activeTask = null;
                }
            }
        }
    }

    private long measureGateway(Network network, String gatewayAddress) throws IOException {
        // "--" is treated like a missing address and returns -1 without probing.
        if (gatewayAddress == null || gatewayAddress.isEmpty() || "--".equals(gatewayAddress)) {
            return -1L;
        }
        // A refused connection on port 80 still shows that the gateway answered, so it counts.
        return connectLatency(network, gatewayAddress, 80, GATEWAY_TIMEOUT_MS, true);
    }

    private long measureDns(Network network) throws IOException {
        List<Long> samples = new ArrayList<>();
        for (String host : DNS_HOSTS) {
            checkCancelled();
            long started = SystemClock.elapsedRealtime();
            try {
                // Network.getAllByName resolves through the Wi-Fi network's DNS rather than the
                // default network's.
                network.getAllByName(host);
                long elapsed = SystemClock.elapsedRealtime() - started;
                // Clamped to at least 1 ms so an immediate answer is not recorded as 0.
                samples.add(Math.max(1L, elapsed));
            } catch (UnknownHostException ignored) {
                // Continue with the other targets.
            }
        }
        // Returns -1 when every lookup failed, because average returns -1 for an empty list.
        return average(samples);
    }

    /**
     * Returns the first index that accepts a connection within the timeout, or -1; with three
     * hosts the worst case is about 3 × 1600 ms.
     */
    private int selectLatencyTarget(Network network) throws IOException {
        for (int i = 0; i < LATENCY_HOSTS.length; i++) {
            checkCancelled();
            long latency = connectLatency(network, LATENCY_HOSTS[i], LATENCY_PORTS[i],
                    CONNECT_TIMEOUT_MS, false);
            if (latency >= 0L) return i;
        }
        return -1;
    }

    private long connectLatency(Network network,
                                String host,
                                int port,
                                int timeoutMs,
                                boolean refusedCountsAsReachable) throws IOException {
        Socket socket = new Socket();
        // Published before connect so that cancel can close it while connect is blocked.
        activeSocket = socket;
        long started = SystemClock.elapsedRealtime();
        try {
            // Binding must happen before connect so the connection goes over the Wi-Fi network.
            network.bindSocket(socket);
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // Clamped to at least 1 ms so a success is never reported as 0.
            return Math.max(1L, SystemClock.elapsedRealtime() - started);
        } catch (ConnectException exception) {
            // A refusal counts as reachable only when the caller asks for it, as the gateway probe
            // does; refusal is recognized by the exception message containing "refused".
            if (refusedCountsAsReachable && isConnectionRefused(exception)) {
                return Math.max(1L, SystemClock.elapsedRealtime() - started);
            }
            return -1L;
        } catch (SocketTimeoutException timeout) {
            return -1L;
        } catch (IOException error) {
            // Any other I/O error, including the socket being closed by cancel, returns -1; the
            // cancellation then surfaces at the next checkCancelled.
            return -1L;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Closing the probe socket is best-effort cleanup.
            }
            // Cleared only if the field still holds this socket.
            if (activeSocket == socket) activeSocket = null;
        }
    }

    /**
     * Prefers the active network when it is Wi-Fi, otherwise takes the first Wi-Fi network among
     * all networks, for example when mobile data is the default route.
     */
    private Network requireWifiNetwork() throws IOException {
        if (connectivityManager == null) throw new IOException("系统网络服务不可用");
        Network active = connectivityManager.getActiveNetwork();
        if (isWifiNetwork(active)) return active;
        for (Network candidate : connectivityManager.getAllNetworks()) {
            if (isWifiNetwork(candidate)) return candidate;
        }
        throw new IOException("当前没有可用的 Wi-Fi 网络");
    }

    private boolean isWifiNetwork(Network network) {
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private void notifyProgress(Callback callback, String message, int percent)
            throws InterruptedIOException {
        checkCancelled();
        callback.onProgress(message, Math.max(0, Math.min(100, percent)));
    }

    private void checkCancelled() throws InterruptedIOException {
        // Checks both the flag and the thread interrupt; readableError maps the resulting
        // InterruptedIOException to the cancelled message.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("质量检测已取消");
        }
    }

    private boolean isConnectionRefused(ConnectException exception) {
        String message = exception.getMessage();
        return message != null && message.toLowerCase(Locale.US).contains("refused");
    }

    /**
     * Tiers are tested from worst to best and the first match wins. For example, average 80,
     * jitter 10, loss 0 and DNS 200 pass the first two tiers but match the third because 80 >= 60.
     * A DNS value of -1 passes every DNS test, while a negative average always lands in the worst
     * tier.
     */
    static String gradeFor(long averageLatencyMs,
                           long jitterMs,
                           int lossPercent,
                           long dnsLatencyMs) {
        if (lossPercent >= 30 || averageLatencyMs < 0L || averageLatencyMs >= 250L
                || jitterMs >= 100L) {
            return "较差";
        }
        if (lossPercent >= 10 || averageLatencyMs >= 120L || jitterMs >= 50L
                || dnsLatencyMs >= 800L) {
            return "一般";
        }
        if (lossPercent > 0 || averageLatencyMs >= 60L || jitterMs >= 25L
                || dnsLatencyMs >= 350L) {
            return "良好";
        }
        return "优秀";
    }

    static long average(List<Long> values) {
        if (values == null || values.isEmpty()) return -1L;
        long sum = 0L;
        for (long value : values) sum += value;
        // Rounds the mean to the nearest value: [10, 11] gives 10.5, which becomes 11.
        return Math.max(0L, Math.round((double) sum / values.size()));
    }

    /**
     * Mean absolute difference between consecutive samples: [40, 50, 45] gives (10 + 5) / 2 = 7.5,
     * which becomes 8. Returns -1 for null or empty input and 0 for a single sample.
     */
    static long averageJitter(List<Long> values) {
        if (values == null || values.size() < 2) return values == null || values.isEmpty() ? -1L : 0L;
        long delta = 0L;
        for (int i = 1; i < values.size(); i++) {
            delta += Math.abs(values.get(i) - values.get(i - 1));
        }
        return Math.round((double) delta / (values.size() - 1));
    }

    private String readableError(Exception exception) {
        if (exception instanceof InterruptedIOException) return "网络质量检测已取消";
        String message = exception.getMessage();
        // Passes through only the messages thrown in this class with these prefixes; anything else
        // becomes the generic failure text.
        if (message != null && (message.startsWith("当前没有")
                || message.startsWith("系统网络")
                || message.startsWith("公网探测"))) {
            return message;
        }
        return "网络质量检测失败，请检查互联网连接后重试";
    }

    private void closeActiveSocket() {
        // Reads the field once into a local, because the worker may clear it at the same time.
        Socket socket = activeSocket;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
    }
}
