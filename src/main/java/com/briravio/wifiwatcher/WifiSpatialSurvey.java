/*
 * Tracks a walker's position by dead reckoning and records Wi-Fi snapshots at points along the
 * path, feeding them to WifiEnvironmentModel to build a spatial map. The position comes from two
 * sensors: peaks in linear acceleration count as steps, and the rotation vector supplies the
 * heading. start resets the state and registers the sensors. Each detected step moves the position
 * along the heading, adds a path point and may start an automatic sample. Samples and the final
 * estimate run one at a time on a single background thread, gated by taskRunning, and all mutable
 * state is shared under stateLock. finish ends tracking and computes the final map, stop cancels,
 * and shutdown also ends the executor for good.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WifiSpatialSurvey implements SensorEventListener {
    /**
     * Methods called from captureSample and estimate run on the executor thread, while
     * onTrackingUpdated may also come from the thread that delivers sensor events, so
     * implementations must not assume one thread.
     */
    public interface Callback {
        void onTrackingUpdated(TrackingProgress progress);

        void onSampleProgress(String stage, int percent);

        void onSampleRecorded(WifiEnvironmentModel.SpatialMap map, int sampleCount, String source, boolean automatic);

        void onEstimateComplete(WifiEnvironmentModel.SpatialMap map);

        void onError(String message);
    }

    /**
     * Immutable snapshot built under the lock by progressLocked; path is a fresh copy, so a
     * receiver can iterate it while steps keep arriving.
     */
    public static final class TrackingProgress {
        public final List<WifiEnvironmentModel.PathPoint> path;
        public final float xMeters;
        public final float yMeters;
        public final float distanceMeters;
        public final float distanceToNextSampleMeters;
        public final int distanceProgressPercent;
        public final int stepCount;
        public final int sampleCount;
        public final boolean tracking;
        public final boolean sampling;

        private TrackingProgress(List<WifiEnvironmentModel.PathPoint> path,
                                 float xMeters,
                                 float yMeters,
                                 float distanceMeters,
                                 float distanceToNextSampleMeters,
                                 int distanceProgressPercent,
                                 int stepCount,
                                 int sampleCount,
                                 boolean tracking,
                                 boolean sampling) {
            this.path = path;
            this.xMeters = xMeters;
            this.yMeters = yMeters;
            this.distanceMeters = distanceMeters;
            this.distanceToNextSampleMeters = distanceToNextSampleMeters;
            this.distanceProgressPercent = distanceProgressPercent;
            this.stepCount = stepCount;
            this.sampleCount = sampleCount;
            this.tracking = tracking;
            this.sampling = sampling;
        }
    }

    /**
     * Each detected step advances the position by this fixed stride, whatever the walker's real
     * stride.
     */
    private static final float STEP_LENGTH_METERS = 0.72f;
    /**
     * With 0.72 m steps, one step (0.72) is below this threshold and the second step (1.44)
     * reaches it, so automatic samples fall roughly every two steps.
     */
    private static final float AUTO_SAMPLE_DISTANCE_METERS = 1.15f;
    /**
     * An automatic sample also needs at least 0.9 s since the previous attempt, even when the
     * distance threshold is already met.
     */
    private static final long MIN_AUTO_SAMPLE_INTERVAL_NS = 900_000_000L;
    /**
     * The trigger and reset levels form a hysteresis: a step counts when acceleration reaches
     * 1.45, and the next step can only count after the magnitude has dropped below 0.65.
     */
    private static final float STEP_TRIGGER = 1.45f;
    private static final float STEP_RESET = 0.65f;
    /**
     * A 320 ms floor between steps caps counting at about three steps per second and keeps one
     * stride's jitter from counting twice.
     */
    private static final long MIN_STEP_INTERVAL_NS = 320_000_000L;
    /**
     * A fresh scan is awaited for up to 7 polls of 250 ms each, about 1.75 s, before the latest
     * list is used as it stands.
     */
    private static final int SCAN_POLL_COUNT = 7;
    private static final long SCAN_POLL_INTERVAL_MS = 250L;

    private final Context context;
    private final SensorManager sensorManager;
    private final WifiManager wifiManager;
    private final Sensor rotationSensor;
    private final Sensor accelerationSensor;
    /**
     * A single thread runs sample capture and estimation in submission order, so two Wi-Fi reads
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards every mutable field below plus the samples and path lists; callbacks are invoked
     * outside it, except that captureSample reports a too-close point and throttling while it
     * still holds the lock.
     */
    private final Object stateLock = new Object();
    private final List<WifiEnvironmentModel.SurveySample> samples = new ArrayList<>();
    private final List<WifiEnvironmentModel.PathPoint> path = new ArrayList<>();
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    private Callback trackingCallback;
    private Future<?> activeTask;
    private boolean tracking;
    private boolean taskRunning;
    /**
     * Counts stops; a task keeps the count it was submitted under, so one that stop has cancelled
     * leaves a later task's taskRunning and activeTask alone.
     */
    private int taskGeneration;
    private boolean stepReady = true;
    private long lastStepNs;
    private float xMeters;
    private float yMeters;
    private float distanceMeters;
    /**
     * Distance and time of the last automatic or manual sample attempt; auto-sample spacing and
     * the progress percentage are measured from here.
     */
    private float lastAutoAttemptDistanceMeters;
    private long lastAutoAttemptNs;
    private int stepCount;
    /**
     * Newest scan timestamp, in microseconds, among the access points of the last recorded sample;
     * a later scan that is not newer than this counts as a throttled repeat.
     */
    private long lastScanTimestampUs;
    /**
     * Azimuth from the rotation-vector sensor in radians, used as the direction of the next step.
     */
    private float headingRadians;

    public WifiSpatialSurvey(Context context) {
        // The application context is kept, so the survey does not hold an activity or service
        // alive.
        this.context = context.getApplicationContext();
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelerationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
    }

    public boolean isMovementTrackingSupported() {
        return sensorManager != null && rotationSensor != null && accelerationSensor != null;
    }

    /**
     * Returns false without touching state when a sensor is missing or the callback is null;
     * otherwise it discards any earlier samples and path and begins a new survey at the origin.
     */
    public boolean start(Callback callback) {
        if (!isMovementTrackingSupported() || callback == null) {
            return false;
        }
        synchronized (stateLock) {
            samples.clear();
            path.clear();
            xMeters = 0f;
            yMeters = 0f;
            distanceMeters = 0f;
            lastAutoAttemptDistanceMeters = 0f;
            lastAutoAttemptNs = 0L;
            stepCount = 0;
            headingRadians = 0f;
            lastStepNs = 0L;
            lastScanTimestampUs = 0L;
            stepReady = true;
            tracking = true;
            trackingCallback = callback;
            // The path always starts with an origin point at zero distance, so the first step
            // draws a segment from (0,0).
            path.add(new WifiEnvironmentModel.PathPoint(0f, 0f, 0f, System.nanoTime()));
        }
        // Both sensors report to this listener; onSensorChanged tells them apart by sensor type.
        sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, accelerationSensor, SensorManager.SENSOR_DELAY_GAME);
        callback.onTrackingUpdated(currentProgress());
        return true;
    }

    /**
     * Rejects the request while not tracking, while another sample or estimate is running, or
     * after shutdown; a manual sample also resets the auto-sample distance and time baseline.
     */
    public boolean recordSample(final Callback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (stateLock) {
            // taskRunning is set here under the lock, before submission, so a step event cannot
            // start an automatic sample at the same time.
            if (!tracking || taskRunning || executor.isShutdown()) {
                return false;
            }
            taskRunning = true;
            lastAutoAttemptDistanceMeters = distanceMeters;
            lastAutoAttemptNs = SystemClock.elapsedRealtimeNanos();
            final int generation = taskGeneration;
            activeTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    captureSample(callback, false, generation);
                }
            });
            return true;
        }
    }

    /**
     * Stops tracking and queues the final estimate behind nothing else, since it is refused while
     * a sample is running; sensors are unregistered after the lock is released.
     */
    public boolean finish(final Callback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (stateLock) {
            if (!tracking || taskRunning || executor.isShutdown()) {
                return false;
            }
            tracking = false;
            taskRunning = true;
            final int generation = taskGeneration;
            activeTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    estimate(callback, generation);
                }
            });
        }
        unregisterSensors();
        return true;
    }

    /**
     * Cancels any running task with interruption and drops the callback; samples and path are
     * kept, so currentMap still reflects them.
     */
    public void stop() {
        synchronized (stateLock) {
            tracking = false;
            taskRunning = false;
            taskGeneration++;
            if (activeTask != null) {
                activeTask.cancel(true);
            }
            activeTask = null;
            trackingCallback = null;
        }
        unregisterSensors();
    }

    /**
     * After shutdownNow, recordSample, finish and automatic sampling all return early because they
     * check executor.isShutdown().
     */
    public void shutdown() {
        stop();
        executor.shutdownNow();
    }

    public boolean isTracking() {
        synchronized (stateLock) {
            return tracking;
        }
    }

    public boolean isSampling() {
        synchronized (stateLock) {
            return taskRunning;
        }
    }

    public TrackingProgress currentProgress() {
        synchronized (stateLock) {
            return progressLocked();
        }
    }

    /**
     * Recomputes the map from a copy of the samples on every call, while holding the lock.
     */
    public WifiEnvironmentModel.SpatialMap currentMap() {
        synchronized (stateLock) {
            return WifiEnvironmentModel.estimateSpatialMap(new ArrayList<>(samples));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The rotation matrix and orientation arrays are reused on every event instead of being
        // reallocated; only the heading write takes the lock.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientation);
            synchronized (stateLock) {
                headingRadians = orientation[0];
            }
            return;
        }
        if (event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
            return;
        }

        // Linear acceleration has gravity removed, so the magnitude is close to zero at rest and
        // peaks with each stride.
        float magnitude = (float) Math.sqrt(
                event.values[0] * event.values[0]
                        + event.values[1] * event.values[1]
                        + event.values[2] * event.values[2]);
        Callback callback;
        TrackingProgress progress;
        boolean automatic = false;
        synchronized (stateLock) {
            if (!tracking) {
                return;
            }
            // Re-arms step detection once the magnitude falls below the reset level; this runs
            // before the trigger test, so a low reading re-arms the detector for the next event.
            if (magnitude < STEP_RESET) {
                stepReady = true;
            }
            // A step needs all three: an armed detector, a magnitude at or above the trigger, and
            // at least 320 ms since the last step. Events that fail the test return without any
            // callback.
            if (stepReady
                    && magnitude >= STEP_TRIGGER
                    && event.timestamp - lastStepNs >= MIN_STEP_INTERVAL_NS) {
                stepReady = false;
                lastStepNs = event.timestamp;
                // The heading is an azimuth measured from north, so sin feeds x (east) and cos
                // feeds y (north); at 0 rad a step adds 0.72 to y, and at pi/2 it adds 0.72 to x.
                xMeters += Math.sin(headingRadians) * STEP_LENGTH_METERS;
                yMeters += Math.cos(headingRadians) * STEP_LENGTH_METERS;
                distanceMeters += STEP_LENGTH_METERS;
                stepCount++;
                path.add(new WifiEnvironmentModel.PathPoint(xMeters, yMeters, distanceMeters, event.timestamp));
                callback = trackingCallback;
                // Example: after a manual sample at 1.44 m, the step to 2.16 m gives 0.72 (no
                // trigger) and the step to 2.88 m gives 1.44, which triggers if 0.9 s have passed.
                float distanceSinceAutoAttempt = distanceFromLastAutoAttemptLocked();
                // The slot is claimed by setting taskRunning under the lock, but the task is
                // submitted only after the lock is released, in submitAutomaticSample.
                if (callback != null
                        && !taskRunning
                        && distanceSinceAutoAttempt >= AUTO_SAMPLE_DISTANCE_METERS
                        && event.timestamp - lastAutoAttemptNs >= MIN_AUTO_SAMPLE_INTERVAL_NS) {
                    taskRunning = true;
                    lastAutoAttemptDistanceMeters = distanceMeters;
                    lastAutoAttemptNs = event.timestamp;
                    automatic = true;
                }
                progress = progressLocked();
            } else {
                return;
            }
        }
        // Progress is delivered outside the lock so that a slow callback cannot block the sensor
        // thread's state updates or the background task.
        if (callback != null) {
            callback.onTrackingUpdated(progress);
        }
        if (automatic) {
            // Only the event that claimed the slot submits, so at most one automatic sample is
            // queued per claim.
            submitAutomaticSample(callback);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Checks again under the lock because stop may have cleared taskRunning, or shutdown may have
     * ended the executor, between the claim and this call.
     */
    private void submitAutomaticSample(final Callback callback) {
        synchronized (stateLock) {
            if (!taskRunning || executor.isShutdown()) {
                return;
            }
            final int generation = taskGeneration;
            activeTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    captureSample(callback, true, generation);
                }
            });
        }
    }

    /**
     * Runs on the executor thread. It scans, picks a source for the access points, rejects points
     * too close to the previous sample, then appends a sample and recomputes the map. The finally
     * block always releases taskRunning and reports progress, including after errors or early
     * returns.
     */
    private void captureSample(Callback callback, boolean automatic, int generation) {
        List<WifiChannelAnalyzer.AccessPoint> accessPoints;
        long sampleScanTimestampUs = 0L;
        String source;
        try {
            if (wifiManager == null) {
                callback.onError("系统 Wi-Fi 服务不可用");
                return;
            }
            callback.onSampleProgress(
                    automatic ? "移动距离已达到，正在自动获取 Wi-Fi" : "正在请求 Wi-Fi 快照",
                    8);
            // A SecurityException from startScan is treated as a refused scan, so the cached
            // results are read instead.
            boolean scanRequested = false;
            try {
                scanRequested = wifiManager.startScan();
            } catch (SecurityException ignored) {
            }
            accessPoints = readFreshAccessPoints(callback, scanRequested);
            // Zero when the list is empty, which makes the throttle check below skip and fall to
            // the empty-list branch.
            sampleScanTimestampUs = newestTimestamp(accessPoints);
            source = scanRequested ? "新扫描" : "系统缓存已更新";
            WifiEnvironmentModel.SpatialMap map;
            synchronized (stateLock) {
                // A scan whose newest entry is not newer than the last recorded sample's holds
                // repeated data. The currently connected access point is then used instead, and if
                // none qualifies nothing is recorded.
                if (lastScanTimestampUs > 0
                        && sampleScanTimestampUs > 0
                        && sampleScanTimestampUs <= lastScanTimestampUs) {
                    accessPoints = currentConnectionSnapshot();
                    sampleScanTimestampUs = newestTimestamp(accessPoints);
                    source = "系统节流 · 当前连接实时信号";
                    if (accessPoints.isEmpty()) {
                        callback.onSampleProgress("系统扫描节流，轨迹继续记录", 100);
                        return;
                    }
                } else if (accessPoints.isEmpty()) {
                    accessPoints = currentConnectionSnapshot();
                    sampleScanTimestampUs = newestTimestamp(accessPoints);
                    source = "当前连接实时信号";
                    if (accessPoints.isEmpty()) {
                        callback.onError("没有读取到 Wi-Fi 信号，未记录采样点");
                        return;
                    }
                }
                float x = xMeters;
                float y = yMeters;
                // Samples closer than 0.55 m to the previous one are rejected with an error, so a
                // point at 0.5 m is refused while one at 0.72 m (a single step) is accepted.
                if (!samples.isEmpty()) {
                    WifiEnvironmentModel.SurveySample last = samples.get(samples.size() - 1);
                    if (Math.hypot(x - last.xMeters, y - last.yMeters) < 0.55) {
                        callback.onError("与上一个采样点距离过近，请移动约 1 米后再记录");
                        return;
                    }
                }
                samples.add(new WifiEnvironmentModel.SurveySample(x, y, accessPoints));
                // The baseline for the next throttle check moves forward only when a sample is
                // actually stored.
                lastScanTimestampUs = sampleScanTimestampUs;
                map = WifiEnvironmentModel.estimateSpatialMap(new ArrayList<>(samples));
            }
            callback.onSampleProgress("Wi-Fi 快照已记录", 100);
            callback.onSampleRecorded(map, accessPoints.size(), source, automatic);
        } catch (WifiChannelAnalyzer.ScanPermissionException exception) {
            callback.onError("缺少附近 Wi-Fi 或位置权限，无法记录采样点");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            callback.onError("记录采样点失败，请稍后重试");
        } finally {
            // Runs after every outcome; the final progress report shows sampling as false again.
            finishTask(generation);
            callback.onTrackingUpdated(currentProgress());
        }
    }

    /**
     * Copies the samples under the lock, then computes the map outside it. Tracking is already
     * off, so no sample can be added meanwhile.
     */
    private void estimate(Callback callback, int generation) {
        try {
            ArrayList<WifiEnvironmentModel.SurveySample> copy;
            synchronized (stateLock) {
                copy = new ArrayList<>(samples);
            }
            callback.onEstimateComplete(WifiEnvironmentModel.estimateSpatialMap(copy));
        } finally {
            finishTask(generation);
            callback.onTrackingUpdated(currentProgress());
        }
    }

    /**
     * Returns 0 for an empty list, and timestamps never go below 0 in the result.
     */
    private long newestTimestamp(List<WifiChannelAnalyzer.AccessPoint> accessPoints) {
        long newest = 0L;
        for (WifiChannelAnalyzer.AccessPoint point : accessPoints) {
            newest = Math.max(newest, point.timestampUs);
        }
        return newest;
    }

    /**
     * Yields an empty list when not connected, when the BSSID or frequency is missing, or when the
     * RSSI is -100 or below, which also covers -127.
     */
    private List<WifiChannelAnalyzer.AccessPoint> currentConnectionSnapshot() {
        WifiConnectionDetails details = WifiConnectionDetails.read(context);
        if (details == null
                || !details.connected
                || details.bssid.isEmpty()
                || details.frequencyMhz <= 0
                || details.rssi <= -100
                || details.rssi == -127) {
            return Collections.emptyList();
        }
        WifiChannelAnalyzer.AccessPoint point = new WifiChannelAnalyzer.AccessPoint(
                details.ssid,
                details.bssid,
                details.frequencyMhz,
                details.rssi,
                details.security,
                SystemClock.elapsedRealtimeNanos() / 1_000L);
        return Collections.singletonList(point);
    }

    /**
     * Without a requested scan, the cached list is returned at once. Otherwise the cache is polled
     * until its newest timestamp passes the one seen before the scan; the progress messages run
     * 18, 26 and so on up to 66 percent.
     */
    private List<WifiChannelAnalyzer.AccessPoint> readFreshAccessPoints(Callback callback, boolean scanRequested)
            throws InterruptedException {
        List<WifiChannelAnalyzer.AccessPoint> accessPoints = WifiChannelAnalyzer.readAccessPoints(wifiManager);
        if (!scanRequested) {
            callback.onSampleProgress("正在读取系统 Wi-Fi 缓存", 72);
            return accessPoints;
        }
        long previousNewest = newestTimestamp(accessPoints);
        for (int poll = 0; poll < SCAN_POLL_COUNT; poll++) {
            Thread.sleep(SCAN_POLL_INTERVAL_MS);
            callback.onSampleProgress("正在获取附近 Wi-Fi " + (poll + 1) + "/" + SCAN_POLL_COUNT,
                    18 + poll * 8);
            accessPoints = WifiChannelAnalyzer.readAccessPoints(wifiManager);
            if (newestTimestamp(accessPoints) > previousNewest) {
                return accessPoints;
            }
        }
        // If no newer result appears within the polls, the last read list is returned and
        // captureSample's throttle check decides.
        return accessPoints;
    }

    /**
     * Clamped at zero, so a baseline larger than the current distance never gives a negative
     * value.
     */
    private float distanceFromLastAutoAttemptLocked() {
        return Math.max(0f, distanceMeters - lastAutoAttemptDistanceMeters);
    }

    /**
     * Must be called with stateLock held; it reads fields and copies the path without locking.
     */
    private TrackingProgress progressLocked() {
        float distanceSinceAutoAttempt = distanceFromLastAutoAttemptLocked();
        float distanceToNext = autoSampleDistanceRemaining(distanceSinceAutoAttempt);
        int progress = autoSampleDistanceProgress(distanceSinceAutoAttempt);
        return new TrackingProgress(new ArrayList<>(path), xMeters, yMeters, distanceMeters,
                distanceToNext, progress, stepCount, samples.size(), tracking, taskRunning);
    }

    /**
     * Example: 0.72 m since the last attempt leaves 1.15 - 0.72 = 0.43 m; any value of 1.15 or
     * more gives 0.
     */
    static float autoSampleDistanceRemaining(float distanceFromLastAutoAttempt) {
        return Math.max(0f, AUTO_SAMPLE_DISTANCE_METERS - Math.max(0f, distanceFromLastAutoAttempt));
    }

    /**
     * Example: 0.72 / 1.15 is about 0.626, which rounds to 63; the ratio is capped at 1, so the
     * result stays within 0 to 100.
     */
    static int autoSampleDistanceProgress(float distanceFromLastAutoAttempt) {
        return Math.round(Math.min(1f, Math.max(0f, distanceFromLastAutoAttempt) / AUTO_SAMPLE_DISTANCE_METERS) * 100f);
    }

    private void finishTask(int generation) {
        synchronized (stateLock) {
            if (generation == taskGeneration) {
                taskRunning = false;
                activeTask = null;
            }
        }
    }

    /**
     * Removes this listener from both sensors in one call.
     */
    private void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
}
