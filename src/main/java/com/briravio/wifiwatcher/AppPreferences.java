/*
 * Reads and writes the app's few user settings in one private SharedPreferences file, keeping key
 * names and defaults together. Auto-scan on Wi-Fi change defaults to on, the device view defaults
 * to list mode, and the megabytes-per-second speed unit defaults to off.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {
    public static final String FILE_NAME = "settings";
    public static final String KEY_AUTO_SCAN_ON_WIFI_CHANGE = "auto_scan_on_wifi_change";
    public static final String KEY_DEVICE_VIEW_MODE = "device_view_mode";
    public static final String KEY_SPEED_IN_MEGABYTES_PER_SECOND =
            "speed_in_megabytes_per_second";
    public static final String VIEW_MODE_LIST = "list";
    public static final String VIEW_MODE_TOPOLOGY = "topology";

    private AppPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean autoScanOnWifiChange(Context context) {
        return get(context).getBoolean(KEY_AUTO_SCAN_ON_WIFI_CHANGE, true);
    }

    /**
     * Any stored value other than the topology constant, including an unknown string, reads as
     * list mode.
     */
    public static boolean topologyMode(Context context) {
        return VIEW_MODE_TOPOLOGY.equals(get(context).getString(KEY_DEVICE_VIEW_MODE,
                VIEW_MODE_LIST));
    }

    /**
     * apply() writes to disk asynchronously, but later reads through get() see the new value at
     * once.
     */
    public static void setTopologyMode(Context context, boolean enabled) {
        get(context).edit()
                .putString(KEY_DEVICE_VIEW_MODE, enabled ? VIEW_MODE_TOPOLOGY
                        : VIEW_MODE_LIST)
                .apply();
    }

    public static boolean speedInMegabytesPerSecond(Context context) {
        return get(context).getBoolean(KEY_SPEED_IN_MEGABYTES_PER_SECOND, false);
    }

    public static void setSpeedInMegabytesPerSecond(Context context, boolean enabled) {
        get(context).edit()
                .putBoolean(KEY_SPEED_IN_MEGABYTES_PER_SECOND, enabled)
                .apply();
    }
}
