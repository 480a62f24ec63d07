/*
 * Stand-in for the internet servers the app reaches (not part of the app), on the loopback address
 * 127.0.1.1, named internet.standin in lan-hosts:
 *   18080  the speed-test server: GET /__down?bytes=N sends N bytes, POST /__up reads the body;
 *          both answer 200 unless a status is set with answerWith
 *   18443  a TCP listener in place of the quality check's public probe targets
 * The speed test reaches it through -Dwifiwatcher.speedtest.url; start points the quality check's
 * package-visible target arrays at it.
 */
package com.briravio.wifiwatcher;

import java.io.IOException;

public final class StandInInternet {
    public static final String IP = "127.0.1.1";
    public static final String NAME = "internet.standin";
    public static final int SPEED_TEST_PORT = 18080;
    public static final int PROBE_PORT = 18443;
    /** A port on the same address where nothing listens. */
    public static final int CLOSED_PORT = 18444;

    private static volatile int status = 200;
    private static boolean started;

    private StandInInternet() {}

    /** Starts the servers once per JVM and points the quality check's targets at them. */
    public static synchronized void start() throws IOException {
        pointQualityCheckAt(PROBE_PORT);
        if (started) return;
        StandInHttpServer.start(IP, SPEED_TEST_PORT, (method, target, body) -> {
            if (status != 200) {
                return new StandInHttpServer.Response(status, "text/plain", new byte[0]);
            }
            if (method.equals("GET") && target.startsWith("/__down?bytes=")) {
                int bytes = Integer.parseInt(target.substring("/__down?bytes=".length()));
                return new StandInHttpServer.Response(200, "application/octet-stream",
                        new byte[bytes]);
            }
            if (method.equals("POST") && target.equals("/__up")) {
                return new StandInHttpServer.Response(200, "text/plain",
                        String.valueOf(body.length).getBytes());
            }
            return new StandInHttpServer.Response(404, "text/plain", new byte[0]);
        });
        StandInHttpServer.openPort(IP, PROBE_PORT);
        started = true;
    }

    /** Makes the speed-test server answer every request with this HTTP status. */
    public static void answerWith(int httpStatus) {
        status = httpStatus;
    }

    /** Every latency target becomes IP:port and every DNS target the stand-in's name. */
    public static void pointQualityCheckAt(int port) {
        for (int index = 0; index < NetworkQualityMonitor.LATENCY_HOSTS.length; index++) {
            NetworkQualityMonitor.LATENCY_HOSTS[index] = IP;
            NetworkQualityMonitor.LATENCY_PORTS[index] = port;
        }
        for (int index = 0; index < NetworkQualityMonitor.DNS_HOSTS.length; index++) {
            NetworkQualityMonitor.DNS_HOSTS[index] = NAME;
        }
    }
}
