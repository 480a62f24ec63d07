/*
 * The environment model: the signal map's band sectors and interference edges, and the spatial
 * estimate of an access point from samples taken around it, with the statuses for too few samples
 * and too short a walk.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WifiEnvironmentModelTest {
    @Test
    public void signalMapPlacesBandsInSectorsWithEdges() {
        WifiEnvironmentModel.SignalMap map = WifiEnvironmentModel.buildSignalMap(Arrays.asList(
                point("Cafe", "00:00:00:00:00:0C", 5180, -55),
                point("Lab", "00:00:00:00:00:0A", 2412, -50),
                point("Far", "00:00:00:00:00:0E", 5745, -70),
                point("Shop", "00:00:00:00:00:0B", 2417, -60),
                point("Studio", "00:00:00:00:00:0F", 5975, -66),
                point("Home", "00:00:00:00:00:0D", 5180, -65)), "00:00:00:00:00:0c");

        List<String> order = new ArrayList<>();
        for (WifiEnvironmentModel.SignalNode node : map.nodes) order.add(node.accessPoint.ssid);
        assertEquals(Arrays.asList("Lab", "Shop", "Cafe", "Home", "Far", "Studio"), order);
        // 2.4 GHz spans 205 to 315 degrees, below the centre; 5 GHz lies right of it; the lone
        // 6 GHz node sits at 140 degrees, upper left.
        assertTrue(map.nodes.get(0).y < 0 && map.nodes.get(1).y < 0);
        assertTrue(map.nodes.get(2).x > 0 && map.nodes.get(3).x > 0 && map.nodes.get(4).x > 0);
        assertTrue(map.nodes.get(5).x < 0 && map.nodes.get(5).y > 0);
        // The bands do not share angles: every 5 GHz node lies past the end of 2.4 GHz's sector
        // at 315 degrees, which atan2 gives as -45.
        for (int index = 2; index <= 4; index++) {
            assertTrue(Math.toDegrees(Math.atan2(map.nodes.get(index).y, map.nodes.get(index).x))
                    > -45);
        }
        assertTrue(map.nodes.get(2).current);
        assertEquals(2, map.edges.size());
        assertEdge(map.edges.get(0), 0, 1, 45);
        assertEdge(map.edges.get(1), 2, 3, 40);
        assertEquals(0, map.unlabeledNodeCount);
    }

    @Test
    public void surveyPlacesTheAccessPointNearItsPosition() {
        List<WifiEnvironmentModel.SurveySample> samples = new ArrayList<>();
        float[][] walk = {{0f, 0f}, {2f, 0f}, {4f, 0f}, {6f, 0f}, {6f, 2f}, {4f, 2f}, {2f, 2f},
                {0f, 2f}};
        for (float[] position : walk) {
            double distance = Math.hypot(4.5 - position[0], 5.0 - position[1]);
            int rssi = (int) Math.round(-40D - 24D * Math.log10(distance));
            samples.add(new WifiEnvironmentModel.SurveySample(position[0], position[1],
                    Collections.singletonList(point("Home", "00:00:00:00:00:01", 5180, rssi))));
        }

        WifiEnvironmentModel.SpatialMap map = WifiEnvironmentModel.estimateSpatialMap(samples);
        assertEquals(1, map.estimates.size());
        WifiEnvironmentModel.SpatialEstimate estimate = map.estimates.get(0);
        assertTrue(Math.hypot(estimate.xMeters - 4.5, estimate.yMeters - 5.0) < 1.0);
        assertEquals(8, estimate.observationCount);

        assertEquals("至少需要 3 个有效采样点",
                WifiEnvironmentModel.estimateSpatialMap(samples.subList(0, 2)).status);
        List<WifiEnvironmentModel.SurveySample> still = new ArrayList<>();
        for (int index = 0; index < 3; index++) {
            still.add(new WifiEnvironmentModel.SurveySample(index * 0.5f, 0f,
                    samples.get(0).accessPoints));
        }
        assertEquals("采样移动跨度不足 1.5 米", WifiEnvironmentModel.estimateSpatialMap(still).status);
    }

    private static WifiChannelAnalyzer.AccessPoint point(String ssid, String bssid, int frequency,
                                                         int rssi) {
        return new WifiChannelAnalyzer.AccessPoint(ssid, bssid, frequency, rssi, "[WPA2-PSK]");
    }

    private static void assertEdge(WifiEnvironmentModel.InterferenceEdge edge, int first,
                                   int second, int strength) {
        assertEquals(first, edge.firstNode);
        assertEquals(second, edge.secondNode);
        assertEquals(strength, edge.strength);
    }
}
