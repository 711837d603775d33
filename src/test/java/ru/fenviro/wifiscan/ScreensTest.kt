/*
 * Drives the settings, vendor list, LAN info and advert-bearing screens through Robolectric, with
 * the shared singletons reset by newProcess before each test. Helpers set the radio's DhcpInfo,
 * broadcast connectivity changes, lay out RecyclerViews so their rows exist, and open MainActivity
 * on a tab to reach its banner. Advert loads fail in the test environment, and several tests rest
 * on that failure: it turns adverts off in settings, hides the rating banner and lets back leave
 * the vendor and LAN screens. Every controller started is recorded and closed after the test.
 */
package ru.fenviro.wifiscan

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ru.fenviro.wifiscan.ui.activity.LanInfoActivity
import ru.fenviro.wifiscan.ui.activity.MainActivity
import ru.fenviro.wifiscan.ui.activity.SettingsActivity
import ru.fenviro.wifiscan.ui.activity.VendorsActivity
import ru.fenviro.wifiscan.ui.adapters.LANListAdapter
import ru.fenviro.wifiscan.ui.adapters.VendorsListAdapter
import ru.fenviro.wifiscan.utils.AppPreferences

/** Jobs 10 (settings), 11 (vendors), 12 (LAN neighbours) and 15 (adverts) through the real screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val prefs get() = AppPreferences.instance

    private fun <T : Activity> start(c: Class<T>): T =
        Robolectric.buildActivity(c).setup().also { controllers.add(it) }.get()

    /**
     * Runs only what is already due on the paused main looper; the clock does not move.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** DhcpInfo holds addresses little-endian: ip(192, 168, 1, 10) == 0x0A01A8C0. */
    private fun ip(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)

    private fun dhcp(address: Int, mask: Int, dns1: Int = 0, dns2: Int = 0) {
        // Wi-Fi is switched on as well, since the LAN screen treats Wi-Fi off as having no
        // network.
        wifiManager().isWifiEnabled = true
        shadowOf(wifiManager()).setDhcpInfo(DhcpInfo().apply { ipAddress = address; netmask = mask; this.dns1 = dns1; this.dns2 = dns2 })
    }

    private fun wifiChanged(a: Activity, type: Int) {
        // The extra is put under its plain key, networkType. Only a Wi-Fi type makes the LAN
        // screen rescan, and idle delivers the broadcast.
        a.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", type))
        idle()
    }

    private fun <V : View> Activity.v(id: Int) = findViewById<V>(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    /** Lays the list out as the screen would and returns the views of its rows. */
    private fun rows(list: RecyclerView): List<View> {
        // Exact specs, wide and tall enough that the rows the tests look at are bound and attached
        // as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Before fun setUp() = newProcess()

    @After fun tearDown() = controllers.forEach { it.pause().stop().destroy() }

    @Test
    fun settingsStoredShownAndAdvertsTurnedOff() {
        val a = start(SettingsActivity::class.java)
        // Progress p stores (p + 1) seconds: 4 gives 5000 ms here, and 10000 ms reads back as 9
        // below.
        a.v<SeekBar>(R.id.intervalSeekbar).progress = 4
        assertEquals(5000L, prefs.getScanTime())
        assertEquals("Scan interval: 5 s", a.text(R.id.txtScanInterval))
        a.v<Switch>(R.id.wifiOnSwitcher).performClick()
        a.v<Switch>(R.id.wifiOffSwitcher).performClick()
        a.v<Switch>(R.id.keepOnSwitcher).performClick()
        assertTrue(prefs.getAutoStartWiFi() && prefs.getAutoEndWiFi() && prefs.getKeepScreen())

        // on resume the screen shows what is stored and keeps the screen on
        prefs.setAutoEndWiFi(false)
        prefs.setScanTime(10000)
        controllers[0].pause().resume()
        assertEquals(9, a.v<SeekBar>(R.id.intervalSeekbar).progress)
        assertTrue(a.v<Switch>(R.id.wifiOnSwitcher).isChecked)
        assertFalse(a.v<Switch>(R.id.wifiOffSwitcher).isChecked)
        // The settings screen applies keep-screen-on to its own window too.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // disable adverts: the wait dialog and a rewarded load, whose failure turns adverts off
        assertEquals(a.getString(R.string.settings_need_to_watch_ads), a.text(R.id.txtAdvStatus))
        a.v<View>(R.id.btnDisableAdv).performClick()
        val wait = ShadowDialog.getLatestDialog()
        assertTrue(wait.isShowing)
        // The load fails only while the looper idles, and only then does the dialog close and the
        // status text change.
        idle()
        assertFalse(wait.isShowing)
        assertFalse(prefs.canShowAdv())
        assertEquals(a.getString(R.string.settnigs_ads_disabled), a.text(R.id.txtAdvStatus))
        // once off, the button does nothing
        a.v<View>(R.id.btnDisableAdv).performClick()
        assertFalse(wait.isShowing)
    }

    @Test
    fun vendorsSearchByNameAndPrefixWithAdvertRow() {
        val a = start(VendorsActivity::class.java)
        val list = a.v<RecyclerView>(R.id.vendorRecycler)
        val items = { (list.adapter as VendorsListAdapter).items }
        // While adverts are allowed, the advert label sits at index 7 of the items, and only that
        // row holds an AdView.
        assertEquals(AppPreferences.ADVERTISE_LABEL, items()[7])
        assertNotNull(rows(list)[7].findViewById<AdView>(R.id.adView))
        assertNull(rows(list)[6].findViewById<AdView>(R.id.adView))

        // A prefix written with or without colons finds the same single vendor.
        for (query in listOf("00:03:93", "000393")) {
            a.v<TextView>(R.id.textVendor).text = query
            assertEquals(query, listOf("APPLE, INC."), items())
        }
        val row = rows(list).single()
        assertEquals("APPLE, INC.", row.findViewById<TextView>(R.id.txtVendorName).text.toString())
        // The row lists the vendor's prefixes in colon form, joined by a comma and a space.
        assertEquals("00:03:93, 00:05:02, 00:0A:27, 00:0A:95", row.findViewById<TextView>(R.id.txtVendorMAC).text.toString())

        prefs.setAdvertOff()
        a.v<TextView>(R.id.textVendor).text = ""
        // With adverts off, clearing the query lists many vendors again, and none of the items is
        // the advert label.
        assertTrue(items().size > 8)
        assertFalse(items().contains(AppPreferences.ADVERTISE_LABEL))

        // by name, as the user types it
        a.v<TextView>(R.id.textVendor).text = "Apple"
        // The name typed in mixed case matches the stored upper-case name.
        assertEquals(listOf("APPLE, INC."), items())
    }

    @Test
    fun lanShowsDhcpFindsDevicesExportsAndRescans() {
        dhcp(ip(127, 0, 0, 5), ip(255, 255, 255, 0), ip(127, 0, 0, 53), ip(8, 8, 8, 8))
        val a = start(LanInfoActivity::class.java)
        assertEquals("127.0.0.5", a.text(R.id.txtIP))
        assertEquals("255.255.255.0", a.text(R.id.txtNetworkMask))
        assertEquals("127.0.0.53, 8.8.8.8", a.text(R.id.txtDNS))
        assertEquals("127.0.0.0 – 127.0.0.255 (254 hosts)", a.text(R.id.txtRange))
        assertEquals(View.VISIBLE, a.v<View>(R.id.myLanContainer).visibility)
        assertEquals(View.INVISIBLE, a.v<View>(R.id.txtLanNotDetected).visibility)

        val list = a.v<RecyclerView>(R.id.recyclerLAN)
        val devices = (list.adapter as LANListAdapter).items
        val end = System.currentTimeMillis() + 20000
        while (devices.none { it.ip == "127.0.0.1" } && System.currentTimeMillis() < end) {
            Thread.sleep(100); idle()
        }
        val row = rows(list).first { it.findViewById<TextView>(R.id.txtIP).text == "127.0.0.1" }
        assertTrue(row.findViewById<TextView>(R.id.txtPing).text.endsWith(" ms"))

        shadowOf(a).clickMenuItem(R.id.action_send)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The header follows a CRLF, so some text comes before it in the export.
        assertTrue(text.contains("\r\nDATE|IP|MAC|VENDOR|PING\r\n"))
        // The loopback row carries its MAC written as null, an empty vendor and the ping as a
        // number.
        assertTrue(text, Regex("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\|127\\.0\\.0\\.1\\|null\\|\\|[0-9.]+\\r\\n").containsMatchIn(text))

        // a Wi-Fi connectivity change rescans with the new DhcpInfo
        dhcp(ip(127, 0, 0, 9), ip(255, 255, 255, 0))
        wifiChanged(a, ConnectivityManager.TYPE_WIFI)
        assertEquals("127.0.0.9", a.text(R.id.txtIP))
    }

    @Test
    fun lanRangeArithmeticOtherNetworksAndNoWifi() {
        dhcp(ip(10, 5, 3, 2), ip(255, 255, 0, 0))
        val a = start(LanInfoActivity::class.java)
        assertEquals("10.5.0.0 – 10.5.255.255 (65534 hosts)", a.text(R.id.txtRange))
        dhcp(ip(192, 168, 1, 10), ip(255, 255, 255, 0))
        // A mobile change is ignored, so the old address stays even though DhcpInfo now differs.
        wifiChanged(a, ConnectivityManager.TYPE_MOBILE)
        assertEquals("10.5.3.2", a.text(R.id.txtIP))
        wifiChanged(a, ConnectivityManager.TYPE_WIFI)
        assertEquals("192.168.1.0 – 192.168.1.255 (254 hosts)", a.text(R.id.txtRange))

        wifiManager().isWifiEnabled = false
        // With Wi-Fi off, a Wi-Fi change empties the list and swaps the LAN panel for the
        // not-detected text.
        wifiChanged(a, ConnectivityManager.TYPE_WIFI)
        assertEquals(View.VISIBLE, a.v<View>(R.id.txtLanNotDetected).visibility)
        assertEquals(View.INVISIBLE, a.v<View>(R.id.myLanContainer).visibility)
        assertTrue((a.v<RecyclerView>(R.id.recyclerLAN).adapter as LANListAdapter).items.isEmpty())
    }

    /**
     * Switches MainActivity to a tab and returns its banner, the load (posted) not yet answered.
     * No location permission: with scans, the Meter's needle animation (each frame advances the
     * paused clock) and the 2 s scan loop would keep idle() from ever returning.
     */
    private fun banner(tab: Int): AdView {
        val a = start(MainActivity::class.java)
        a.v<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        // Attaches the newly chosen tab's fragment now, so its AdView can be found.
        a.supportFragmentManager.executePendingTransactions()
        return a.v(R.id.adView)
    }

    private fun failedLoads(ad: AdView): Int {
        var failed = 0
        // Replaces the app's listener before the posted load runs, so each failure of that load is
        // counted.
        ad.adListener = object : AdListener() { override fun onAdFailedToLoad(errorCode: Int) { failed++ } }
        idle()
        return failed
    }

    @Test
    fun meterBannerShownAndLoadedWhileAdvertsAllowed() {
        val ad = banner(R.id.nav_meter)
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals(1, failedLoads(ad))
    }

    @Test
    fun meterBannerHiddenWithoutLoadWhenAdvertsOff() {
        prefs.setAdvertOff()
        val ad = banner(R.id.nav_meter)
        assertEquals(View.GONE, ad.visibility)
        // No failures counted means no load was started.
        assertEquals(0, failedLoads(ad))
    }

    @Test
    fun ratingBannerGoneWhenLoadFailsOrAdvertsOff() {
        val ad = banner(R.id.nav_rating)
        ad.visibility = View.VISIBLE // as if shown: the app's own listener hides it on failure
        idle()
        assertEquals(View.GONE, ad.visibility)

        // Closes the first MainActivity before a fresh one opens with adverts off.
        tearDown(); controllers.clear()
        prefs.setAdvertOff()
        val off = banner(R.id.nav_rating)
        // With adverts off, the app sets no listener on this banner.
        assertNull(off.adListener)
        assertEquals(View.GONE, off.visibility)
    }

    @Test
    fun backLeavesVendorsAndLanWhenNoAdvertLoaded() {
        assertTrue(prefs.canShowAdv())
        // With Wi-Fi off, the LAN screen has no network to search, as the previous test shows.
        wifiManager().isWifiEnabled = false
        for (c in listOf(VendorsActivity::class.java, LanInfoActivity::class.java)) {
            val a = start(c)
            idle() // the interstitial load fails
            // With no interstitial loaded, back finishes each screen at once.
            a.onBackPressed()
            assertTrue(c.simpleName, a.isFinishing)
        }
    }
}
