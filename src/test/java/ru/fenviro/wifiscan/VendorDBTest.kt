/*
 * Checks VendorDB's lookups over res/raw/vendors by address, by vendor and by search text, its raw
 * file reader, the VendParams text helpers, and the AppPreferences defaults for scan time, theme
 * and the advert switch.
 */
package ru.fenviro.wifiscan

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fenviro.wifiscan.utils.AppPreferences
import ru.fenviro.wifiscan.vendor.VendParams
import ru.fenviro.wifiscan.vendor.VendorDB

/** Job 16 (vendor lookup over res/raw/vendors) and the data rules under it. */
@RunWith(RobolectricTestRunner::class)
class VendorDBTest {
    private val res = RuntimeEnvironment.getApplication().resources
    /**
     * Built anew for each test from the application's resources, since JUnit makes a new test
     * object for each method.
     */
    private val db = VendorDB(res)
    private val apple = "APPLE, INC."

    @Test
    fun bssidGivesVendorAndVendorGivesPrefixes() {
        // Lookup goes by the first three bytes, in either letter case. An unknown prefix and an
        // empty address both give an empty string rather than null.
        assertEquals(apple, db.findVendorByMac("00:03:93:12:34:56"))
        assertEquals("RASPBERRY PI FOUNDATION", db.findVendorByMac("b8:27:eb:aa:bb:cc"))
        assertEquals("", db.findVendorByMac("FE:DC:BA:98:76:54"))
        assertEquals("", db.findVendorByMac(""))
        assertEquals(listOf("00:03:93", "00:05:02", "00:0A:27", "00:0A:95"), db.findMacsByVendor(apple))
        assertEquals(emptyList<String>(), db.findMacsByVendor("Nobody"))
        assertEquals(emptyList<String>(), db.findMacsByVendor(" "))
    }

    @Test
    fun smartFindByNameFragmentOrPrefix() {
        // A query may be a name fragment, or hex digits with or without colons. "0003" gives three
        // vendors whose prefixes start with 00:03.
        assertEquals(listOf("NETGEAR"), db.smartFindVendors("NETG"))
        assertEquals(listOf(apple), db.smartFindVendors("000393"))
        assertEquals(listOf(apple), db.smartFindVendors("00:03:93"))
        // an odd length keeps its last digit: "00039" looks for "00:03:9"
        assertEquals(listOf(apple), db.smartFindVendors("00039"))
        assertEquals(setOf(apple, "ARRIS GROUP, INC.", "MICROSOFT CORPORATION"), db.smartFindVendors("0003").toSet())
        assertEquals(emptyList<String>(), db.smartFindVendors("no such vendor"))
    }

    @Test
    fun readFileGivesWholeRawFileOrEmpty() {
        val raw = res.openRawResource(R.raw.vendors).use { it.readBytes() }
        assertEquals(String(raw), db.readFile(res, R.raw.vendors))
        // Id 0 names no resource, and the reader gives an empty string instead of throwing.
        assertEquals("", db.readFile(res, 0))
    }

    @Test
    fun vendParamsCleanAndFormatEdges() {
        // clean upper-cases its input, drops colons and keeps at most six hex digits. toMacAddress
        // wraps fewer than six digits in stars and otherwise writes the first six as three pairs.
        assertEquals("", VendParams.clean(null))
        assertEquals("AB", VendParams.clean("a:b"))
        assertEquals("AABBCC", VendParams.clean("aa:bb:cc:dd:ee"))
        assertEquals("", VendParams.toMacAddress(null))
        assertEquals("*AB*", VendParams.toMacAddress("AB"))
        assertEquals("AA:BB:CC", VendParams.toMacAddress("AABBCCDD"))
    }

    @Test
    fun preferencesDefaultsThemeAndAdvertSwitch() {
        val prefs = AppPreferences.instance
        assertEquals(2000L, prefs.getScanTime())
        assertEquals(R.style.DarkTheme, prefs.getTheme())
        prefs.setTheme("LIGHT")
        assertEquals(R.style.LightTheme, prefs.getTheme())
        // An unknown theme name such as BLUE falls back to the dark theme.
        prefs.setTheme("BLUE")
        assertEquals(R.style.DarkTheme, prefs.getTheme())
        assertTrue(prefs.canShowAdv())
        prefs.setAdvertOff()
        assertFalse(prefs.canShowAdv())
    }
}
