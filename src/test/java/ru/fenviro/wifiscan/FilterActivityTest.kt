/*
 * Drives the Filters screen against the shared FilterHelper singleton. One test opens it from a
 * running main screen, edits the fields, applies and resets, and checks both the stored filters
 * and the rows the scan loop then shows. The other test builds the screen alone to check the band
 * toggles and the signal range. newProcess runs before each test so the filters start at their
 * defaults, and any main screen a test opened is torn down after it.
 */
package ru.fenviro.wifiscan

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.ui.activity.FilterActivity
import ru.fenviro.wifiscan.ui.activity.MainActivity
import ru.fenviro.wifiscan.ui.adapters.AccessPointListAdapter

/** Job 8: the Filters screen, opened from the main screen's toolbar. */
@RunWith(RobolectricTestRunner::class)
class FilterActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Only the first test builds a main screen; in the other this stays null, and the teardown's
     * safe calls skip it.
     */
    private var main: ActivityController<MainActivity>? = null
    private val filters = FilterHelper.instance

    @Before fun reset() = newProcess()
    @After fun stop() { main?.pause()?.stop()?.destroy() }

    private fun openFilters(): FilterActivity {
        // Robolectric does not start activities by itself: the menu click only records the intent,
        // which is checked here and then built by hand.
        val intent = shadowOf(main!!.get()).run { clickMenuItem(R.id.action_filters); nextStartedActivity }
        assertEquals(FilterActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(FilterActivity::class.java, intent).setup().get()
    }

    private fun FilterActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun shownSsids() = main!!.get().findViewById<RecyclerView>(R.id.accessRecycler)
        .let { (it.adapter as AccessPointListAdapter).items.map { r -> r.SSID } }

    @Test fun applyKeepsTheFiltersTheListHonoursThemAndResetClearsThem() {
        grantLocation()
        radio(scanResult("Home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
            scanResult("Home-old", "aa:bb:cc:00:00:02", "[WEP][ESS]", -60, 2412),
            scanResult("Office", "11:22:33:00:00:03", "[WPA2-PSK-CCMP][ESS]", -55, 2462))
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        looper.idle()
        // Set before the screen opens, so the next assertion shows that the screen reads the
        // stored lower limit.
        filters.MIN_SIGNAL = -80

        var screen = openFilters()
        assertEquals("-80 dBm", screen.findViewById<TextView>(R.id.txtStrengthMinLevel).text.toString())
        screen.findViewById<EditText>(R.id.txtSSIDSearch).setText("home")
        screen.findViewById<EditText>(R.id.txtBSSIDSearch).setText("AABBCC")
        screen.click(R.id.txtSecWEP)
        screen.click(R.id.btnApply)
        assertTrue(screen.isFinishing)
        // The lower limit set earlier survives Apply unchanged, and the upper one stays null,
        // which means no limit.
        assertEquals(listOf("home", "AABBCC", false, -80, null),
            listOf(filters.SSID, filters.BSSID, filters.SECURITY_WEP, filters.MIN_SIGNAL, filters.MAX_SIGNAL))
        // The list only refilters on the next pass of the scan loop. The expected rows need the
        // text match to ignore case and colons, and Home-old, which matches both texts, is dropped
        // because it is WEP.
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(listOf("Home"), shownSsids())

        screen = openFilters()
        assertEquals("home", screen.findViewById<EditText>(R.id.txtSSIDSearch).text.toString())
        screen.click(R.id.btnReset)
        assertTrue(screen.isFinishing)
        assertEquals(listOf(null, null, true, null, null),
            listOf(filters.SSID, filters.BSSID, filters.SECURITY_WEP, filters.MIN_SIGNAL, filters.MAX_SIGNAL))
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(listOf("Home", "Home-old", "Office"), shownSsids())
    }

    @Test fun oneBandAlwaysStaysOnAndRangeEdgesMeanNoLimit() {
        val screen = Robolectric.buildActivity(FilterActivity::class.java).setup().get()
        // The bands are read straight after each click, so the screen writes them without waiting
        // for Apply.
        fun bands() = filters.MHZ2 to filters.MHZ5
        screen.click(R.id.txtBand5)
        assertEquals(true to false, bands())
        screen.click(R.id.txtBand2)
        assertEquals(true to false, bands())
        screen.click(R.id.txtBand5)
        screen.click(R.id.txtBand2)
        assertEquals(false to true, bands())
        screen.click(R.id.txtBand5)
        assertEquals(false to true, bands())

        screen.click(R.id.btnApply)
        assertEquals(null to null, filters.MIN_SIGNAL to filters.MAX_SIGNAL)
    }
}
