/*
 * Maps a MAC address to a vendor name by hexadecimal prefix. A built-in table is filled when the
 * class loads. On the first lookup that has a Context, entries from an assets TSV file are added
 * on top of it, once per process. Lookups normalize the address, report locally administered
 * addresses as random, then try 36-, 28- and 24-bit prefixes.
 */
package com.briravio.wifiwatcher;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local MAC vendor (OUI) lookup.
 */
public final class OuiDatabase {

    /**
     * Keys are uppercase hex prefixes without separators, 6, 7 or 9 digits long; the asset loader
     * adds to this same map, so it is concurrent for lookups made while another thread loads.
     */
    private static final Map<String, String> VENDORS = new ConcurrentHashMap<>(buildVendors());

    /**
     * Volatile so the unlocked check in loadOfficialDatabase sees a load finished on another
     * thread.
     */
    private static volatile boolean officialDatabaseLoaded;
    private static final Object LOAD_LOCK = new Object();

    private OuiDatabase() {}

    public static String vendorForMac(Context context, String mac) {
        if (mac == null || mac.length() < 8 || mac.equalsIgnoreCase("未知")) return "未知厂商";
        // Strips both separator styles, so "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF".
        String raw = mac.replace(":", "").replace("-", "").toUpperCase(Locale.US);
        // Requires exactly 12 hex digits after stripping; longer or non-hex input is rejected.
        if (raw.length() < 12 || !raw.matches("[0-9A-F]{12}")) return "未知厂商";

        try {
            int firstByte = Integer.parseInt(raw.substring(0, 2), 16);
            // Bit 0x02 of the first octet marks a locally administered address. For example, first
            // byte DA = 11011010 in binary has that bit set, so it is reported as random.
            if ((firstByte & 0x02) != 0) return "随机 MAC";
        } catch (NumberFormatException ignored) {
            return "未知厂商";
        }

        // Without a Context only the built-in table is used, and the load flag stays unset so a
        // later call with a Context still loads the file.
        loadOfficialDatabase(context);
        String vendor = lookupLongestPrefix(raw);
        return vendor != null ? vendor : "未知厂商";
    }

    /**
     * Assignments may use 24, 28, or 36 bits.  Try the most specific prefixes first.
     */
    private static String lookupLongestPrefix(String rawMac) {
        // 9, 7 and 6 hex digits correspond to 36, 28 and 24 bits, since each hex digit holds 4
        // bits.
        int[] keyLengths = {9, 7, 6};
        for (int keyLength : keyLengths) {
            String vendor = VENDORS.get(rawMac.substring(0, keyLength));
            if (vendor != null && !vendor.isEmpty()) return vendor;
        }
        return null;
    }

    /** Loads the bundled tab-separated vendor table from assets once. */
    private static void loadOfficialDatabase(Context context) {
        // A null Context returns without setting the flag, so loading can still happen later.
        if (officialDatabaseLoaded || context == null) return;
        synchronized (LOAD_LOCK) {
            if (officialDatabaseLoaded) return;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getApplicationContext().getAssets().open("mac_vendors.tsv"),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // Skips lines with no tab, a tab in the first position or a tab as the last
                    // character.
                    if (tab <= 0 || tab >= line.length() - 1) continue;
                    String prefix = line.substring(0, tab).trim().toUpperCase(Locale.US);
                    String vendor = line.substring(tab + 1).trim();
                    // Prefixes of any other length are ignored, and file entries replace built-in
                    // entries with the same key.
                    if ((prefix.length() == 6 || prefix.length() == 7 || prefix.length() == 9)
                            && !vendor.isEmpty()) {
                        VENDORS.put(prefix, vendor);
                    }
                }
            } catch (Exception ignored) {
                // Fall back to the built-in table.
            }
            // Set even when the asset could not be read, so a missing or unreadable file is not
            // retried.
            officialDatabaseLoaded = true;
        }
    }

    private static Map<String, String> buildVendors() {
        HashMap<String, String> map = new HashMap<>();
        add(map, "00:1A:11", "Google");
        add(map, "3C:5A:B4", "小米");
        add(map, "28:6C:07", "小米");
        add(map, "50:64:2B", "小米");
        add(map, "AC:84:C6", "华为");
        add(map, "14:51:20", "华为");
        add(map, "24:5F:9F", "华为");
        add(map, "48:46:F1", "华为");
        add(map, "F0:18:98", "华为");
        add(map, "A8:9C:ED", "Apple");
        add(map, "F0:DB:F8", "Apple");
        add(map, "C4:84:66", "Apple");
        add(map, "C8:BC:C8", "Apple");
        add(map, "00:16:6C", "Samsung");
        add(map, "8C:71:F8", "Samsung");
        add(map, "50:01:BB", "OPPO");
        add(map, "A4:50:46", "vivo");
        add(map, "14:13:33", "TP-Link");
        add(map, "50:C7:BF", "TP-Link");
        add(map, "F8:C9:03", "TP-Link");
        add(map, "AC:9E:17", "ASUS");
        add(map, "2C:FD:A1", "华硕");
        add(map, "6C:4B:90", "LiteON");
        add(map, "A0:D3:65", "Intel");
        add(map, "74:13:EA", "Intel");
        add(map, "00:E0:4C", "Realtek");
        add(map, "24:4B:03", "Espressif");
        add(map, "30:AE:A4", "Espressif");
        add(map, "BC:FF:4D", "Espressif");
        add(map, "00:17:88", "飞利浦");
        add(map, "00:12:12", "海康威视");
        add(map, "C0:56:E3", "大华");
        add(map, "3C:52:82", "联想");
        add(map, "B4:2E:99", "戴尔");
        add(map, "3C:22:FB", "惠普");
        add(map, "F8:0D:AC", "惠普");
        add(map, "5C:C3:36", "IT设备");
        add(map, "00:0C:29", "VMware");
        add(map, "00:50:56", "VMware");
        add(map, "08:00:27", "VirtualBox");
        add(map, "00:25:00", "Apple");
        add(map, "00:1B:63", "Apple");
        add(map, "F4:F5:D8", "Nintendo");
        add(map, "7C:BB:8A", "Sony");
        add(map, "FC:F1:36", "LG");
        add(map, "00:09:18", "HTC");
        add(map, "40:4E:36", "OnePlus");
        add(map, "94:65:2D", "魅族");
        add(map, "B8:27:EB", "Raspberry Pi");
        add(map, "DC:A6:32", "Raspberry Pi");
        add(map, "E4:5F:01", "Raspberry Pi");
        add(map, "00:1E:06", "Cisco");
        add(map, "00:1D:7E", "Cisco");
        add(map, "00:26:BB", "Apple");
        add(map, "00:03:93", "Apple");
        add(map, "D8:3A:DD", "Google");
        add(map, "18:B4:30", "Google");
        return map;
    }

    private static void add(Map<String, String> map, String prefix, String vendor) {
        // Stores the prefix without colons in uppercase, so "aa:bb:cc" is stored as "AABBCC" to
        // match the keys that vendorForMac looks up.
        map.put(prefix.replace(":", "").toUpperCase(Locale.US), vendor);
    }
}
