/*
 * Converts speed values kept internally in Mbps into display text, either in Mbps or MB/s, with
 * negative values treated as unknown.
 */
package com.briravio.wifiwatcher;

import java.util.Locale;

/** Formats internal Mbps measurements in the user's selected display unit. */
public final class SpeedUnitFormatter {
    private SpeedUnitFormatter() { }

    /** Returns the short unit label shown after a speed value. */
    public static String unit(boolean megabytesSelected) {
        return megabytesSelected ? "MB/s" : "Mbps";
    }

    /** Formats one speed value and appends its short unit. Negative values render as "--". */
    public static String format(double mbps, boolean megabytesSelected) {
        if (mbps < 0) return "--";
        return formatNumber(mbps, megabytesSelected) + " " + unit(megabytesSelected);
    }

    /** Formats only the numeric portion. */
    public static String formatNumber(double mbps, boolean megabytesSelected) {
        double displayValue = displayValue(mbps, megabytesSelected);
        if (displayValue < 0) return "--";
        // Locale.US keeps a dot decimal separator on every device, and one decimal place is shown,
        // so 12.345 becomes "12.3".
        return String.format(Locale.US, "%.1f", displayValue);
    }

    /** Converts Mbps to MB/s when selected; negative values are returned unchanged. */
    public static double displayValue(double mbps, boolean megabytesSelected) {
        if (mbps < 0) return mbps;
        // A byte is eight bits, so 100 Mbps is shown as 12.5 MB/s.
        return megabytesSelected ? mbps / 8.0 : mbps;
    }
}
