/*
 * Runs a one-shot Wi-Fi channel survey on a background thread and turns the visible access points
 * into interference counts and a recommended channel for each band. start() submits runAnalysis to
 * a single-thread executor, which may request a scan, reads the cached scan results into
 * AccessPoint records, scores them through analyze, and reports once through Callback. A
 * stateLock-guarded running flag allows at most one active analysis, and cancel() or shutdown()
 * can stop it so that no callback fires. The scoring helpers are static and need no WifiManager.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 扫描附近热点并把信道重叠折算成可读建议。
 */
public final class WifiChannelAnalyzer {

    /**
     * Recommendations are only ever chosen from these candidate lists, and analyzeBand always
     * reads the first entry, so each list must stay non-empty.
     */
    private static final int[] CHANNELS_24_GHZ = {1, 6, 11};
    private static final int[] CHANNELS_5_GHZ = {36, 40, 44, 48, 149, 153, 157, 161};
    private static final int[] CHANNELS_6_GHZ = {
            5, 21, 37, 53, 69, 85, 101, 117, 133, 149, 165, 181, 197, 213, 229
    };

    /**
     * A single worker thread means a callback always runs on this executor thread, never on the
     * caller's thread. After shutdownNow, isShutdown makes start() refuse all further work.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final WifiManager wifiManager;
    private final Object stateLock = new Object();
    /**
     * Volatile so the worker sees a cancel set outside stateLock, including while it sleeps or
     * before the lock is released.
     */
    private volatile boolean cancelled;
    private Future<?> activeTask;
    private boolean running;
    /**
     * Guarded by stateLock. Counts starts, so a cancelled run still unwinding can tell that a
     * later start has replaced it.
     */
    private int generation;

    public WifiChannelAnalyzer(Context context) {
        Context appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns false without scheduling anything when the callback is null, when an analysis is
     * already running, or after shutdown. Otherwise the callback later gets exactly one onComplete
     * or onError, unless the run is cancelled or interrupted.
     */
    public boolean start(final int currentFrequencyMhz, final String currentBssid, final Callback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (stateLock) {
            if (running || executor.isShutdown()) {
                return false;
            }
            // The flags are set inside the lock before submitting, so a second start() racing with
            // this one sees running and backs off.
            running = true;
            cancelled = false;
            final int run = ++generation;
            activeTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    runAnalysis(currentFrequencyMhz, currentBssid, callback, run);
                }
            });
            return true;
        }
    }

    /**
     * The flag is raised before taking the lock, so a worker that checks it after its sleep stops
     * even if it has not yet been interrupted. cancel(true) interrupts the sleep, which ends the
     * run silently through the InterruptedException branch.
     */
    public void cancel() {
        cancelled = true;
        synchronized (stateLock) {
            if (activeTask != null) {
                activeTask.cancel(true);
            }
            activeTask = null;
            running = false;
        }
    }

    public void shutdown() {
        cancel();
        executor.shutdownNow();
    }

    private void runAnalysis(int currentFrequencyMhz, String currentBssid, Callback callback, int run) {
        try {
            if (wifiManager == null) {
                callback.onError("系统 Wi-Fi 服务不可用");
                return;
            }

            // A refused or throttled scan request leaves this false, so the run skips the wait and
            // reports the cached-results note instead.
            boolean scanRequested = false;
            try {
                // Android 会限制扫描频率；即使请求失败，也仍然读取系统缓存的最近结果。
                scanRequested = wifiManager.startScan();
            } catch (SecurityException ignored) {
            }

            if (scanRequested) {
                // Gives the requested scan time to refresh the system's cached results before they
                // are read. An interrupt here jumps straight to the InterruptedException handler.
                Thread.sleep(2200L);
            }
            // This is the last cancellation check, so a cancel that arrives after this point still
            // lets the result be delivered.
            if (cancelled || Thread.currentThread().isInterrupted()) {
                return;
            }

            List<AccessPoint> scanResults = readAccessPoints(wifiManager);
            Result result = analyze(
                    currentFrequencyMhz,
                    currentBssid,
                    scanResults,
                    scanRequested
                            ? "已请求刷新附近热点；结果仍可能受 Android 扫描节流影响"
                            : "使用系统缓存的附近热点；Android 可能限制扫描频率或隐藏结果");
            callback.onComplete(result);
        } catch (ScanPermissionException e) {
            callback.onError("缺少附近 Wi-Fi/位置权限，无法读取信道环境");
        } catch (InterruptedException e) {
            // Restores the interrupt flag and deliberately sends no callback, because an interrupt
            // only comes from cancel or shutdown.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            callback.onError("信道分析失败，请稍后重试");
        } finally {
            // Clears the running state, whether the run succeeded, failed or returned early, so
            // start() can be called again; a run that a later start has replaced leaves it alone.
            synchronized (stateLock) {
                if (run == generation) {
                    running = false;
                    activeTask = null;
                }
            }
        }
    }

    static List<AccessPoint> readAccessPoints(WifiManager manager) {
        List<AccessPoint> result = new ArrayList<AccessPoint>();
        List<ScanResult> rawResults;
        try {
            rawResults = manager.getScanResults();
        } catch (SecurityException e) {
            // The SecurityException is rethrown as the unchecked ScanPermissionException so
            // runAnalysis can tell it apart and report the permission-specific message.
            throw new ScanPermissionException();
        }
        // A null list from the platform is treated as no access points, not as an error.
        if (rawResults == null) {
            return result;
        }
        for (ScanResult item : rawResults) {
            result.add(new AccessPoint(
                    item.SSID,
                    item.BSSID,
                    item.frequency,
                    item.level,
                    item.capabilities,
                    item.timestamp));
        }
        return result;
    }

    static Result analyze(
            int currentFrequencyMhz,
            String currentBssid,
            List<AccessPoint> accessPoints,
            String sourceNote) {
        // The copy keeps later changes to the caller's list out of the analysis and out of the
        // returned Result. A null list becomes an empty one, which gives zero counts.
        List<AccessPoint> safePoints = accessPoints == null
                ? Collections.<AccessPoint>emptyList()
                : new ArrayList<AccessPoint>(accessPoints);
        int currentChannel = WifiConnectionDetails.channelForFrequency(currentFrequencyMhz);
        String currentBand = bandForFrequency(currentFrequencyMhz);
        // Upper-casing matches AccessPoint, which stores its BSSID upper-cased, so the connected
        // network itself is skipped below.
        String normalizedCurrentBssid = safe(currentBssid).toUpperCase(Locale.US);
        int sameChannel = 0;
        int overlapping = 0;
        int strongOverlap = 0;

        // Counts neighbours in the current band only. On 2.4 GHz a same-channel point is also
        // counted as overlapping, because distance 0 is within 4. An example is current channel 6
        // with neighbours on 6 and 3: sameChannel=1 and overlapping=2.
        for (AccessPoint point : safePoints) {
            if (sameBssid(normalizedCurrentBssid, point.bssid)) {
                continue;
            }
            if (!currentBand.equals(bandForFrequency(point.frequencyMhz))) {
                continue;
            }
            int channelDistance = Math.abs(point.channel - currentChannel);
            if (point.channel == currentChannel) {
                sameChannel++;
            }
            if (overlaps(currentBand, channelDistance)) {
                overlapping++;
                // Only overlapping neighbours at -67 dBm or stronger count as strong interference.
                if (point.rssi >= -67) {
                    strongOverlap++;
                }
            }
        }

        List<BandResult> bands = new ArrayList<BandResult>();
        bands.add(analyzeBand("2.4 GHz", CHANNELS_24_GHZ, safePoints));
        bands.add(analyzeBand("5 GHz", CHANNELS_5_GHZ, safePoints));
        bands.add(analyzeBand("6 GHz", CHANNELS_6_GHZ, safePoints));

        // Stays null when the current frequency maps to no labelled band, such as a frequency
        // below 2400 MHz.
        BandResult currentBandResult = null;
        for (BandResult bandResult : bands) {
            if (bandResult.band.equals(currentBand)) {
                currentBandResult = bandResult;
                break;
            }
        }

        return new Result(
                currentChannel,
                currentBand,
                safePoints.size(),
                sameChannel,
                overlapping,
                strongOverlap,
                currentBandResult,
                bands,
                safePoints,
                safe(sourceNote));
    }

    /**
     * Picks the candidate with the lowest interference score. A strict < keeps the earliest
     * channel on ties, so an empty band recommends channels[0] with a score of 100.
     */
    static BandResult analyzeBand(String band, int[] channels, List<AccessPoint> accessPoints) {
        int count = 0;
        for (AccessPoint point : accessPoints) {
            if (band.equals(bandForFrequency(point.frequencyMhz))) {
                count++;
            }
        }

        int bestChannel = channels[0];
        int bestScore = Integer.MAX_VALUE;
        for (int channel : channels) {
            int score = interferenceScore(band, channel, accessPoints);
            if (score < bestScore) {
                bestScore = score;
                bestChannel = channel;
            }
        }
        // Converts the raw score into a 0 to 100 quality value where higher is better. For
        // example, a raw 24 gives 76, and any raw value of 100 or more gives 0.
        int normalizedScore = Math.max(0, 100 - Math.min(100, bestScore));
        return new BandResult(band, count, bestChannel, normalizedScore);
    }

    /**
     * Sums each same-band point's overlap weight scaled by its signal strength. For example, on
     * 2.4 GHz, candidate 6 and a point on channel 4 at -60 dBm give overlap (5-2)*20=60 and
     * strength 40, which adds 60*40/100=24. On other bands only an exact channel match counts.
     */
    static int interferenceScore(String band, int channel, List<AccessPoint> accessPoints) {
        int score = 0;
        for (AccessPoint point : accessPoints) {
            if (!band.equals(bandForFrequency(point.frequencyMhz))) {
                continue;
            }
            int distance = Math.abs(channel - point.channel);
            int overlap;
            if ("2.4 GHz".equals(band)) {
                overlap = Math.max(0, 5 - distance) * 20;
            } else {
                overlap = distance == 0 ? 100 : 0;
            }
            // RSSI+100 is clamped to 10 to 100, so even very weak points still add a little and
            // very strong ones are capped.
            int strength = Math.max(10, Math.min(100, point.rssi + 100));
            score += overlap * strength / 100;
        }
        return score;
    }

    /**
     * Checks from the highest threshold down, so 5925 maps to 6 GHz, 5180 to 5 GHz and 2437 to 2.4
     * GHz. Anything below 2400 gets the unknown-band label.
     */
    static String bandForFrequency(int frequencyMhz) {
        if (frequencyMhz >= 5925) {
            return "6 GHz";
        }
        if (frequencyMhz >= 4900) {
            return "5 GHz";
        }
        if (frequencyMhz >= 2400) {
            return "2.4 GHz";
        }
        return "未知频段";
    }

    /**
     * An empty current BSSID, or one equal to the literal marker, never matches, so no neighbour
     * is excluded in those cases.
     */
    private static boolean sameBssid(String normalizedCurrentBssid, String pointBssid) {
        return !normalizedCurrentBssid.isEmpty()
                && !"系统未公开".equals(normalizedCurrentBssid)
                && normalizedCurrentBssid.equalsIgnoreCase(pointBssid);
    }

    /**
     * On 2.4 GHz, channels up to 4 apart count as overlapping. On the other bands only the same
     * channel does.
     */
    private static boolean overlaps(String band, int channelDistance) {
        if ("2.4 GHz".equals(band)) {
            return channelDistance <= 4;
        }
        return channelDistance == 0;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    public interface Callback {
        void onComplete(Result result);

        void onError(String message);
    }

    public static final class Result {
        public final int currentChannel;
        public final String currentBand;
        public final int visibleAccessPoints;
        public final int sameChannelCount;
        public final int overlappingCount;
        public final int strongInterferenceCount;
        public final BandResult currentBandResult;
        public final List<BandResult> bands;
        public final List<AccessPoint> accessPoints;
        public final String sourceNote;

        Result(
                int currentChannel,
                String currentBand,
                int visibleAccessPoints,
                int sameChannelCount,
                int overlappingCount,
                int strongInterferenceCount,
                BandResult currentBandResult,
                List<BandResult> bands,
                List<AccessPoint> accessPoints,
                String sourceNote) {
            this.currentChannel = currentChannel;
            this.currentBand = currentBand;
            this.visibleAccessPoints = visibleAccessPoints;
            this.sameChannelCount = sameChannelCount;
            this.overlappingCount = overlappingCount;
            this.strongInterferenceCount = strongInterferenceCount;
            this.currentBandResult = currentBandResult;
            // Read-only views over lists built in analyze, so callers cannot change the result
            // through them.
            this.bands = Collections.unmodifiableList(bands);
            this.accessPoints = Collections.unmodifiableList(accessPoints);
            this.sourceNote = sourceNote;
        }
    }

    public static final class BandResult {
        public final String band;
        public final int accessPointCount;
        public final int recommendedChannel;
        public final int recommendedScore;

        BandResult(String band, int accessPointCount, int recommendedChannel, int recommendedScore) {
            this.band = band;
            this.accessPointCount = accessPointCount;
            this.recommendedChannel = recommendedChannel;
            this.recommendedScore = recommendedScore;
        }
    }

    public static final class AccessPoint {
        public final String ssid;
        public final String bssid;
        public final int frequencyMhz;
        public final int channel;
        public final int rssi;
        public final String capabilities;
        public final long timestampUs;

        /**
         * Public entry for records built outside a scan. The timestamp defaults to 0.
         */
        public AccessPoint(String ssid, String bssid, int frequencyMhz, int rssi, String capabilities) {
            this(ssid, bssid, frequencyMhz, rssi, capabilities, 0L);
        }

        AccessPoint(
                String ssid,
                String bssid,
                int frequencyMhz,
                int rssi,
                String capabilities,
                long timestampUs) {
            // Null strings become empty and the BSSID is upper-cased, so the comparisons in
            // analyze never see null. The channel is derived once from the frequency here.
            this.ssid = safe(ssid);
            this.bssid = safe(bssid).toUpperCase(Locale.US);
            this.frequencyMhz = frequencyMhz;
            this.channel = WifiConnectionDetails.channelForFrequency(frequencyMhz);
            this.rssi = rssi;
            this.capabilities = safe(capabilities);
            this.timestampUs = timestampUs;
        }
    }

    static final class ScanPermissionException extends RuntimeException {
    }
}
