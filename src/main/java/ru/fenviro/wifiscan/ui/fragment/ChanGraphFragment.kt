/*
 * Draws the nearby Wi-Fi networks as a line chart, with channel numbers on the x axis and signal
 * level on the y axis. Each scan result that passes the FilterHelper settings becomes one filled
 * hump. The band and range buttons set private selection flags, recolor themselves through
 * redrawBandRangeButtons, and then redraw the chart from WiFiHelper's cached results. The fragment
 * listens for live scan updates only between onStart and onStop, and scanUpdated does nothing
 * while the fragment has no view.
 */
package ru.fenviro.wifiscan.ui.fragment

import android.graphics.Color
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import kotlin.math.abs

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.customviews.AxisXFormatter
import ru.fenviro.wifiscan.customviews.ChanGraphFillFormatter
import ru.fenviro.wifiscan.customviews.ChanGraphValueFormatter
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiDataObserver
import ru.fenviro.wifiscan.helper.WiFiHelper

class ChanGraphFragment : Fragment(), WiFiDataObserver {
    /**
     * Palette for the curves: a network's color is picked by its BSSID hash modulo the list size,
     * so the same BSSID keeps the same color across redraws and scans.
     */
    private val colors = arrayListOf(
        "#b71c1c",
        "#880e4f",
        "#4a148c",
        "#311b92",
        "#1a237e",
        "#0d47a1",
        "#01579b",
        "#006064",
        "#004d40",
        "#1b5e20",
        "#33691e",
        "#827717",
        "#f57f17",
        "#ff6f00",
        "#e65100",
        "#bf360c",
        "#6d4c41",
        "#757575",
        "#546e7a",
        "#ff5252",
        "#ff4081",
        "#e040fb",
        "#7c4dff",
        "#536dfe",
        "#448aff",
        "#40c4ff",
        "#18ffff",
        "#64ffda",
        "#69f0ae",
        "#b2ff59",
        "#eeff41",
        "#ffff00",
        "#ffd740",
        "#ffab40",
        "#ff6e40",
        "#bcaaa4",
        "#b0bec5"
    )

    // Current visible bands
    private var selectedBand2 = true


    // Current visible ranges
    private var selectedRange1 = true
    /**
     * After any range button click exactly one of the three range flags is true; they only affect
     * the x axis while selectedBand5 is set.
     */
    private var selectedRange2 = false
    private var selectedRange3 = false


    /**
     * Always the opposite of selectedBand2, since both band buttons set the two flags together.
     */
    private var selectedBand5 = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_channel_graph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)



        // Switching bands leaves the range flags alone, so coming back to 5 GHz restores the range
        // that was last picked.
        view.findViewById<TextView>(R.id.btnBand2).setOnClickListener {
            selectedBand2 = true
            selectedBand5 = false

            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }



        view.findViewById<TextView>(R.id.btnBand5).setOnClickListener {
            selectedBand2 = false
            selectedBand5 = true

            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }

        // The range buttons are only visible in 5 GHz mode, which redrawBandRangeButtons controls.
        view.findViewById<TextView>(R.id.btnRange1).setOnClickListener {
            selectedRange1 = true
            selectedRange2 = false
            selectedRange3 = false

            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }

        view.findViewById<TextView>(R.id.btnRange2).setOnClickListener {
            selectedRange1 = false
            selectedRange2 = true
            selectedRange3 = false

            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }

        view.findViewById<TextView>(R.id.btnRange3).setOnClickListener {
            selectedRange1 = false
            selectedRange2 = false
            selectedRange3 = true

            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }
    }

    /**
     * Buttons are recolored and the cached scan is drawn right away, so the chart is not empty
     * while it waits for the next scan; after that the observer is registered for live updates.
     */
    override fun onStart() {
        super.onStart()
        redrawBandRangeButtons()
        scanUpdated(WiFiHelper.instance.getCache())
        WiFiHelper.instance.registerObserver(this)
    }


    override fun onStop() {
        super.onStop()
        // Unregistering here stops scan callbacks from reaching a stopped fragment.
        WiFiHelper.instance.removeObserver(this)
    }

    /**
     * Rebuilds the whole chart on each call: one data set per scan result that passes the filters,
     * then axis bounds for the selected band and range; the previous data is replaced, not merged.
     */
    override fun scanUpdated(data: ArrayList<ScanResult>) {
        // Returns early if the call comes before the view is created or after it is destroyed.
        val view = view ?: return

        val mLineDataSets = ArrayList<ILineDataSet>()

        for (scanResult in data) {
            // Results whose frequency does not map to a known channel are left off the chart.
            val channel = WiFiHelper.instance.getChannelByFrequency(scanResult.frequency) ?: continue

            // Is BSSID, SSID and something else equals filtered values
            var filterFounded = false

            // Filtered signal
            FilterHelper.instance.MAX_SIGNAL?.let {
                // The upper limit only counts when it is below -50; for example, with MAX_SIGNAL
                // -60 a network at -55 is hidden, while a MAX_SIGNAL of -50 or higher means no
                // upper limit.
                if (it < -50 && scanResult.level > it)
                    filterFounded = true
            }
            FilterHelper.instance.MIN_SIGNAL?.let {
                // Likewise the lower limit only counts above -100, so -100 means no lower limit.
                if (it > -100 && scanResult.level < it)
                    filterFounded = true
            }

            // Filtering security
            if (!FilterHelper.instance.SECURITY_NONE && WiFiHelper.instance.getSecurity(scanResult.capabilities).size == 0)
                // An empty security list means an open network; for each security type the user
                // has turned off, any network that lists it is hidden.
                filterFounded = true
            if (!FilterHelper.instance.SECURITY_WPS && WiFiHelper.instance.getSecurity(scanResult.capabilities).contains("WPS"))
                filterFounded = true
            if (!FilterHelper.instance.SECURITY_WEP && WiFiHelper.instance.getSecurity(scanResult.capabilities).contains("WEP"))
                filterFounded = true
            if (!FilterHelper.instance.SECURITY_WPA && WiFiHelper.instance.getSecurity(scanResult.capabilities).contains("WPA"))
                filterFounded = true
            if (!FilterHelper.instance.SECURITY_WPA2 && WiFiHelper.instance.getSecurity(scanResult.capabilities).contains("WPA2"))
                filterFounded = true


            // Filtering BSSID or SSID
            // Hide all BSSID and SSID with it
            // We check equals with and without :
            val ssid = FilterHelper.instance.SSID
            if (ssid != null) {
                // A case-insensitive substring match with colons removed from both sides; for
                // example, the filter "aa:bb" matches the BSSID "00:AA:BB:11:22:33", because
                // "00AABB112233" contains "AABB". A network that does not match is hidden.
                if (!scanResult.SSID.toUpperCase().replace(":".toRegex(), "").contains(ssid.toUpperCase().replace(":".toRegex(), ""))) {
                    filterFounded = true
                }
            }

            val bssid = FilterHelper.instance.BSSID
            if (bssid != null) {
                if (!scanResult.BSSID.toUpperCase().replace(":".toRegex(), "").contains(bssid.toUpperCase().replace(":".toRegex(), ""))) {
                    filterFounded = true
                }
            }


            // Filter final decision
            if (filterFounded) continue

            // Line chart point values
            val mLineValues = ArrayList<Entry>()

            // Dot on side
            mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(channel.frequencyMin), -100f))

            // Dot on main frequency
            mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(channel.frequency), scanResult.level.toFloat()))

            // When centerFreq0 lies above the channel's top edge, the hump is widened instead.
            // Taking frequency 5180, frequencyMin 5170 and centerFreq0 5210 as an example, the
            // points fall at 5170 (floor), 5180 (level), 5195 (level + 0.001), 5210 (level) and
            // 5220 (floor), the last one mirroring the lower edge's offset around centerFreq0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && scanResult.centerFreq0 > channel.frequencyMax) {
                // Add dot for Center0 frequency
                // +0.001f is just for ChanGraphValueFormatter!
                mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(channel.frequency + ((scanResult.centerFreq0 - channel.frequency) / 2)), scanResult.level.toFloat() + 0.001f))

                // Add dot for Center frequency
                mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(scanResult.centerFreq0), scanResult.level.toFloat()))

                // Dot on far side of the center frequency
                mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(scanResult.centerFreq0 + (channel.frequency - channel.frequencyMin)), -100f))
            } else {
                // Dot on second side
                mLineValues.add(Entry(WiFiHelper.instance.freqToChannel(channel.frequencyMax), -100f))
            }

            // Prepare line graph
            val mLineDataSet = LineDataSet(mLineValues, if (scanResult.SSID.isEmpty()) getString(R.string.ssid_hide) else scanResult.SSID)
            // Curves are drawn without point circles and are filled down toward the bottom of the
            // chart.
            mLineDataSet.setDrawCircles(false)
            mLineDataSet.setDrawFilled(true)
            try {
                // The value handed to ChanGraphValueFormatter repeats the midpoint's y offset
                // (level + 0.001) in the wide case, so the two expressions must change together.
                mLineDataSet.setValueFormatter(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && scanResult.centerFreq0 > channel.frequencyMax)
                    ChanGraphValueFormatter(if (scanResult.SSID.isEmpty()) getString(R.string.ssid_hide) else scanResult.SSID, scanResult.level.toFloat() + 0.001f)
                else
                    ChanGraphValueFormatter(if (scanResult.SSID.isEmpty()) getString(R.string.ssid_hide) else scanResult.SSID, scanResult.level.toFloat())
                )
            }
            catch (error: Exception) {
                // On any exception the stack trace is printed and the formatter falls back to the
                // plain level.
                error.printStackTrace()

                // If error - show normal formatter
                mLineDataSet.setValueFormatter(ChanGraphValueFormatter(
                    if (scanResult.SSID.isEmpty()) getString(R.string.ssid_hide) else scanResult.SSID,
                    scanResult.level.toFloat()
                ))
            }

            // Crutch for make bottom filling
            mLineDataSet.setFillFormatter(ChanGraphFillFormatter())

            // The fill and the line (set further down) use the same palette index, so a curve's
            // outline matches its fill.
            mLineDataSet.setFillColor(Color.parseColor(colors[(abs(scanResult.BSSID.hashCode()) % colors.size)]))
            mLineDataSet.setCubicIntensity(0.5f)
            // A fill alpha of 150 out of 255 keeps overlapping networks visible through each
            // other.
            mLineDataSet.setFillAlpha(150)
            mLineDataSet.setLineWidth(2f)
            mLineDataSet.setValueTextSize(13f)
            // getThemeColor returns a non-null value on both of its paths, so this non-null
            // assertion does not throw.
            mLineDataSet.setValueTextColor(getThemeColor(R.attr.graph_values_color)!!)
            mLineDataSet.setDrawValues(true)
            // The cubic intensity set above shapes the curve in this horizontal Bezier mode.
            mLineDataSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            mLineDataSet.color = Color.parseColor(colors[(abs(scanResult.BSSID.hashCode()) % colors.size)])

            // Final insert graph
            mLineDataSets.add(mLineDataSet)
        }

        // X bounds are in channel numbers: 0–15 for 2.4 GHz, and for 5 GHz 32–68, 96–144 or
        // 145–169 depending on the range; if no range flag is set, the previous bounds stay in
        // place.
        if (selectedBand2) {
            view.findViewById<LineChart>(R.id.chart).xAxis.axisMinimum = 0f
            view.findViewById<LineChart>(R.id.chart).xAxis.axisMaximum = 15f
            view.findViewById<LineChart>(R.id.chart).xAxis.setLabelCount(15)
        } else if (selectedBand5) {
            if (selectedRange1) {
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMinimum = 32f
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMaximum = 68f
                view.findViewById<LineChart>(R.id.chart).xAxis.setLabelCount(9)
            } else if (selectedRange2) {
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMinimum = 96f
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMaximum = 144f
                view.findViewById<LineChart>(R.id.chart).xAxis.setLabelCount(12)
            } else if (selectedRange3) {
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMinimum = 145f
                view.findViewById<LineChart>(R.id.chart).xAxis.axisMaximum = 169f
                view.findViewById<LineChart>(R.id.chart).xAxis.setLabelCount(7)
            }
        }

        view.findViewById<LineChart>(R.id.chart).xAxis.valueFormatter = AxisXFormatter()


        // The -100 minimum matches the floor points of every hump, so each curve starts and ends
        // at the bottom edge.
        view.findViewById<LineChart>(R.id.chart).axisLeft.axisMinimum = -100f
        // The right axis is hidden, though its color and maximum are still set below.
        view.findViewById<LineChart>(R.id.chart).axisRight.isEnabled = false
        view.findViewById<LineChart>(R.id.chart).axisLeft.axisMaximum = -30f

        view.findViewById<LineChart>(R.id.chart).axisLeft.textColor = getThemeColor(R.attr.graph_values_color)!!
        view.findViewById<LineChart>(R.id.chart).axisRight.textColor = getThemeColor(R.attr.graph_values_color)!!
        view.findViewById<LineChart>(R.id.chart).axisRight.axisMaximum = -30f

        // An empty list of data sets, for example when every network was filtered out, gives an
        // empty chart.
        val finalData = LineData(mLineDataSets)
        view.findViewById<LineChart>(R.id.chart).xAxis.position = XAxis.XAxisPosition.BOTTOM
        view.findViewById<LineChart>(R.id.chart).xAxis.textColor = getThemeColor(R.attr.graph_values_color)!!

        view.findViewById<LineChart>(R.id.chart).data = finalData
        view.findViewById<LineChart>(R.id.chart).description.text = ""
        view.findViewById<LineChart>(R.id.chart).legend.isEnabled = false
        // notifyDataSetChanged makes the chart recompute from the new data, and invalidate then
        // requests the redraw.
        view.findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
        view.findViewById<LineChart>(R.id.chart).invalidate()
    }


    /**
     * Resolves a theme attribute and returns its raw data as a color; when no context is attached
     * it returns white.
     */
    private fun getThemeColor(colorId: Int): Int? {
        if (context != null) {
            val typedValue = TypedValue()
            context!!.theme.resolveAttribute(colorId, typedValue, true)
            return typedValue.data
        }

        return Color.parseColor("#FFFFFF")
    }


    /**
     * Paints the selected band and range buttons in the accent color and the others in the
     * inactive color, and shows the range buttons only in 5 GHz mode.
     */
    private fun redrawBandRangeButtons() {
        val view = view ?: return
        if (context == null) return

        val typedValue = TypedValue()
        val theme = context!!.theme

        // One TypedValue is reused for both lookups, so the accent color must be read out before
        // the second resolveAttribute overwrites it.
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        val colorAccent = typedValue.data
        theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
        val defaultColor = typedValue.data

        if (selectedBand2) {
            view.findViewById<TextView>(R.id.btnBand2).setTextColor(colorAccent)
            view.findViewById<TextView>(R.id.btnBand5).setTextColor(defaultColor)

            // INVISIBLE rather than GONE keeps the buttons' layout space, so the row does not
            // shift when switching bands.
            view.findViewById<TextView>(R.id.btnRange1).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.btnRange2).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.btnRange3).visibility = View.INVISIBLE
        }

        if (selectedBand5) {
            view.findViewById<TextView>(R.id.btnBand2).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.btnBand5).setTextColor(colorAccent)

            view.findViewById<TextView>(R.id.btnRange1).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.btnRange2).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.btnRange3).visibility = View.VISIBLE
        }

        // Range button colors are updated even while the buttons are hidden, so they are already
        // correct when 5 GHz is selected.
        if (selectedRange1) {
            view.findViewById<TextView>(R.id.btnRange1).setTextColor(colorAccent)
            view.findViewById<TextView>(R.id.btnRange2).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.btnRange3).setTextColor(defaultColor)
        }

        if (selectedRange2) {
            view.findViewById<TextView>(R.id.btnRange1).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.btnRange2).setTextColor(colorAccent)
            view.findViewById<TextView>(R.id.btnRange3).setTextColor(defaultColor)
        }

        if (selectedRange3) {
            view.findViewById<TextView>(R.id.btnRange1).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.btnRange2).setTextColor(defaultColor)
            view.findViewById<TextView>(R.id.btnRange3).setTextColor(colorAccent)
        }
    }
}
