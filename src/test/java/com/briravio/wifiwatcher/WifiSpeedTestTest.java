/*
 * The speed test over the stand-in host's Wi-Fi network against the stand-in speed-test server:
 * a full run, and a server error turned into the test's own message.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiSpeedTestTest {
    private WifiSpeedTest speedTest;
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile WifiSpeedTest.Result result;
    private volatile String failure;
    private volatile int lastProgress;

    private final WifiSpeedTest.Callback callback = new WifiSpeedTest.Callback() {
        @Override
        public void onSpeedTestProgress(String phase, int progress, double speedMbps) {
            lastProgress = progress;
        }

        @Override
        public void onSpeedTestCompleted(WifiSpeedTest.Result completed) {
            result = completed;
            finished.countDown();
        }

        @Override
        public void onSpeedTestFailed(String message) {
            failure = message;
            finished.countDown();
        }
    };

    @Before
    public void connect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);
        StandInInternet.start();
        speedTest = new WifiSpeedTest(context);
    }

    @After
    public void restore() {
        StandInInternet.answerWith(200);
        speedTest.shutdown();
    }

    @Test
    public void measuresLatencyDownloadAndUpload() throws Exception {
        assertTrue(speedTest.start(callback));
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        assertNull(failure);
        assertTrue(result.latencyMs > 0);
        assertTrue(result.downloadMbps > 0);
        assertTrue(result.uploadMbps > 0);
        assertEquals(100, lastProgress);
    }

    @Test
    public void serverErrorFailsWithItsStatus() throws Exception {
        StandInInternet.answerWith(503);

        assertTrue(speedTest.start(callback));
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        assertNull(result);
        assertEquals("测速服务返回 HTTP 503", failure);
    }
}
