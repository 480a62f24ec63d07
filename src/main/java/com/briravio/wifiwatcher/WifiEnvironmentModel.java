/*
 * Turns Wi-Fi scan results into two models for drawing. buildSignalMap places access points on a
 * polar diagram: each band gets its own angular sector, the radius grows as RSSI weakens, and
 * same-band channel overlaps become weighted edges between node indices. estimateSpatialMap takes
 * survey samples tagged with phone positions and groups the readings per BSSID. It then
 * grid-searches a log-distance path-loss fit to place and score each access point. Both entry
 * points copy their input list, leave the caller's data untouched and return read-only result
 * holders; every helper is static and keeps no state.
 */
package com.briravio.wifiwatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WifiEnvironmentModel {
    /**
     * Cap on edges after they are sorted by strength, so only the 32 strongest overlaps survive.
     */
    private static final int MAX_INTERFERENCE_EDGES = 32;
    /**
     * Only the first 18 access points after the current-first, strongest-first sort get
     * labelVisible set.
     */
    private static final int MAX_LABELED_NODES = 18;
    /**
     * The exponent n in distance = 10^((-45 - rssi) / (10 n)), where -45 dBm is the level assumed
     * at one metre.
     */
    private static final double PATH_LOSS_EXPONENT = 2.4D;

    private WifiEnvironmentModel() {
    }

    public static SignalMap buildSignalMap(List<WifiChannelAnalyzer.AccessPoint> source, final String currentBssid) {
        // Copies the input so the sorts below never touch the caller's list; null input yields a
        // map with no nodes or edges.
        List<WifiChannelAnalyzer.AccessPoint> accessPoints = source == null ? new ArrayList<WifiChannelAnalyzer.AccessPoint>()
                : new ArrayList<>(source);
        // Puts the connected BSSID first, then orders by descending RSSI. This order only decides
        // which nodes get labels, because addBandNodes re-sorts each band by BSSID.
        Collections.sort(accessPoints, new Comparator<WifiChannelAnalyzer.AccessPoint>() {
            @Override
            public int compare(WifiChannelAnalyzer.AccessPoint first, WifiChannelAnalyzer.AccessPoint second) {
                boolean firstCurrent = sameBssid(first.bssid, currentBssid);
                boolean secondCurrent = sameBssid(second.bssid, currentBssid);
                if (firstCurrent != secondCurrent) {
                    return firstCurrent ? -1 : 1;
                }
                return Integer.compare(second.rssi, first.rssi);
            }
        });
        Set<String> labeledBssids = new HashSet<>();
        // Duplicate BSSIDs collapse in the set, so it can hold fewer than 18 entries even when
        // many access points are present.
        for (int index = 0; index < Math.min(MAX_LABELED_NODES, accessPoints.size()); index++) {
            labeledBssids.add(accessPoints.get(index).bssid);
        }

        // Keys must match the strings returned by bandForFrequency exactly. An access point whose
        // band string matches none of the four keys gets a null bucket and is left off the map.
        Map<String, List<WifiChannelAnalyzer.AccessPoint>> bands = new HashMap<>();
        bands.put("2.4 GHz", new ArrayList<WifiChannelAnalyzer.AccessPoint>());
        bands.put("5 GHz", new ArrayList<WifiChannelAnalyzer.AccessPoint>());
        bands.put("6 GHz", new ArrayList<WifiChannelAnalyzer.AccessPoint>());
        bands.put(
                "未知频段",
                new ArrayList<WifiChannelAnalyzer.AccessPoint>());
        for (WifiChannelAnalyzer.AccessPoint accessPoint : accessPoints) {
            List<WifiChannelAnalyzer.AccessPoint> bucket =
                    bands.get(WifiChannelAnalyzer.bandForFrequency(accessPoint.frequencyMhz));
            if (bucket != null) {
                bucket.add(accessPoint);
            }
        }

        List<SignalNode> nodes = new ArrayList<>();
        // Sectors in degrees: 5 GHz spans -35..75, 6 GHz spans 85..195 and 2.4 GHz spans 205..315.
        // The fourth bucket uses the whole circle, so its nodes can fall among the others.
        addBandNodes(nodes, bands.get("2.4 GHz"), 205D, 315D, currentBssid, labeledBssids);
        addBandNodes(nodes, bands.get("5 GHz"), -35D, 75D, currentBssid, labeledBssids);
        addBandNodes(nodes, bands.get("6 GHz"), 85D, 195D, currentBssid, labeledBssids);
        addBandNodes(nodes, bands.get("未知频段"),
                0D, 360D, currentBssid, labeledBssids);

        // Edges store indices into nodes, so nodes must not be reordered after this call.
        List<InterferenceEdge> edges = buildEdges(nodes);
        // Counts nodes without a label; max guards the case where labeled BSSIDs belonged to
        // access points dropped from the band buckets.
        return new SignalMap(nodes, edges, Math.max(0, nodes.size() - labeledBssids.size()));
    }

    public static SpatialMap estimateSpatialMap(List<SurveySample> source) {
        List<SurveySample> samples = source == null
                ? new ArrayList<SurveySample>()
                : new ArrayList<>(source);
        // The phone's current position is the last sample; with no samples it is the origin.
        float currentX = samples.isEmpty() ? 0f : samples.get(samples.size() - 1).xMeters;
        float currentY = samples.isEmpty() ? 0f : samples.get(samples.size() - 1).yMeters;
        float pathSpan = pathSpan(samples);
        // Early returns still carry the samples and span so the path can be drawn, with an empty
        // estimate list and a status text.
        if (samples.size() < 3) {
            return new SpatialMap(samples, Collections.<SpatialEstimate>emptyList(), currentX,
                    currentY, pathSpan,
                    "至少需要 3 个有效采样点");
        }
        // A nearly stationary survey cannot separate distance from direction, so fitting needs at
        // least 1.5 m between the two farthest samples.
        if (pathSpan < 1.5f) {
            return new SpatialMap(samples, Collections.<SpatialEstimate>emptyList(), currentX,
                    currentY, pathSpan,
                    "采样移动跨度不足 1.5 米");
        }

        Map<String, List<Observation>> observationsByBssid = collectObservations(samples);
        List<SpatialEstimate> estimates = new ArrayList<>();
        // Depends only on sample positions, so it is computed once and shared by every access
        // point's confidence.
        float geometryScore = surveyGeometryScore(samples);
        for (Map.Entry<String, List<Observation>> entry : observationsByBssid.entrySet()) {
            List<Observation> observations = entry.getValue();
            // Three readings are the minimum for fitting a 2-D position plus the reference offset.
            if (observations.size() < 3) {
                continue;
            }
            SpatialEstimate estimate = fitAccessPoint(observations, samples,
                    currentX, currentY, pathSpan, geometryScore);
            if (estimate != null) {
                estimates.add(estimate);
            }
        }
        // Highest confidence first; ties keep HashMap iteration order, which is not defined.
        Collections.sort(estimates, new Comparator<SpatialEstimate>() {
            @Override
            public int compare(SpatialEstimate first, SpatialEstimate second) {
                return Integer.compare(second.confidence, first.confidence);
            }
        });
        String status = estimates.isEmpty()
                ? "热点在有效采样点中出现次数不足"
                : "已估算 " + estimates.size()
                + " 个热点；方向与距离均为 RSSI 多点拟合";
        return new SpatialMap(samples, estimates, currentX, currentY, pathSpan, status);
    }

    /**
     * Returns the largest pairwise distance between samples, at O(n²) cost; it is zero for no
     * samples or one.
     */
    static float pathSpan(List<SurveySample> samples) {
        float span = 0f;
        for (int index = 0; index < samples.size(); index++) {
            for (int other = index + 1; other < samples.size(); other++) {
                span = Math.max(span, (float) Math.hypot(
                        samples.get(index).xMeters - samples.get(other).xMeters,
                        samples.get(index).yMeters - samples.get(other).yMeters));
            }
        }
        return span;
    }

    static float estimatedDistanceForRssi(int rssi) {
        // Example: -69 dBm gives (-45+69)/24 = 1, so 10 m, and -45 dBm gives 1 m. Readings
        // stronger than -30 or weaker than -100 are clipped first.
        int clippedRssi = Math.max(-100, Math.min(-30, rssi));
        double distance =
                Math.pow(10D, (-45D - clippedRssi) / (10D * PATH_LOSS_EXPONENT));
        // Final range is 0.4..60 m. -30 dBm would give about 0.24 m and is raised to 0.4; -100 dBm
        // would give about 196 m and is cut to 60.
        return (float) Math.max(0.4D, Math.min(60D, distance));
    }

    static boolean channelsInterfere(WifiChannelAnalyzer.AccessPoint first,
            WifiChannelAnalyzer.AccessPoint second) {
        String firstBand = WifiChannelAnalyzer.bandForFrequency(first.frequencyMhz);
        String secondBand = WifiChannelAnalyzer.bandForFrequency(second.frequencyMhz);
        // Access points in different bands never interfere, including those in the fallback band.
        if (!firstBand.equals(secondBand)) {
            return false;
        }
        int channelDistance = Math.abs(first.channel - second.channel);
        // 2.4 GHz channels count as overlapping up to four apart: channels 1 and 5 interfere, 1
        // and 6 do not. Other bands only count co-channel use.
        if ("2.4 GHz".equals(firstBand)) {
            return channelDistance <= 4;
        }
        return channelDistance == 0;
    }

    private static void addBandNodes(
            List<SignalNode> destination,
            List<WifiChannelAnalyzer.AccessPoint> accessPoints,
            double startAngleDegrees,
            double endAngleDegrees,
            String currentBssid,
            Set<String> labeledBssids) {
        if (accessPoints == null || accessPoints.isEmpty()) {
            return;
        }
        // Sorts the bucket in place by BSSID, so an access point keeps the same angle between
        // scans whatever its signal strength.
        Collections.sort(accessPoints, new Comparator<WifiChannelAnalyzer.AccessPoint>() {
            @Override
            public int compare(WifiChannelAnalyzer.AccessPoint first,
                    WifiChannelAnalyzer.AccessPoint second) {
                return first.bssid.compareTo(second.bssid);
            }
        });
        for (int index = 0; index < accessPoints.size(); index++) {
            // Spreads nodes evenly from the start to the end angle inclusive, and a lone node sits
            // mid-sector. Example: three 5 GHz nodes land at -35, 20 and 75 degrees.
            double ratio = accessPoints.size() == 1
                    ? 0.5D
                    : ((double) index / (accessPoints.size() - 1));
            double angle = Math.toRadians(
                    startAngleDegrees + (endAngleDegrees - startAngleDegrees) * ratio);
            WifiChannelAnalyzer.AccessPoint accessPoint = accessPoints.get(index);
            // The radius is in unit space, 0.20..0.92, not metres; the metre estimate goes in a
            // separate field.
            float radius = normalizedRadius(accessPoint.rssi);
            destination.add(new SignalNode(
                    accessPoint,
                    (float) (radius * Math.cos(angle)),
                    (float) (radius * Math.sin(angle)),
                    estimatedDistanceForRssi(accessPoint.rssi),
                    sameBssid(accessPoint.bssid, currentBssid),
                    labeledBssids.contains(accessPoint.bssid)));
        }
    }

    /**
     * Maps RSSI linearly to radius: -35 dBm or stronger gives 0.20, -95 or weaker gives 0.92, and
     * -65 gives 0.56.
     */
    private static float normalizedRadius(int rssi) {
        int clippedRssi = Math.max(-95, Math.min(-35, rssi));
        float strength = (clippedRssi + 35f) / (-60f);
        return 0.20f + strength * 0.72f;
    }

    private static List<InterferenceEdge> buildEdges(List<SignalNode> nodes) {
        List<InterferenceEdge> edges = new ArrayList<>();
        for (int index = 0; index < nodes.size(); index++) {
            for (int other = index + 1; other < nodes.size(); other++) {
                WifiChannelAnalyzer.AccessPoint first = nodes.get(index).accessPoint;
                WifiChannelAnalyzer.AccessPoint second = nodes.get(other).accessPoint;
                if (channelsInterfere(first, second)) {
                    // Strength is 100 plus the integer mean RSSI, clamped to 0..100; -60 and -70
                    // give 100 - 65 = 35. Integer division truncates toward zero.
                    int strength = Math.max(0, Math.min(100,
                            100 + ((first.rssi + second.rssi) / 2)));
                    edges.add(new InterferenceEdge(index, other, strength));
                }
            }
        }
        Collections.sort(edges, new Comparator<InterferenceEdge>() {
            @Override
            public int compare(InterferenceEdge first, InterferenceEdge second) {
                return Integer.compare(second.strength, first.strength);
            }
        });
        // Copies the sublist so the result holds no view onto the larger list.
        return edges.size() <= MAX_INTERFERENCE_EDGES
                ? edges : new ArrayList<>(edges.subList(0, MAX_INTERFERENCE_EDGES));
    }

    /**
     * One reading of one access point at one survey position.
     */
    private static final class Observation {
        private final float x;
        private final float y;
        private final int rssi;
        private final WifiChannelAnalyzer.AccessPoint accessPoint;

        private Observation(float x, float y, int rssi,
                WifiChannelAnalyzer.AccessPoint accessPoint) {
            this.x = x;
            this.y = y;
            this.rssi = rssi;
            this.accessPoint = accessPoint;
        }
    }

    /**
     * Groups readings by exact BSSID string, case-sensitive unlike sameBssid, and skips entries
     * with an empty BSSID. A BSSID listed twice in one sample yields two observations.
     */
    private static Map<String, List<Observation>> collectObservations(List<SurveySample> samples) {
        Map<String, List<Observation>> result = new HashMap<>();
        for (SurveySample sample : samples) {
            for (WifiChannelAnalyzer.AccessPoint accessPoint : sample.accessPoints) {
                if (accessPoint.bssid.isEmpty()) {
                    continue;
                }
                List<Observation> observations = result.get(accessPoint.bssid);
                if (observations == null) {
                    observations = new ArrayList<>();
                    result.put(accessPoint.bssid, observations);
                }
                observations.add(new Observation(
                        sample.xMeters, sample.yMeters, accessPoint.rssi, accessPoint));
            }
        }
        return result;
    }

    // Grid search over the padded survey area for the position that best fits the observed RSSI values.
    private static SpatialEstimate fitAccessPoint(
            List<Observation> observations,
            List<SurveySample> samples,
            float phoneX,
            float phoneY,
            float pathSpan,
            float geometryScore) {
        // The grid covers the sample rectangle widened on every side, so an access point outside
        // the walked area can still be placed.
        Bounds bounds = surveyBounds(samples, pathSpan);
        // The step gives about 37 columns across the padded width and is never finer than 0.35 m;
        // rows reuse it even if the area is taller. Example: samples spanning x 0..4 with span 4
        // are padded by 6, giving width 16 and a step of about 0.44 m.
        float step = Math.max(0.35f, (bounds.maxX - bounds.minX) / 36f);
        float bestX = 0f;
        float bestY = 0f;
        double bestResidual = Double.MAX_VALUE;
        // The half-step slack lets the last column reach maxX despite float accumulation error.
        for (float x = bounds.minX; x <= bounds.maxX + step / 2f; x += step) {
            for (float y = bounds.minY; y <= bounds.maxY + step / 2f; y += step) {
                double residual = modelResidual(observations, x, y);
                if (residual < bestResidual) {
                    bestResidual = residual;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        // True only if no grid cell produced a residual below the sentinel.
        if (bestResidual == Double.MAX_VALUE) {
            return null;
        }
        // Root-mean-square error per observation, in dB.
        float residualDb = (float) Math.sqrt(bestResidual / observations.size());
        float countScore = Math.min(1f, observations.size() / 6f);
        float spanScore = Math.min(1f, pathSpan / 5f);
        float fitScore = clamp(1f - residualDb / 12f, 0f, 1f);
        // Weighted blend clamped to 5..85. Example: 6 readings, a 5 m span, 3 dB error and
        // geometry 1 give 0.25+0.25+0.2625+0.15 = 0.9125, which rounds to 91 and is cut to 85.
        int confidence = Math.max(5, Math.min(85, Math.round(
                (countScore * 0.25f + spanScore * 0.25f + fitScore * 0.35f
                        + geometryScore * 0.15f) * 100f)));
        // Measured from the last sample position, not from the nearest observation.
        float distance = (float) Math.hypot(bestX - phoneX, bestY - phoneY);
        // The strongest reading supplies the access point record for the estimate; on a tie the
        // earliest reading is kept.
        Observation representative = observations.get(0);
        for (Observation observation : observations) {
            if (observation.rssi > representative.rssi) {
                representative = observation;
            }
        }
        return new SpatialEstimate(representative.accessPoint, bestX, bestY, distance,
                confidence, residualDb, observations.size());
    }

    // Sum of squared errors of a log-distance model whose reference level is fitted as the mean offset.
    private static double modelResidual(List<Observation> observations, float x, float y) {
        double[] predictions = new double[observations.size()];
        double referenceSum = 0D;
        for (int index = 0; index < observations.size(); index++) {
            Observation observation = observations.get(index);
            // The 0.35 m floor avoids log10(0) when a grid point sits on top of a sample.
            double distance = Math.max(0.35D, Math.hypot(x - observation.x, y - observation.y));
            // The slope is -10 × PATH_LOSS_EXPONENT, which is -24 dB per decade.
            predictions[index] = Math.log10(distance) * (-10D * PATH_LOSS_EXPONENT);
            referenceSum += observation.rssi - predictions[index];
        }
        // The mean of observed minus predicted is the least-squares reference level. The unknown
        // transmit power therefore drops out, and only the shape of the RSSI falloff is compared.
        double offset = referenceSum / observations.size();
        double residual = 0D;
        for (int index = 0; index < observations.size(); index++) {
            double predicted = predictions[index] + offset;
            double difference = observations.get(index).rssi - predicted;
            residual += difference * difference;
        }
        return residual;
    }

    private static Bounds surveyBounds(List<SurveySample> samples, float pathSpan) {
        // Requires a non-empty list; callers reach this only with at least three samples.
        float minX = samples.get(0).xMeters;
        float maxX = minX;
        float minY = samples.get(0).yMeters;
        float maxY = minY;
        for (SurveySample sample : samples) {
            minX = Math.min(minX, sample.xMeters);
            maxX = Math.max(maxX, sample.xMeters);
            minY = Math.min(minY, sample.yMeters);
            maxY = Math.max(maxY, sample.yMeters);
        }
        // Padding is 1.5 × span, clamped to 4..12 m: a 2 m span pads by 4 and a 10 m span by 12.
        float padding = Math.max(4f, Math.min(12f, pathSpan * 1.5f));
        return new Bounds(minX - padding, maxX + padding, minY - padding, maxY + padding);
    }

    // Ratio of the principal axes of the sample spread; 0 for a straight line, 1 for a well spread area.
    private static float surveyGeometryScore(List<SurveySample> samples) {
        float centerX = 0f;
        float centerY = 0f;
        for (SurveySample sample : samples) {
            centerX += sample.xMeters;
            centerY += sample.yMeters;
        }
        centerX /= samples.size();
        centerY /= samples.size();
        double sxx = 0D;
        double syy = 0D;
        double sxy = 0D;
        for (SurveySample sample : samples) {
            double dx = sample.xMeters - centerX;
            double dy = sample.yMeters - centerY;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        double trace = sxx + syy;
        // All samples at one point means no spread.
        if (trace <= 0D) {
            return 0f;
        }
        double determinant = Math.max(0D, sxx * syy - sxy * sxy);
        // Takes the eigenvalues of the 2×2 scatter matrix from its trace and determinant; max(0,
        // ...) absorbs small negative rounding errors.
        double discriminant = Math.sqrt(Math.max(0D, trace * trace - 4D * determinant));
        double largeEigenvalue = (trace + discriminant) / 2D;
        double smallEigenvalue = (trace - discriminant) / 2D;
        if (largeEigenvalue <= 0D) {
            return 0f;
        }
        // The square root of the eigenvalue ratio is the ratio of spread along the two axes.
        // Scaling by 3 means a minor spread of one third of the major already scores 1.
        return clamp((float) (Math.sqrt(smallEigenvalue / largeEigenvalue) * 3D), 0f, 1f);
    }

    /**
     * False if either value is null or the first is empty, so an empty currentBssid never marks a
     * node as current; the comparison ignores case.
     */
    private static boolean sameBssid(String first, String second) {
        return first != null && second != null && !first.isEmpty()
                && first.equalsIgnoreCase(second);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static final class Bounds {
        private final float minX;
        private final float maxX;
        private final float minY;
        private final float maxY;

        private Bounds(float minX, float maxX, float minY, float maxY) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
        }
    }

    /**
     * Result of buildSignalMap; the list fields are read-only views.
     */
    public static final class SignalMap {
        public final List<SignalNode> nodes;
        public final List<InterferenceEdge> edges;
        public final int unlabeledNodeCount;

        SignalMap(List<SignalNode> nodes, List<InterferenceEdge> edges, int unlabeledNodeCount) {
            this.nodes = Collections.unmodifiableList(nodes);
            this.edges = Collections.unmodifiableList(edges);
            this.unlabeledNodeCount = unlabeledNodeCount;
        }
    }

    /**
     * x and y are in unit radius space; labelVisible reflects the top-18 selection.
     */
    public static final class SignalNode {
        public final WifiChannelAnalyzer.AccessPoint accessPoint;
        public final float x;
        public final float y;
        public final float estimatedDistanceMeters;
        public final boolean current;
        public final boolean labelVisible;

        SignalNode(WifiChannelAnalyzer.AccessPoint accessPoint, float x, float y,
                float estimatedDistanceMeters, boolean current, boolean labelVisible) {
            this.accessPoint = accessPoint;
            this.x = x;
            this.y = y;
            this.estimatedDistanceMeters = estimatedDistanceMeters;
            this.current = current;
            this.labelVisible = labelVisible;
        }
    }

    /**
     * Node indices point into SignalMap.nodes; strength is 0..100.
     */
    public static final class InterferenceEdge {
        public final int firstNode;
        public final int secondNode;
        public final int strength;

        InterferenceEdge(int firstNode, int secondNode, int strength) {
            this.firstNode = firstNode;
            this.secondNode = secondNode;
            this.strength = strength;
        }
    }

    /**
     * A phone position in metres with the access points seen there; the list is copied and
     * wrapped, and null becomes empty.
     */
    public static final class SurveySample {
        public final float xMeters;
        public final float yMeters;
        public final List<WifiChannelAnalyzer.AccessPoint> accessPoints;

        public SurveySample(float xMeters, float yMeters,
                List<WifiChannelAnalyzer.AccessPoint> accessPoints) {
            this.xMeters = xMeters;
            this.yMeters = yMeters;
            this.accessPoints = accessPoints == null
                    ? Collections.<WifiChannelAnalyzer.AccessPoint>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(accessPoints));
        }
    }

    /**
     * Confidence is 5..85, and residualDb is the RMS fit error at the chosen grid point.
     */
    public static final class SpatialEstimate {
        public final WifiChannelAnalyzer.AccessPoint accessPoint;
        public final float xMeters;
        public final float yMeters;
        public final float distanceFromPhoneMeters;
        public final int confidence;
        public final float residualDb;
        public final int observationCount;

        SpatialEstimate(WifiChannelAnalyzer.AccessPoint accessPoint, float xMeters, float yMeters,
                float distanceFromPhoneMeters, int confidence, float residualDb,
                int observationCount) {
            this.accessPoint = accessPoint;
            this.xMeters = xMeters;
            this.yMeters = yMeters;
            this.distanceFromPhoneMeters = distanceFromPhoneMeters;
            this.confidence = confidence;
            this.residualDb = residualDb;
            this.observationCount = observationCount;
        }
    }

    public static final class PathPoint {
        public final float xMeters;
        public final float yMeters;
        public final float distanceMeters;
        public final long timestampNanos;

        public PathPoint(float xMeters, float yMeters, float distanceMeters, long timestampNanos) {
            this.xMeters = xMeters;
            this.yMeters = yMeters;
            this.distanceMeters = distanceMeters;
            this.timestampNanos = timestampNanos;
        }
    }

    /**
     * currentX and currentY are the last sample's position; status holds the text chosen in
     * estimateSpatialMap.
     */
    public static final class SpatialMap {
        public final List<SurveySample> samples;
        public final List<SpatialEstimate> estimates;
        public final float currentX;
        public final float currentY;
        public final float pathSpanMeters;
        public final String status;

        SpatialMap(List<SurveySample> samples, List<SpatialEstimate> estimates, float currentX,
                float currentY, float pathSpanMeters, String status) {
            this.samples = Collections.unmodifiableList(samples);
            this.estimates = Collections.unmodifiableList(estimates);
            this.currentX = currentX;
            this.currentY = currentY;
            this.pathSpanMeters = pathSpanMeters;
            this.status = status;
        }
    }
}
