/*
 * Vendor lookup by MAC: locally administered addresses, the 36-, 28- and 24-bit prefixes with the
 * most specific first, and the bundled assets/mac_vendors.tsv over the built-in table.
 */
package com.briravio.wifiwatcher;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OuiDatabaseTest {
    @Test
    public void mostSpecificPrefixWinsAndTheBundledTableComesFirst() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("随机 MAC", OuiDatabase.vendorForMac(context, "DA:A1:19:00:00:01"));
        assertEquals("未知厂商", OuiDatabase.vendorForMac(context, "00:1B:C5:00:10"));
        assertEquals("OpenRB.com, Direct SIA", OuiDatabase.vendorForMac(context, "00:1B:C5:00:10:AA"));
        assertEquals("KoolPOS Inc.", OuiDatabase.vendorForMac(context, "00-55-da-1f-00-00"));
        assertEquals("IEEE Registration Authority",
                OuiDatabase.vendorForMac(context, "00:1B:C5:55:00:01"));
        assertEquals("Raspberry Pi Foundation", OuiDatabase.vendorForMac(context, "B8:27:EB:01:02:03"));
        assertEquals("Google", OuiDatabase.vendorForMac(context, "00:1A:11:00:00:00"));
    }
}
