/*
 * Checks the main screen through Robolectric, one test per job: launch and theme, the location
 * prompt and scan loop, the network list rows, the text export, the day switch, the drawer links,
 * Wi-Fi switching and keep-screen-on. The radio and permission helpers play the host's part.
 * newProcess resets the shared singletons before each test, and every controller kept in open is
 * paused, stopped and destroyed after it. Scans run only on the paused main looper, so tests idle
 * it, for a whole scan interval where new results must reach the list.
 */
package ru.fenviro.wifiscan

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import java.time.Duration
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.ui.activity.MainActivity
import ru.fenviro.wifiscan.ui.fragment.AccessPointsFragment
import ru.fenviro.wifiscan.utils.AppPreferences

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences.instance
    /**
     * Holds the controllers made through start, or added by hand, so tearDown can close them;
     * tests that run a lifecycle to its end themselves keep theirs out.
     */
    private val open = mutableListOf<ActivityController<MainActivity>>()

    @Before fun setUp() = newProcess()

    @After fun tearDown() = open.forEach { it.pause().stop().destroy() }

    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { open += it }.setup().get()

    /**
     * With the default of 0 this runs only the tasks already due; a longer time also fires delayed
     * posts such as the next scan.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth first, each parent before its children, so withText returns the first match in that
     * order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun withText(root: View, text: String) = views(root).firstOrNull { (it as? TextView)?.text?.toString() == text }

    /**
     * The accent colour differs between the stored themes, so it tells which theme the activity
     * was created with.
     */
    private fun accent(activity: MainActivity) =
        TypedValue().also { activity.theme.resolveAttribute(R.attr.colorAccent, it, true) }.data

    /**
     * measure(0, 0) passes unspecified specs; the fixed layout then gives the RecyclerView room to
     * bind rows, so view holders can be found by adapter position.
     */
    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.accessRecycler)
        .apply { measure(0, 0); layout(0, 0, 1080, 5000) }

    private fun chooserPayload(intent: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        return intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test
    fun job1_startsWithStoredThemeToolbarDrawerNavigationAndHotspots() {
        prefs.setTheme("LIGHT")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        // The theme stored as LIGHT must already apply on first launch, as the expected accent
        // shows.
        val activity = start(launch)
        assertEquals(0xFF1565C0.toInt(), accent(activity))
        assertNotNull(activity.supportActionBar)
        assertTrue(activity.findViewById<View>(R.id.drawerLayout) is DrawerLayout)
        assertEquals(R.id.nav_hotspots, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is AccessPointsFragment)
        assertTrue(WiFiHelper.instance.channels.isNotEmpty())
        // After init, the channel table is filled and the vendor database answers a full MAC by
        // its prefix.
        assertEquals("APPLE, INC.", WiFiHelper.instance.vendorDB.findVendorByMac("00:03:93:00:00:01"))
    }

    @Test
    fun job2_asksForLocationThenScansEveryInterval() {
        radio(scanResult("A", "00:00:0C:00:00:01", "[ESS]", -60, 2412), scanResult("B", "00:00:0C:00:00:02", "[ESS]", -60, 2437))
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { open += it }
        val activity = controller.setup().get()
        idle()
        // Without a grant, the screen asks for coarse location and for nothing else.
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_DENIED))
        // After the denial, a pause and resume bring up the explanation dialog; dismissing it
        // leaves a retry control on the screen.
        controller.pause().resume()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertNotNull(withText(dialog.window!!.decorView, app.getString(R.string.need_location_permisson)))
        dialog.dismiss()
        val retry = withText(activity.window.decorView, app.getString(R.string.retry))!!
        val denied = shadowOf(activity).lastRequestedPermission
        retry.performClick()
        // assertNotSame compares identity, so the retry must issue a fresh permission request and
        // not leave the denied one as the latest.
        assertNotSame(denied, shadowOf(activity).lastRequestedPermission)

        grantLocation()
        activity.onRequestPermissionsResult(1, arrayOf(ACCESS_COARSE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        // No idle here: the grant alone fills the list with both networks.
        assertEquals(2, list(activity).adapter!!.itemCount)

        radio(scanResult("C", "00:00:0C:00:00:03", "[ESS]", -60, 2412), scanResult("D", "00:00:0C:00:00:04", "[ESS]", -60, 2437),
            scanResult("E", "00:00:0C:00:00:05", "[ESS]", -60, 2462))
        // One scan interval later, the loop has read the radio's new set of three results.
        idle(prefs.getScanTime())
        assertEquals(3, list(activity).adapter!!.itemCount)
    }

    @Test
    fun job3_listShowsOneRowPerFilteredResult() {
        // With -90 as the floor, Weak at -95 is filtered out, which leaves two rows.
        FilterHelper.instance.MIN_SIGNAL = -90
        grantLocation()
        radio(
            scanResult("Home", "00:03:93:12:34:56", "[WPA2-PSK-CCMP][ESS]", -50, 5180, 5210),
            scanResult("", "00:00:0C:AA:BB:CC", "[ESS]", -70, 2437),
            scanResult("Weak", "00:00:0C:AA:BB:CD", "[ESS]", -95, 2412)
        )
        val activity = start()
        idle()
        val recycler = list(activity)
        assertEquals(2, recycler.adapter!!.itemCount)
        fun row(i: Int, id: Int) = recycler.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id)
        fun text(i: Int, id: Int) = (row(i, id) as TextView).text.toString()
        fun icon(i: Int, id: Int) = shadowOf((row(i, id) as ImageView).drawable).createdFromResId

        assertEquals("Home", text(0, R.id.txtSSID))
        assertEquals("00:03:93:12:34:56", text(0, R.id.txtBSSID))
        assertEquals("5 GHz", text(0, R.id.txtGHz))
        assertEquals("~1.5 m", text(0, R.id.txtDistance))
        assertEquals("-50 dBm", text(0, R.id.txtLevel))
        // The range is built around centerFreq0, where 5210 ± 40 gives 5170–5250, while the
        // channel, 36, follows the primary 5180.
        assertEquals("5180 MHz (5170–5250)", text(0, R.id.txtFrequency))
        assertEquals("36", text(0, R.id.txtChannel))
        assertEquals("APPLE, INC.", text(0, R.id.txtVendor))
        assertEquals(R.drawable.ic_security_wpa, icon(0, R.id.imgSecurity))
        assertEquals(R.drawable.ic_strength4, icon(0, R.id.imgSignalLevel))

        // An empty SSID is shown as the hidden-network string.
        assertEquals(app.getString(R.string.ssid_hide), text(1, R.id.txtSSID))
        assertEquals("2.4 GHz", text(1, R.id.txtGHz))
        // Without centerFreq0, the range is taken around the primary frequency: 2437 ± 11 gives
        // 2426–2448.
        assertEquals("2437 MHz (2426–2448)", text(1, R.id.txtFrequency))
        assertEquals("6", text(1, R.id.txtChannel))
        assertEquals("CISCO SYSTEMS, INC", text(1, R.id.txtVendor))
        assertEquals(R.drawable.ic_security_none, icon(1, R.id.imgSecurity))
        assertEquals(R.drawable.ic_strength2, icon(1, R.id.imgSignalLevel))
    }

    @Test
    fun job9_sendExportsPipeTableWithHiddenAndUnknownFrequencyRows() {
        grantLocation()
        radio(
            scanResult("Home", "00:03:93:12:34:56", "[WPA2-PSK-CCMP][ESS]", -50, 5180, 5210),
            scanResult("", "00:00:0C:AA:BB:CC", "[ESS]", -50, 5180, 5210),
            scanResult("Odd", "00:00:0C:AA:BB:CD", "[ESS]", -50, 5000)
        )
        val activity = start()
        idle()
        // Calls the menu handler directly with a fake item instead of clicking the toolbar.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_send))
        // The export is the EXTRA_TEXT of a SEND intent wrapped in a chooser, with its rows split
        // on CRLF.
        val lines = chooserPayload(shadowOf(activity).nextStartedActivity).getStringExtra(Intent.EXTRA_TEXT)!!.split("\r\n")
        assertEquals("Time Stamp|SSID|BSSID|Strength|Primary Channel|Primary Frequency|Center Channel|Center Frequency|Distance|Security", lines[0])
        assertTrue(lines[1], lines[1].matches(Regex("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\|.*")))
        // substringAfter drops the time stamp, which depends on the clock.
        assertEquals("Home|00:03:93:12:34:56|-50dBm|36|5180MHz|42|5210MHz|1.5m|[WPA2-PSK-CCMP][ESS]", lines[1].substringAfter('|'))
        assertEquals("${app.getString(R.string.ssid_hide)}|00:00:0C:AA:BB:CC|-50dBm|36|5180MHz|42|5210MHz|1.5m|[ESS]", lines[2].substringAfter('|'))
        // For 5000 MHz, given without centerFreq0, all four channel and frequency columns read -,
        // while distance and security are still filled in.
        assertEquals("Odd|00:00:0C:AA:BB:CD|-50dBm|-|-|-|-|1.5m|[ESS]", lines[3].substringAfter('|'))
        // Every row, the last one included, ends in CRLF, so the split leaves exactly one empty
        // string after the three rows.
        assertEquals(listOf(""), lines.drop(4))
    }

    @Test
    fun job13_daySwitchStoresThemeAndRestarts() {
        prefs.setTheme("LIGHT")
        val activity = start()
        val day = activity.findViewById<NavigationView>(R.id.navView).menu.findItem(R.id.nav_day).actionView as Switch
        assertTrue(day.isChecked)
        // Turning the day switch off stores the dark theme, then the activity finishes and starts
        // itself again so the theme applies.
        day.performClick()
        assertEquals(R.style.DarkTheme, prefs.getTheme())
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The new instance is started from the recorded intent and shows the dark accent.
        assertEquals(0xFFFFC107.toInt(), accent(start(next)))
    }

    @Test
    fun job14_drawerGetProAndShare() {
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        menu.performIdentifierAction(R.id.nav_get_pro, 0)
        // The first get-pro tap opens the store app's URI; while activity checks are off,
        // Robolectric records any intent.
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("market://details?id=ru.fenviro.wifiscan.pro", it.dataString)
        }
        menu.performIdentifierAction(R.id.nav_share, 0)
        assertEquals(app.getString(R.string.app_link), chooserPayload(shadowOf(activity).nextStartedActivity).getStringExtra(Intent.EXTRA_TEXT))

        val https = "https://play.google.com/store/apps/details?id=ru.fenviro.wifiscan.pro"
        // From here on, intents with no handler fail. Only the https page is given a handler, so
        // the next get-pro tap must end on that address.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(https)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "browser.Main" } })
        menu.performIdentifierAction(R.id.nav_get_pro, 0)
        assertEquals(https, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun job17_wifiOnAtStartOffAtStopOnlyIfItWasOff() {
        prefs.setAutoStartWiFi(true)
        prefs.setAutoEndWiFi(true)
        // The steps below show that Wi-Fi is switched off at stop only because this screen
        // switched it on at start, and that it is switched on again at each restart.
        wifiManager().isWifiEnabled = false
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(wifiManager().isWifiEnabled)
        first.pause().stop()
        assertFalse(wifiManager().isWifiEnabled)
        first.restart().resume()
        assertTrue(wifiManager().isWifiEnabled)
        first.pause().stop().destroy()
        assertFalse(wifiManager().isWifiEnabled)

        // Wi-Fi that was already on before launch stays on through a full lifecycle.
        wifiManager().isWifiEnabled = true
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertTrue(wifiManager().isWifiEnabled)

        prefs.setAutoStartWiFi(false)
        // With auto-start off, a radio that is off stays off.
        wifiManager().isWifiEnabled = false
        start()
        assertFalse(wifiManager().isWifiEnabled)
    }

    @Test
    fun job18_keepScreenOnFollowsSettingOnResume() {
        prefs.setKeepScreen(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { open += it }
        val activity = controller.setup().get()
        assertTrue(activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        prefs.setKeepScreen(false)
        // The flag follows the setting on each resume, not only at creation, so turning the
        // setting off clears it.
        controller.pause().resume()
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }
}
