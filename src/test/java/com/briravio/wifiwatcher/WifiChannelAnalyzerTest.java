/*
 * Channel analysis: neighbours on and near the current 2.4 GHz channel are counted without the
 * connected access point itself, and each band recommends its least used channel; a start made
 * while a cancelled analysis is still unwinding stays the one running.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiChannelAnalyzerTest {
    @Test
    public void countsNeighboursAndRecommendsTheQuietestChannel() {
        WifiChannelAnalyzer.Result result = WifiChannelAnalyzer.analyze(2437, "aa:aa:aa:aa:aa:01",
                Arrays.asList(
                        point("AA:AA:AA:AA:AA:01", 2437, -40),
                        point("AA:AA:AA:AA:AA:02", 2437, -60),
                        point("AA:AA:AA:AA:AA:03", 2422, -70),
                        point("AA:AA:AA:AA:AA:04", 2462, -50),
                        point("AA:AA:AA:AA:AA:05", 5180, -55),
                        point("AA:AA:AA:AA:AA:06", 5180, -65)),
                "note");

        assertEquals(6, result.currentChannel);
        assertEquals("2.4 GHz", result.currentBand);
        assertEquals(6, result.visibleAccessPoints);
        assertEquals(1, result.sameChannelCount);
        assertEquals(2, result.overlappingCount);
        assertEquals(1, result.strongInterferenceCount);
        assertBand(result.bands.get(0), "2.4 GHz", 4, 1, 82);
        assertBand(result.bands.get(1), "5 GHz", 2, 40, 100);
        assertBand(result.bands.get(2), "6 GHz", 0, 5, 100);
        assertEquals(result.bands.get(0), result.currentBandResult);
    }

    @Test
    public void startAfterCancelKeepsTheNewRunInCharge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInHost.install(context);
        final WifiChannelAnalyzer analyzer = new WifiChannelAnalyzer(context);
        final Semaphore holdNext = new Semaphore(0);
        final CountDownLatch nextReporting = new CountDownLatch(1);
        final Reporter next = new Reporter(() -> {
            nextReporting.countDown();
            holdNext.acquireUninterruptibly();
        });
        final AtomicBoolean restarted = new AtomicBoolean();
        // The first run reports from its worker, so it is cancelled and replaced while that
        // worker has still to unwind.
        assertTrue(analyzer.start(StandInHost.FREQUENCY_MHZ, StandInHost.BSSID, new Reporter(() -> {
            analyzer.cancel();
            restarted.set(analyzer.start(StandInHost.FREQUENCY_MHZ, StandInHost.BSSID, next));
        })));
        assertTrue(nextReporting.await(30, TimeUnit.SECONDS));

        assertTrue(restarted.get());
        assertFalse(analyzer.start(StandInHost.FREQUENCY_MHZ, StandInHost.BSSID, next));
        holdNext.release();
        analyzer.shutdown();
    }

    private static WifiChannelAnalyzer.AccessPoint point(String bssid, int frequency, int rssi) {
        return new WifiChannelAnalyzer.AccessPoint("Net", bssid, frequency, rssi, "[WPA2-PSK]");
    }

    private static void assertBand(WifiChannelAnalyzer.BandResult band, String name, int count,
                                   int channel, int score) {
        assertEquals(name, band.band);
        assertEquals(count, band.accessPointCount);
        assertEquals(channel, band.recommendedChannel);
        assertEquals(score, band.recommendedScore);
    }
}
