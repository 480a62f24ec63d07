/*
 * Runs a three-step speed test over a Wi-Fi network: a 1-byte request to time latency, a 4 MiB
 * download, then a 1 MiB upload. Every request is opened through the chosen Network so the traffic
 * stays on Wi-Fi. start hands one SpeedTestTask to a single-thread executor, and the task reports
 * through Callback with progress 5 for latency, 10–60 for download, 65–95 for upload and 100 at
 * the end. running, guarded by stateLock, allows only one test at a time. cancelled and
 * activeConnection are volatile so that shutdown, on another thread, can stop the task by flag,
 * disconnect and interrupt.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public final class WifiSpeedTest {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 12_000;
    /**
     * 4 MiB is 4,194,304 bytes. The download URL requests exactly this many, and the read loop
     * stops once it has them.
     */
    private static final int DOWNLOAD_BYTES = 4 * 1024 * 1024;
    private static final int UPLOAD_BYTES = 1024 * 1024;
    private static final int BUFFER_BYTES = 32 * 1024;
    /**
     * The speed-test server, which the system property wifiwatcher.speedtest.url can replace;
     * the three URLs below are built from it.
     */
    private static final String BASE_URL =
        System.getProperty("wifiwatcher.speedtest.url", "https://speed.cloudflare.com");
    private static final String LATENCY_URL = BASE_URL + "/__down?bytes=1";
    private static final String DOWNLOAD_URL = BASE_URL + "/__down?bytes=" + DOWNLOAD_BYTES;
    private static final String UPLOAD_URL = BASE_URL + "/__up";

    /**
     * Every method is invoked on the executor thread, not the caller's, so a receiver that touches
     * views must switch to the main thread itself.
     */
    public interface Callback {
        void onSpeedTestProgress(String phase, int progress, double speedMbps);
        void onSpeedTestCompleted(Result result);
        void onSpeedTestFailed(String message);
    }

    public static final class Result {
        public final long latencyMs;
        public final double downloadMbps;
        public final double uploadMbps;

        private Result(long latencyMs, double downloadMbps, double uploadMbps) {
            this.latencyMs = latencyMs;
            this.downloadMbps = downloadMbps;
            this.uploadMbps = uploadMbps;
        }
    }

    private final ConnectivityManager connectivityManager;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object stateLock = new Object();

    /**
     * This flag is written by shutdown on the caller's thread and polled by the worker. running is
     * only read and written under stateLock.
     */
    private volatile boolean cancelled;
    /**
     * The connection is published so shutdown can disconnect a read or write that is blocked,
     * instead of waiting out the timeout.
     */
    private volatile HttpURLConnection activeConnection;
    private boolean running;

    public WifiSpeedTest(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean start(Callback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (stateLock) {
            // This rejects a second start while a test runs and any start after shutdown. running
            // is set before the task is queued, so two concurrent callers cannot both pass.
            if (running || executor.isShutdown()) {
                return false;
            }
            running = true;
            cancelled = false;
        }
        executor.execute(new SpeedTestTask(callback));
        return true;
    }

    public void shutdown() {
        // The flag is set first so the worker treats the I/O error caused by the disconnect as a
        // cancellation and stays silent. shutdownNow then interrupts the thread, and after it
        // start always returns false.
        cancelled = true;
        HttpURLConnection connection = activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        executor.shutdownNow();
    }

    private final class SpeedTestTask implements Runnable {
        private final Callback callback;

        private SpeedTestTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // Each notifyProgress call also checks cancellation, so the phase boundaries
                // double as stopping points.
                Network network = requireWifiNetwork();
                notifyProgress(callback, "正在测量延迟", 5, 0D);
                long latencyMs = measureLatency(network);
                notifyProgress(callback, "正在测试下载速度", 10, 0D);
                double downloadMbps = measureDownload(network, callback);
                notifyProgress(callback, "正在测试上传速度", 65, 0D);
                double uploadMbps = measureUpload(network, callback);
                // This last check keeps a cancellation near the end of the upload from producing a
                // completion callback.
                checkCancelled();
                callback.onSpeedTestCompleted(new Result(latencyMs, downloadMbps, uploadMbps));
            } catch (Exception error) {
                // After cancellation, every error is swallowed, including the one caused by the
                // disconnect, so the callback hears nothing further.
                if (!cancelled) {
                    callback.onSpeedTestFailed(readableError(error));
                }
            } finally {
                // This runs on every exit, so the next start is accepted and no finished
                // connection stays reachable by shutdown.
                activeConnection = null;
                synchronized (stateLock) {
                    running = false;
                }
            }
        }
    }

    private Network requireWifiNetwork() throws IOException {
        if (connectivityManager == null) {
            throw new IOException("系统网络服务不可用");
        }
        // The active network is preferred when it is Wi-Fi. Otherwise the first Wi-Fi network
        // found is used, e.g. when mobile data is the default route.
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (isWifiNetwork(activeNetwork)) {
            return activeNetwork;
        }
        for (Network network : connectivityManager.getAllNetworks()) {
            if (isWifiNetwork(network)) {
                return network;
            }
        }
        throw new IOException("当前没有可用的 Wi-Fi 网络");
    }

    private boolean isWifiNetwork(Network network) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private long measureLatency(Network network) throws IOException {
        HttpURLConnection connection = openConnection(network, LATENCY_URL);
        activeConnection = connection;
        // The timing covers the request, the response headers and the first body byte. The result
        // is therefore a full HTTP round trip, including connect and TLS setup, and never less
        // than 1 ms.
        long start = System.nanoTime();
        InputStream input = null;
        try {
            ensureSuccessful(connection.getResponseCode());
            input = new BufferedInputStream(connection.getInputStream());
            input.read();
            return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
        } finally {
            closeQuietly(input);
            connection.disconnect();
            clearActiveConnection(connection);
        }
    }

    private double measureDownload(Network network, Callback callback) throws IOException {
        HttpURLConnection connection = openConnection(network, DOWNLOAD_URL);
        activeConnection = connection;
        long start = System.nanoTime();
        long lastProgressNanos = start;
        long bytesRead = 0L;
        byte[] buffer = new byte[BUFFER_BYTES];
        InputStream input = null;
        try {
            ensureSuccessful(connection.getResponseCode());
            input = new BufferedInputStream(connection.getInputStream());

            int read;
            // The byte limit ends the loop at 4 MiB even if the server sends more. The last buffer
            // can overshoot, which is why the progress share is capped at 50.
            while (bytesRead < DOWNLOAD_BYTES && (read = input.read(buffer)) >= 0) {
                checkCancelled();
                bytesRead += read;

                // The download maps to progress 10..60. For example, after 2 MiB: 10 + 2,097,152 ×
                // 50 / 4,194,304 = 35.
                int progress = 10 + (int) Math.min(50L, bytesRead * 50L / DOWNLOAD_BYTES);
                long now = System.nanoTime();
                // Updates are sent at most every 150 ms, plus once when the target is reached, to
                // limit callback traffic.
                if (now - lastProgressNanos >= 150_000_000L || bytesRead >= DOWNLOAD_BYTES) {
                    double speed = calculateMbps(bytesRead, now - start);
                    notifyProgress(callback, "正在测试下载速度", progress, speed);
                    lastProgressNanos = now;
                }
            }

            // An empty body would give 0 Mbps, so it is reported as a failure instead.
            if (bytesRead == 0L) {
                throw new IOException("测速节点未返回下载数据");
            }
            return calculateMbps(bytesRead, System.nanoTime() - start);
        } finally {
            closeQuietly(input);
            connection.disconnect();
            clearActiveConnection(connection);
        }
    }

    private double measureUpload(Network network, Callback callback) throws IOException {
        HttpURLConnection connection = openConnection(network, UPLOAD_URL);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Fixed-length mode streams the body with a Content-Length instead of buffering it all.
        // Exactly UPLOAD_BYTES must be written, which the loop does as 32 chunks of 32 KiB.
        connection.setFixedLengthStreamingMode(UPLOAD_BYTES);
        activeConnection = connection;

        long start = System.nanoTime();
        long bytesWritten = 0L;
        long lastProgressNanos = start;
        byte[] chunk = new byte[BUFFER_BYTES];
        OutputStream output = null;
        InputStream input = null;
        try {
            output = new BufferedOutputStream(connection.getOutputStream());
            while (bytesWritten < UPLOAD_BYTES) {
                checkCancelled();
                // min keeps the final write within the declared length. With 1 MiB and 32 KiB
                // chunks, every write is a full chunk.
                int writeLength = (int) Math.min(BUFFER_BYTES, UPLOAD_BYTES - bytesWritten);
                output.write(chunk, 0, writeLength);
                bytesWritten += writeLength;

                // The upload maps to progress 65..95, leaving 100 for the final step.
                int progress = 65 + (int) Math.min(30L, bytesWritten * 30L / UPLOAD_BYTES);
                long now = System.nanoTime();
                if (now - lastProgressNanos >= 150_000_000L || bytesWritten >= UPLOAD_BYTES) {
                    double speed = calculateMbps(bytesWritten, now - start);
                    notifyProgress(callback, "正在测试上传速度", progress, speed);
                    lastProgressNanos = now;
                }
            }
            output.flush();
            // The response code is requested only after the whole body has been flushed.
            ensureSuccessful(connection.getResponseCode());
            input = connection.getInputStream();
            consume(input);
            // Both final values are measured after the response is drained, so they include the
            // server's reply time, not just the write time.
            notifyProgress(callback, "正在整理测速结果", 100, calculateMbps(bytesWritten, System.nanoTime() - start));
            return calculateMbps(bytesWritten, System.nanoTime() - start);
        } finally {
            closeQuietly(output);
            closeQuietly(input);
            connection.disconnect();
            clearActiveConnection(connection);
        }
    }

    private HttpURLConnection openConnection(Network network, String url) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) network.openConnection(new URL(url));
        // The timeouts bound a stalled connect or read. Identity encoding keeps the counted bytes
        // equal to the payload size, and disabling caches keeps each request going to the server.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "WifiWatcher/0.1");
        return connection;
    }

    private void ensureSuccessful(int responseCode) throws IOException {
        // Any non-2xx code, e.g. 403 or 503, becomes an IOException whose message readableError
        // passes through unchanged.
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("测速服务返回 HTTP " + responseCode);
        }
    }

    private void notifyProgress(
        Callback callback,
        String phase,
        int progress,
        double speedMbps
    ) throws InterruptedIOException {
        checkCancelled();
        // Progress is clamped to 0..100 and speed to non-negative values before reporting.
        callback.onSpeedTestProgress(phase, Math.max(0, Math.min(100, progress)), Math.max(0D, speedMbps));
    }

    private void checkCancelled() throws InterruptedIOException {
        // This also checks the interrupt flag, because shutdownNow interrupts the worker. Throwing
        // an InterruptedIOException lets the normal IOException paths unwind and close their
        // streams.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("测速已取消");
        }
    }

    private void clearActiveConnection(HttpURLConnection connection) {
        // The field is cleared only if it still holds this connection, so a connection published
        // since then is left untouched.
        if (activeConnection == connection) {
            activeConnection = null;
        }
    }

    private String readableError(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "测速超时，请检查网络后重试";
        }
        if (error instanceof UnknownHostException) {
            return "无法连接测速节点，请检查互联网连接";
        }
        if (error instanceof SSLException) {
            return "无法与测速节点建立安全连接";
        }
        String message = error.getMessage();
        // Messages with these prefixes come from IOExceptions thrown by this class and are passed
        // on as they are. Everything else, including cancellation, gets the generic text.
        if (message != null && (
            message.startsWith("当前没有")
                || message.startsWith("系统网络")
                || message.startsWith("测速服务")
                || message.startsWith("测速节点")
        )) {
            return message;
        }
        return "测速失败，请稍后重试";
    }

    private void consume(InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        // Checking cancellation between reads lets a cancel stop a long response body.
        while (input.read(buffer) >= 0) {
            checkCancelled();
        }
    }

    private void closeQuietly(InputStream input) {
        if (input == null) {
            return;
        }
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    private void closeQuietly(OutputStream output) {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Converts bytes over elapsed time to megabits per second. For example, 4,194,304 bytes in 2 s
     * gives 33,554,432 bits / 2 / 1,000,000 ≈ 16.78 Mbps. Zero bytes or a non-positive time return
     * 0, which avoids dividing by zero.
     */
    static double calculateMbps(long bytes, long elapsedNanos) {
        if (bytes <= 0L || elapsedNanos <= 0L) {
            return 0D;
        }
        double seconds = elapsedNanos / 1_000_000_000D;
        return bytes * 8D / seconds / 1_000_000D;
    }
}
