/*
 * The network quality check over the stand-in host's Wi-Fi network, with its probe targets
 * pointed at the stand-in internet: a full run, no target answering, a cancelled run, and a start
 * made while a cancelled run is still unwinding; then the grading rules the result rests on.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkQualityMonitorTest {
    private NetworkQualityMonitor monitor;

    /** Records one run's outcome. */
    private static class Outcome implements NetworkQualityMonitor.Callback {
        final CountDownLatch finished = new CountDownLatch(1);
        volatile NetworkQualityMonitor.Result result;
        volatile String error;

        @Override
        public void onProgress(String message, int percent) {
        }

        @Override
        public void onComplete(NetworkQualityMonitor.Result completed) {
            result = completed;
            finished.countDown();
        }

        @Override
        public void onError(String message) {
            error = message;
            finished.countDown();
        }

        void await() throws InterruptedException {
            assertTrue(finished.await(30, TimeUnit.SECONDS));
        }
    }

    @Before
    public void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);
        StandInInternet.start();
        monitor = new NetworkQualityMonitor(context);
    }

    @After
    public void restore() {
        StandInInternet.pointQualityCheckAt(StandInInternet.PROBE_PORT);
        monitor.shutdown();
    }

    @Test
    public void gradesSixSamplesOfTheTarget() throws Exception {
        Outcome outcome = new Outcome();
        assertTrue(monitor.start(StandInHost.GATEWAY_IP, outcome));
        outcome.await();

        assertNull(outcome.error);
        assertEquals("优秀", outcome.result.grade);
        assertEquals(6, outcome.result.successfulSamples);
        assertEquals(0, outcome.result.lossPercent);
        assertTrue(outcome.result.gatewayLatencyMs > 0);
        assertTrue(outcome.result.dnsLatencyMs > 0);
        assertTrue(outcome.result.note.startsWith("探测目标 127.0.1.1:18443 · "));
    }

    @Test
    public void failsWhenNoTargetAnswers() throws Exception {
        StandInInternet.pointQualityCheckAt(StandInInternet.CLOSED_PORT);
        Outcome outcome = new Outcome();
        assertTrue(monitor.start(StandInHost.GATEWAY_IP, outcome));
        outcome.await();

        assertNull(outcome.result);
        assertEquals("公网探测目标均未响应", outcome.error);
    }

    @Test
    public void cancelledRunReportsNothing() throws Exception {
        final CountDownLatch cancelling = new CountDownLatch(1);
        Outcome cancelled = new Outcome() {
            @Override
            public void onProgress(String message, int percent) {
                if (percent >= 22) {
                    monitor.cancel();
                    cancelling.countDown();
                }
            }
        };
        assertTrue(monitor.start(StandInHost.GATEWAY_IP, cancelled));
        assertTrue(cancelling.await(30, TimeUnit.SECONDS));

        // On loopback an uncancelled run would have reported long before this.
        assertFalse(cancelled.finished.await(1, TimeUnit.SECONDS));
        assertNull(cancelled.error);
        assertNull(cancelled.result);
    }

    @Test
    public void startAfterCancelKeepsTheNewRunInCharge() throws Exception {
        final Semaphore holdNext = new Semaphore(0);
        final CountDownLatch nextRunning = new CountDownLatch(1);
        final Outcome next = new Outcome() {
            @Override
            public void onProgress(String message, int percent) {
                nextRunning.countDown();
                holdNext.acquireUninterruptibly();
            }
        };
        final AtomicBoolean restarted = new AtomicBoolean();
        // The first run's progress comes from its worker, so it is cancelled and replaced while
        // that worker has still to unwind.
        Outcome first = new Outcome() {
            @Override
            public void onProgress(String message, int percent) {
                if (percent == 8) {
                    monitor.cancel();
                    restarted.set(monitor.start(StandInHost.GATEWAY_IP, next));
                }
            }
        };
        assertTrue(monitor.start(StandInHost.GATEWAY_IP, first));
        assertTrue(nextRunning.await(30, TimeUnit.SECONDS));

        assertTrue(restarted.get());
        assertFalse(monitor.start(StandInHost.GATEWAY_IP, new Outcome()));
        holdNext.release(100);
        next.await();
        assertNotNull(next.result);
        assertNull(first.error);
        assertNull(first.result);
    }

    @Test
    public void gradingRules() {
        assertEquals("优秀", NetworkQualityMonitor.gradeFor(20, 5, 0, 40));
        assertEquals("良好", NetworkQualityMonitor.gradeFor(60, 5, 0, 40));
        assertEquals("一般", NetworkQualityMonitor.gradeFor(20, 5, 16, 40));
        assertEquals("一般", NetworkQualityMonitor.gradeFor(20, 5, 0, 800));
        assertEquals("较差", NetworkQualityMonitor.gradeFor(-1, 0, 0, -1));
        assertEquals("较差", NetworkQualityMonitor.gradeFor(20, 100, 0, 40));
        assertEquals(-1L, NetworkQualityMonitor.average(Collections.<Long>emptyList()));
        assertEquals(11L, NetworkQualityMonitor.average(Arrays.asList(10L, 11L)));
        assertEquals(-1L, NetworkQualityMonitor.averageJitter(null));
        assertEquals(0L, NetworkQualityMonitor.averageJitter(Arrays.asList(40L)));
        assertEquals(8L, NetworkQualityMonitor.averageJitter(Arrays.asList(40L, 50L, 45L)));
    }
}
