/*
 * Tests WiFiHelper's channel table, the channels a scan result covers, its frequency, distance and
 * level conversions, its capability parsing, and the cached scan list as filtered by FilterHelper.
 * The filter flags live in a shared singleton. resetFilters therefore runs before each test and
 * again inside each kept() check, so that one change never leaks into the next.
 */
package ru.fenviro.wifiscan

import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiHelper

/**
 * The channel table rules. A fresh helper is used: the application's init runs once per test, and
 * each run appends the table again to the process-wide WiFiHelper.instance.
 */
@RunWith(RobolectricTestRunner::class)
class WiFiHelperTest {
    /**
     * JUnit makes a new test object for each method, so each test gets its own helper holding a
     * single copy of the table.
     */
    private val helper = WiFiHelper().apply { init(RuntimeEnvironment.getApplication()) }

    @Before fun setUp() = resetFilters()

    @Test
    fun channelLookupsAndBandEdges() = with(helper) {
        assertEquals(6, getChannelByFrequency(2437)!!.channelNumber)
        assertNull(getChannelByFrequency(5000))
        assertEquals(5745, getChannelByNumber(149)!!.frequency)
        assertNull(getChannelByNumber(15))
        // Neighbours follow the table within a band. Channels 1 and 36 have none before them, 14
        // and 165 have none after, and 64 and 149 step over the gaps to 100 and 140.
        assertNull(getPrevChan(getChannelByNumber(1)!!))
        assertNull(getNextChan(getChannelByNumber(14)!!))
        assertNull(getPrevChan(getChannelByNumber(36)!!))
        assertNull(getNextChan(getChannelByNumber(165)!!))
        assertEquals(100, getNextChan(getChannelByNumber(64)!!)!!.channelNumber)
        assertEquals(140, getPrevChan(getChannelByNumber(149)!!)!!.channelNumber)
        assertEquals(2, getNextChan(getChannelByNumber(1)!!)!!.channelNumber)
    }

    @Test
    fun channelsFromScanSpanTheBondedBlock() = with(helper) {
        // Given only a frequency, a result covers its own channel. 5180 with centre 5190 is 40
        // MHz, covering 36 and 40, and centre 5210 is 80 MHz, covering 36 to 48. On 2.4 GHz
        // channels are 5 MHz apart, so 2412 with centre 2422 covers 1 to 5. A primary frequency
        // not in the table gives nothing.
        assertEquals(listOf(36), getChannelsFromScan(scanResult("a", "b", "", -50, 5180)))
        // 40 and 80 MHz with the primary at the low end of the block
        assertEquals(listOf(36, 40), getChannelsFromScan(scanResult("a", "b", "", -50, 5180, 5190)))
        assertEquals(listOf(36, 40, 44, 48), getChannelsFromScan(scanResult("a", "b", "", -50, 5180, 5210)))
        assertEquals(listOf(1, 2, 3, 4, 5), getChannelsFromScan(scanResult("a", "b", "", -50, 2412, 2422)))
        assertEquals(emptyList<Int>(), getChannelsFromScan(scanResult("a", "b", "", -50, 5000, 5210)))
    }

    @Test
    fun frequencyDistanceAndSignalLevel() = with(helper) {
        assertEquals(1f, freqToChannel(2412))
        assertEquals(14f, freqToChannel(2484))
        assertEquals(36f, freqToChannel(5180))
        assertEquals(149f, freqToChannel(5745))
        // At one frequency, the two distances differ tenfold for a 20 dB drop, and the same level
        // gives a shorter distance at 5 GHz.
        assertEquals(9.8, calculateDistance(-60, 2437), 0.05)
        assertEquals(98.0, calculateDistance(-80, 2437), 0.5)
        assertTrue(calculateDistance(-60, 5180) < calculateDistance(-60, 2437))
        // The asserted levels fit (rssi + 100) * 4 / 45 truncated, with -100 and below giving 0
        // and -55 and above giving 4. For example, -70 gives 120 / 45 = 2 and -56 gives 176 / 45 =
        // 3.
        assertEquals(0, calculateSignalLevel(-100, 5))
        assertEquals(0, calculateSignalLevel(-120, 5))
        assertEquals(2, calculateSignalLevel(-70, 5))
        assertEquals(3, calculateSignalLevel(-56, 5))
        assertEquals(4, calculateSignalLevel(-55, 5))
        assertEquals(4, calculateSignalLevel(-30, 5))
    }

    @Test
    fun securitySplitsCapabilityTokens() = with(helper) {
        // Each bracket's dash-separated parts are taken in upper case and ESS is dropped, so an
        // empty string or ESS alone gives no tokens.
        assertEquals(listOf("WPA2", "PSK", "CCMP"), getSecurity("[WPA2-PSK-CCMP][ESS]"))
        assertEquals(listOf("WEP", "WPS"), getSecurity("[wep][wps]"))
        assertEquals(emptyList<String>(), getSecurity("[ESS]"))
        assertEquals(emptyList<String>(), getSecurity(""))
    }

    @Test
    fun cacheFilterredAppliesEachFilter() {
        grantLocation()
        radio(
            scanResult("Open", "00:03:93:00:00:01", "[ESS]", -60, 2412),
            scanResult("Wep", "00:03:93:00:00:02", "[WEP][ESS]", -70, 2437),
            scanResult("Wpa", "00:00:0C:00:00:03", "[WPA-PSK-TKIP][ESS]", -80, 5180),
            scanResult("Wpa2", "00:00:0C:00:00:04", "[WPA2-PSK-CCMP][WPS][ESS]", -45, 5745),
            scanResult("Odd", "00:00:0C:00:00:05", "[ESS]", -60, 5000)
        )
        // The list is read once. Each kept() call then changes only the filters and reads the
        // cache again, which shows that filters act on what is read, not on the scan. Odd, at 5000
        // MHz, is never kept, because no table channel has that frequency.
        helper.getWiFiList()
        fun kept(filter: FilterHelper.() -> Unit): String {
            resetFilters()
            FilterHelper.instance.filter()
            return helper.getCacheFilterred().joinToString(",") { it.SSID }
        }
        assertEquals("Open,Wep,Wpa,Wpa2", kept {})
        assertEquals("Open,Wep,Wpa,Wpa2", kept { MAX_SIGNAL = -50; MIN_SIGNAL = -100 })
        // MAX_SIGNAL -55 drops Wpa2 at -45, and MIN_SIGNAL -75 drops Wpa at -80.
        assertEquals("Open,Wep,Wpa", kept { MAX_SIGNAL = -55 })
        assertEquals("Open,Wep,Wpa2", kept { MIN_SIGNAL = -75 })
        // Open has only [ESS], so it counts as having no security. Wpa2 carries [WPS], so turning
        // WPS off removes it.
        assertEquals("Wep,Wpa,Wpa2", kept { SECURITY_NONE = false })
        assertEquals("Open,Wep,Wpa", kept { SECURITY_WPS = false })
        assertEquals("Open,Wpa,Wpa2", kept { SECURITY_WEP = false })
        assertEquals("Open,Wep,Wpa2", kept { SECURITY_WPA = false })
        assertEquals("Open,Wep,Wpa", kept { SECURITY_WPA2 = false })
        // Name and BSSID filters match a fragment in any letter case: "wp" finds Wpa and Wpa2, and
        // "0c:00:00:03" finds 00:00:0C:00:00:03.
        assertEquals("Wpa,Wpa2", kept { SSID = "wp" })
        assertEquals("Wpa", kept { BSSID = "0c:00:00:03" })
        // Open and Wep are on 2.4 GHz; Wpa and Wpa2 are on 5 GHz.
        assertEquals("Wpa,Wpa2", kept { MHZ2 = false })
        assertEquals("Open,Wep", kept { MHZ5 = false })
    }
}
