/*
 * Channel analysis: neighbours on and near the current 2.4 GHz channel are counted without the
 * connected access point itself, and each band recommends its least used channel.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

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
