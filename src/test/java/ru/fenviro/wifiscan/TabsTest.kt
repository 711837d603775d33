/*
 * Robolectric tests that open MainActivity, move the bottom navigation to one tab as a tap would,
 * and check what the time graph, channel graph, meter and rating tabs show for fixed scan results.
 * Every test goes through open, which calls grantLocation and radio before the activity is built,
 * then selects the tab and drains the main looper. pass then moves the clock in 10 ms steps so
 * that scan periods and animations advance. Filters set on the shared FilterHelper singleton
 * before open decide which results reach a tab, and the meter test also reads AppPreferences.
 * newProcess runs before each test, and stop tears the activity down after it.
 */
package ru.fenviro.wifiscan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.ScanResult
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import ru.fenviro.wifiscan.customviews.AxisXFormatterTime
import ru.fenviro.wifiscan.customviews.MeterView
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.ui.activity.MainActivity
import ru.fenviro.wifiscan.ui.adapters.RatingListAdapter
import ru.fenviro.wifiscan.ui.fragment.RatingFragment
import ru.fenviro.wifiscan.utils.AppPreferences

/** Jobs 4-7: the bottom tabs, reached as the user does, fed by the app's own scan loop. */
@RunWith(RobolectricTestRunner::class)
class TabsTest {
    /**
     * Kept only so that stop can pause, stop and destroy the activity built by open. It stays null
     * if a test fails before building it, and the null-aware chain in stop then does nothing.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * A getter, so the main looper's shadow is looked up on each use rather than once when the
     * test object is made.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun reset() = newProcess()

    @After fun stop() { controller?.pause()?.stop()?.destroy() }

    /**
     * Location access and the results are given before buildActivity, because setup() runs create,
     * start and resume in one call. The first idle lets that posted work finish before the tab is
     * chosen, and the second runs the work posted by the selection.
     */
    private fun open(tab: Int, vararg results: ScanResult): MainActivity {
        grantLocation()
        radio(*results)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
        looper.idle()
        ShadowChoreographer.setPaused(true) // animation frames wait for the clock instead of moving it
        // Setting selectedItemId behaves as a tap on that item, so the app's own navigation
        // listener switches the tab.
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        looper.idle()
        return activity
    }

    /** Lets ms of the clock pass in frame-sized steps, so animations run through their frames. */
    private fun pass(ms: Long = 2000) = repeat((ms / 10).toInt()) { looper.idleFor(Duration.ofMillis(10)) }
    /**
     * performClick runs the view's click listener at once, on the test thread.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * center is passed through to scanResult. The tests set it only for results meant to span a
     * bonded block, such as 5180 with 5210, which covers channels 36 to 48 in WiFiHelperTest.
     */
    private fun wpa2(ssid: String, bssid: String, level: Int, freq: Int, center: Int = 0) =
        scanResult(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", level, freq, center)

    /**
     * With SECURITY_NONE off, Cafe drops out because its capabilities are empty, and Five is on 5
     * GHz, so the 2.4 GHz chart shows Home, Work and New. pass() with its default is 200 idles of
     * 10 ms, which here yields a second scan period.
     */
    @Test fun timeGraphDrawsOneLinePerBssidOfTheBandOverScanPeriods() {
        FilterHelper.instance.SECURITY_NONE = false
        val home = wpa2("Home", "aa:00", -50, 2437)
        val five = wpa2("Five", "aa:05", -65, 5180)
        val act = open(R.id.nav_time_graph, home, five, wpa2("Work", "aa:01", -70, 2412), scanResult("Cafe", "aa:02", "", -60, 2462))
        // The second set keeps Home and Five, drops Work and brings in New, so Work and New each
        // have one period in which they were not seen.
        radio(home, five, wpa2("New", "aa:03", -80, 2462))
        pass()

        val chart = act.findViewById<LineChart>(R.id.chart)
        val lines = chart.data.dataSets.associate { set -> set.label to set.entries.map { it.x to it.y } }
        // A network missing from a period is drawn at -100: Work at period 1 and New at period 0.
        // Labels add the channel: 2437 MHz gives 6, 2412 gives 1 and 2462 gives 11.
        assertEquals(mapOf(
            "Home (ch: 6)" to listOf(0f to -50f, 1f to -50f),
            "Work (ch: 1)" to listOf(0f to -70f, 1f to -100f),
            "New (ch: 11)" to listOf(0f to -100f, 1f to -80f)), lines)
        // Both windows checked are 20 wide: -19..1 here and -20..0 after the band switch. The time
        // formatter gives an empty label for -1 and "1" for 1.
        assertEquals(-19f to 1f, chart.xAxis.axisMinimum to chart.xAxis.axisMaximum)
        val format = chart.xAxis.valueFormatter
        assertTrue(format is AxisXFormatterTime)
        assertEquals("" to "1", format.getFormattedValue(-1f) to format.getFormattedValue(1f))

        // On 5 GHz only Five remains, as a single point at -65.
        act.click(R.id.btnBand5)
        assertEquals(mapOf("Five (ch: 36)" to listOf(-65f)), chart.data.dataSets.associate { s -> s.label to s.entries.map { it.y } })
        assertEquals(-20f to 0f, chart.xAxis.axisMinimum to chart.xAxis.axisMaximum)
    }

    /**
     * MIN_SIGNAL -85 drops Far at -90, leaving two curves.
     */
    @Test fun channelGraphFillsOneCurvePerNetworkOverTheChosenRange() {
        FilterHelper.instance.MIN_SIGNAL = -85
        val act = open(R.id.nav_chan_graph, wpa2("Home", "aa:00", -50, 2437),
            wpa2("Wide", "aa:01", -60, 5180, center = 5210), wpa2("Far", "aa:02", -90, 2412))
        val chart = act.findViewById<LineChart>(R.id.chart)
        val (home, wide) = chart.data.dataSets.map { it as LineDataSet }.also { assertEquals(2, it.size) }

        // Home, at 2437 MHz, peaks at channel 6 with its level and falls to -100 at 2.2 channels
        // each side, that is 3.8 and 8.2. Wide, centred on 5210, spans x 34 to 44. Each curve
        // shows its name only on its middle point.
        assertEquals(listOf(3.8f to -100f, 6f to -50f, 8.2f to -100f), home.entries.map { it.x to it.y })
        assertEquals(listOf(34f, 36f, 39f, 42f, 44f), wide.entries.map { it.x })
        assertEquals(listOf("", "Home", ""), home.entries.map { home.valueFormatter.getFormattedValue(it.y) })
        assertEquals(listOf("", "", "Wide", "", ""), wide.entries.map { wide.valueFormatter.getFormattedValue(it.y) })
        assertTrue(home.isDrawFilledEnabled)
        // Curves are filled down to -100, the value at which they start and end.
        assertEquals(-100f, home.fillFormatter.getFillLinePosition(home, chart), 0f)

        fun axis() = chart.xAxis.axisMinimum to chart.xAxis.axisMaximum
        // The 2.4 GHz axis runs 0..15. On 5 GHz the three range buttons give 32..68, 96..144 and
        // 145..169, and x labels round, so 35.6 reads 36.
        assertEquals(0f to 15f, axis())
        assertEquals("36", chart.xAxis.valueFormatter.getFormattedValue(35.6f))
        act.click(R.id.btnBand5)
        assertEquals(32f to 68f, axis())
        act.click(R.id.btnRange2)
        assertEquals(96f to 144f, axis())
        act.click(R.id.btnRange3)
        assertEquals(145f to 169f, axis())
    }

    /**
     * MHZ5 off removes Five, the strongest result, so the meter starts on Home (aa:00) and its
     * list offers only two networks.
     */
    @Test fun meterFollowsThePickedNetworkBeepsAndLights() {
        FilterHelper.instance.MHZ5 = false
        val act = open(R.id.nav_meter, wpa2("Home", "aa:00", -50, 2437),
            wpa2("Work", "aa:01", -80, 2412), wpa2("Five", "aa:05", -40, 5180))
        val light = act.findViewById<View>(R.id.diodLight)
        val meter = act.findViewById<MeterView>(R.id.viewMeter)
        val bssid = act.findViewById<TextView>(R.id.txtBSSID)
        assertEquals("aa:00", bssid.text.toString())
        // The light is on when the tab opens and off again after 250 ms. The needle reaches -50,
        // within 1, after a further 2000 ms.
        assertEquals(View.VISIBLE, light.visibility)
        pass(250)
        assertEquals(View.INVISIBLE, light.visibility)
        pass()
        assertEquals(-50f, meter.value, 1f)

        // Clicking the switch both checks it and stores the beep setting in AppPreferences.
        act.click(R.id.switchButton)
        assertTrue(act.findViewById<Switch>(R.id.switchButton).isChecked && AppPreferences.instance.beepChecked)

        act.click(R.id.btnShowAccessPoints)
        looper.idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val list = popup.contentView.findViewById<RecyclerView>(R.id.dataRecyclerView)
        // RecyclerView creates view holders only during layout, and nothing lays out the popup's
        // content here, so it is measured and laid out by hand. Without this,
        // findViewHolderForAdapterPosition gives null.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Work", row.findViewById<TextView>(R.id.txtSSID).text.toString())
        // Picking Work closes the popup, saves its BSSID as the selected spot and shows it, and
        // the needle then moves to -80.
        row.findViewById<View>(R.id.mainView).performClick()
        assertFalse(popup.isShowing)
        assertEquals("aa:01", AppPreferences.instance.selectedSpotBSSID)
        assertEquals("aa:01", bssid.text.toString())
        pass()
        assertEquals(-80f, meter.value, 1f)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the stars' colour is read off drawn pixels
    @Test fun ratingListsEveryChannelOfTheBandWithScoreAndCount() {
        val act = open(R.id.nav_rating, wpa2("Home", "aa:00", -50, 2437), wpa2("Five", "aa:05", -77, 5180),
            wpa2("Wide", "aa:06", -77, 5500, center = 5530))
        val list = act.findViewById<RecyclerView>(R.id.ratingRecyclerView)
        fun items() = (list.adapter as RatingListAdapter).items
        // Items map each channel to a score and a count of networks. On 2.4 GHz, free channel 1
        // scores 60 with count 0, channel 6 under Home at -50 scores 0, and its neighbours 5 and 7
        // get 15 with count 1. A score of 60 shows as 10 stars.
        assertEquals((1..14).toList(), items().keys.toList())
        assertEquals(listOf(0, 1), items()[6])
        assertEquals(listOf(15, 1), items()[5])
        assertEquals(listOf(15, 1), items()[7])
        assertEquals(listOf(60, 0), items()[1])
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("1" to "0", first.findViewById<TextView>(R.id.txtChannel).text.toString() to first.findViewById<TextView>(R.id.txtCount).text.toString())
        assertEquals(10f, first.findViewById<RatingBar>(R.id.ratingBar).rating, 0f)

        act.click(R.id.btnBand5)
        // The 5 GHz keys follow the channel table. Five at -77 gives channel 36 a score of 30, and
        // its neighbour 40 gets 15.
        assertEquals(listOf(36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 149, 153, 157, 161, 165),
            items().keys.toList())
        assertEquals(listOf(30, 1), items()[36])
        assertEquals(listOf(15, 1), items()[40])
        // 80 MHz on 100-112: each channel of the block is rated, the neighbours beyond it capped
        assertEquals(listOf(15, 1), items()[64])
        // Wide, centred on 5530, fills 100..112. Channel 64 counts as a neighbour of 100 because
        // the table has no channel between them.
        assertEquals(listOf(listOf(30, 1), listOf(30, 1)), listOf(items()[104], items()[112]))
        assertEquals(listOf(15, 1), items()[116])
        // rows bound again for the other band keep their own colour: channel 40's stars are yellow
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        val bar = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RatingBar>(R.id.ratingBar)
        val stars = Bitmap.createBitmap(bar.width, bar.height, Bitmap.Config.ARGB_8888).also { bar.draw(Canvas(it)) }
        val drawn = (0 until stars.width).flatMap { x -> (0 until stars.height).map { stars.getPixel(x, it) } }
        // ushr 24 takes the alpha byte of each ARGB pixel. Keeping only fully opaque pixels leaves
        // out the smoothed edges, whose colours are blended.
        assertEquals(setOf(act.getColor(R.color.yellow)), drawn.filter { it ushr 24 == 255 }.toSet())
        val rating = act.supportFragmentManager.findFragmentById(R.id.fragment_container) as RatingFragment
        // The fragment's level scale: -120 and -100 give 1, -77 gives 30, and -55 and -30 give 60.
        assertEquals(listOf(1, 1, 30, 60, 60), listOf(-120, -100, -77, -55, -30).map { rating.calculateSignalLevel(it) })
    }
}
