/*
 * Plots the signal level of each visible Wi-Fi access point over successive scans as a line chart,
 * with one line per BSSID. scanUpdated runs on start, on a band switch with the cached results,
 * and as a WiFiHelper observer between onStart and onStop. Each call filters the results by the
 * selected band and the FilterHelper settings, appends one sample per kept network, pads networks
 * that were missing with -100, and redraws the chart. scanRes and lastScanPeriod hold the shared
 * history; the band buttons clear both so the series restart from period zero.
 */
package ru.fenviro.wifiscan.ui.fragment

import android.graphics.Color
import android.net.wifi.ScanResult
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

import java.util.Locale
import kotlin.math.abs

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.customviews.AxisXFormatterTime
import ru.fenviro.wifiscan.helper.ChannelType
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiDataObserver
import ru.fenviro.wifiscan.helper.WiFiHelper

class TimeGraphFragment : Fragment(), WiFiDataObserver {

    /**
     * Each line's colour is picked from this palette by the hash of its BSSID, so a network keeps
     * the same colour across redraws.
     */
    private var colors = arrayListOf<String>("#b71c1c","#880e4f","#4a148c","#311b92","#1a237e","#0d47a1","#01579b","#006064","#004d40",
        "#1b5e20","#33691e","#827717","#f57f17","#ff6f00","#e65100","#bf360c","#6d4c41","#757575","#546e7a","#ff5252",
        "#ff4081","#e040fb","#7c4dff","#536dfe","#448aff","#40c4ff","#18ffff","#64ffda","#69f0ae","#b2ff59",
        "#eeff41","#ffff00","#ffd740","#ffab40","#ff6e40","#bcaaa4","#b0bec5")

    /**
     * Keyed by BSSID. Each list holds one sample per scan period since the history was last
     * cleared, and the list index is the period number.
     */
    private var scanRes: HashMap<String, ArrayList<ScanTimeVal>> = HashMap<String, ArrayList<ScanTimeVal>>()
    /**
     * Counts the scanUpdated calls since the last reset and serves as the x index of the samples
     * added in the current call.
     */
    private var lastScanPeriod: Int = 0

    /**
     * The click handlers always set these two flags as a pair, so exactly one band is selected at
     * a time.
     */
    private var selectedBand2: Boolean = true
    private var selectedBand5: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_timegraph, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the band that is already selected does nothing. Otherwise the history is cleared
        // and the counter reset before the cache is replayed, so the chart starts over at period 0
        // for the new band.
        view.findViewById<TextView>(R.id.btnBand2).setOnClickListener {
            if (selectedBand2) return@setOnClickListener
            scanRes.clear()
            lastScanPeriod = 0
            selectedBand2 = true
            selectedBand5 = false
            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }
        view.findViewById<TextView>(R.id.btnBand5).setOnClickListener {
            if (selectedBand5) return@setOnClickListener
            scanRes.clear()
            lastScanPeriod = 0
            selectedBand2 = false
            selectedBand5 = true
            redrawBandRangeButtons()
            scanUpdated(WiFiHelper.instance.getCache())
        }
    }

    /**
     * The cached results are drawn at once, before registering for later scans. Because
     * scanUpdated increments lastScanPeriod, each onStart adds one period built from the cache.
     */
    override fun onStart() {
        super.onStart()
        redrawBandRangeButtons()
        scanUpdated(WiFiHelper.instance.getCache())
        WiFiHelper.instance.registerObserver(this)
    }

    /**
     * Only the observer registration is removed here; scanRes and lastScanPeriod are kept, so the
     * history continues after the next onStart.
     */
    override fun onStop() {
        super.onStop()
        WiFiHelper.instance.removeObserver(this)
    }

    override fun scanUpdated(data: ArrayList<ScanResult>) {
        data.forEach { scanItem ->
            var scanItemHiden = false

            // A frequency for which getChannelByFrequency returns null is not hidden by the band
            // check.
            if(selectedBand2) {
                val channel = WiFiHelper.instance.getChannelByFrequency(scanItem.frequency)
                if(channel != null) {
                    scanItemHiden = channel.channelType != ChannelType.MHZ2
                }
            }else if(selectedBand5) {
                val channel = WiFiHelper.instance.getChannelByFrequency(scanItem.frequency)
                if(channel != null) {
                    scanItemHiden = channel.channelType != ChannelType.MHZ5
                }
            }

            // The maximum is applied only when it is below -50. For example, a MAX_SIGNAL of -60
            // hides a -55 dBm reading, while a value of -40 is ignored.
            FilterHelper.instance.MAX_SIGNAL?.let {
                if (it < -50 && scanItem.level > it) {
                    scanItemHiden = true
                }
            }
            // The minimum is applied only when it is above -100, so -100 acts as "no lower bound".
            FilterHelper.instance.MIN_SIGNAL?.let {
                if (it > -100 && scanItem.level < it) {
                    scanItemHiden = true
                }
            }
            // Each security type that is switched off hides networks whose getSecurity result
            // contains it. With SECURITY_NONE off, networks with an empty result are hidden.
            if (!FilterHelper.instance.SECURITY_NONE) {
                if (WiFiHelper.instance.getSecurity(scanItem.capabilities).size == 0) {
                    scanItemHiden = true
                }
            }
            if (!FilterHelper.instance.SECURITY_WPS) {
                if (WiFiHelper.instance.getSecurity(scanItem.capabilities).contains("WPS")) {
                    scanItemHiden = true
                }
            }
            if (!FilterHelper.instance.SECURITY_WEP) {
                if (WiFiHelper.instance.getSecurity(scanItem.capabilities).contains("WEP")) {
                    scanItemHiden = true
                }
            }
            if (!FilterHelper.instance.SECURITY_WPA) {
                if (WiFiHelper.instance.getSecurity(scanItem.capabilities)
                        .contains("WPA")
                ) {
                    scanItemHiden = true
                }
            }
            if (!FilterHelper.instance.SECURITY_WPA2) {
                if (WiFiHelper.instance.getSecurity(scanItem.capabilities)
                        .contains("WPA2")
                ) {
                    scanItemHiden = true
                }
            }

            // A case-insensitive substring match with colons removed from both sides, so the
            // filter "aabb" matches the BSSID "AA:BB:CC:DD:EE:FF".
            FilterHelper.instance.SSID?.let {
                if (!scanItem.SSID.uppercase(Locale.getDefault()).replace(":","").contains(it.uppercase(Locale.getDefault()).replace(":",""))) {
                    scanItemHiden = true
                }
            }
            FilterHelper.instance.BSSID?.let {
                if (!scanItem.BSSID.uppercase(Locale.getDefault()).replace(":","").contains(it.uppercase(Locale.getDefault()).replace(":",""))) {
                    scanItemHiden = true
                }
            }

            // Filters only ever set the flag and never clear it, so one failing filter is enough
            // to drop the item from this scan.
            if(scanItemHiden) return@forEach
            if(!scanRes.containsKey(scanItem.BSSID)) {
                scanRes[scanItem.BSSID] = arrayListOf()
                // Backfill earlier scan periods with the minimum level for a newly seen network
                for(i in 0 until lastScanPeriod) {
                    // The label is the SSID, or the hidden-SSID string when the SSID is empty,
                    // followed by the channel. For example, at lastScanPeriod 3 this adds three
                    // -100 samples, and the real level then lands at index 3.
                    scanRes[scanItem.BSSID]!!.add(ScanTimeVal((if(scanItem.SSID.length==0) getString(R.string.ssid_hide) else scanItem.SSID)+" (ch: "+(WiFiHelper.instance.freqToChannel(scanItem.frequency).toInt())+")", scanItem.BSSID, -100))
                }
            }
            scanRes[scanItem.BSSID]!!.add(ScanTimeVal((if(scanItem.SSID.length==0) getString(R.string.ssid_hide) else scanItem.SSID)+" (ch: "+(WiFiHelper.instance.freqToChannel(scanItem.frequency).toInt())+")", scanItem.BSSID, scanItem.level))
        }

        var lineDatas = ArrayList<ILineDataSet>()
        scanRes.values.forEach { valuesFromScan ->
            var values = ArrayList<Entry>()
            // A network absent from this scan gets a -100 sample so every series reaches index
            // lastScanPeriod. For example, at period 5 a list with 5 samples gets its sixth here.
            // Every list has at least one entry, so index 0 is safe to read.
            if(valuesFromScan.size <= lastScanPeriod) {
                valuesFromScan.add(ScanTimeVal(valuesFromScan[0].ssid, valuesFromScan[0].bssid, -100))
            }
            // The x value is the sample's period index and the y value is its level in dBm.
            valuesFromScan.forEachIndexed { index, scanTimeVal ->
                values.add(Entry(index.toFloat(), scanTimeVal.level.toFloat()))
            }
            var lineSet = LineDataSet(values, valuesFromScan[0].ssid)
            lineSet.setDrawCircles(false)
            lineSet.cubicIntensity = 0.5f
            lineSet.lineWidth = 2f
            lineSet.setDrawValues(false)
            lineSet.mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            lineSet.color = Color.parseColor(colors[abs(valuesFromScan[0].bssid.hashCode()) % colors.size])
            lineDatas.add(lineSet)
        }

        view?.let {
            // The y range is fixed from -100 to -30 dBm, which matches the -100 used for padding.
            it.findViewById<LineChart>(R.id.chart).axisLeft.axisMinimum = -100f
            it.findViewById<LineChart>(R.id.chart).axisRight.isEnabled = false
            it.findViewById<LineChart>(R.id.chart).axisLeft.axisMaximum = -30f
            it.findViewById<LineChart>(R.id.chart).axisLeft.textColor = getThemeColor(R.attr.graph_values_color)
            it.findViewById<LineChart>(R.id.chart).axisRight.textColor = getThemeColor(R.attr.graph_values_color)
            it.findViewById<LineChart>(R.id.chart).axisRight.axisMaximum = -30f
            var lineData = LineData(lineDatas)
            it.findViewById<LineChart>(R.id.chart).xAxis.valueFormatter = AxisXFormatterTime()
            it.findViewById<LineChart>(R.id.chart).xAxis.labelCount = 20
            // Only the last 20 periods are shown; for example, at lastScanPeriod 25 the axis spans
            // 5 to 25.
            it.findViewById<LineChart>(R.id.chart).xAxis.axisMinimum = lastScanPeriod.toFloat() - 20f
            it.findViewById<LineChart>(R.id.chart).xAxis.axisMaximum = lastScanPeriod.toFloat()
            it.findViewById<LineChart>(R.id.chart).xAxis.position = XAxis.XAxisPosition.BOTTOM
            it.findViewById<LineChart>(R.id.chart).xAxis.textColor = getThemeColor(R.attr.graph_values_color)
            it.findViewById<LineChart>(R.id.chart).data = lineData
            it.findViewById<LineChart>(R.id.chart).description.text = ""
            it.findViewById<LineChart>(R.id.chart).legend.isEnabled = true
            it.findViewById<LineChart>(R.id.chart).legend.textColor = getThemeColor(R.attr.graph_values_color)
            it.findViewById<LineChart>(R.id.chart).legend.setDrawInside(true)
            it.findViewById<LineChart>(R.id.chart).legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
            it.findViewById<LineChart>(R.id.chart).legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
            it.findViewById<LineChart>(R.id.chart).legend.orientation = Legend.LegendOrientation.VERTICAL
            it.findViewById<LineChart>(R.id.chart).legend.form = Legend.LegendForm.CIRCLE
            // The chart must recompute its bounds from the new data before invalidate makes it
            // redraw.
            it.findViewById<LineChart>(R.id.chart).notifyDataSetChanged()
            it.findViewById<LineChart>(R.id.chart).invalidate()
        }
        // The counter is incremented after drawing, so the samples from the next call land at the
        // next index.
        lastScanPeriod++
    }

    /**
     * Gives the selected band button the accent colour and the other button the inactive colour.
     * Nothing happens when the view or the context is absent.
     */
    private fun redrawBandRangeButtons() {
        view?.let { rootView ->
            if(getContext() == null) return

            val colorAccentTypedValue = TypedValue()
            getContext()!!.theme.resolveAttribute(R.attr.colorAccent, colorAccentTypedValue, true)
            val colorAccent = colorAccentTypedValue.data

            val colorInctiveTypedValue = TypedValue()
            getContext()!!.theme.resolveAttribute(R.attr.colorInactive, colorInctiveTypedValue, true)
            val colorInctive = colorInctiveTypedValue.data

            if (selectedBand2) {
                rootView.findViewById<TextView>(R.id.btnBand2).setTextColor(colorAccent)
                rootView.findViewById<TextView>(R.id.btnBand5).setTextColor(colorInctive)
            }
            if (selectedBand5) {
                rootView.findViewById<TextView>(R.id.btnBand2).setTextColor(colorInctive)
                rootView.findViewById<TextView>(R.id.btnBand5).setTextColor(colorAccent)
            }
        }
    }

    /**
     * Resolves a theme attribute to a colour, falling back to white when the fragment has no
     * context.
     */
    private fun getThemeColor(colorId: Int): Int {
        return context?.let { context ->
            val typedValue = TypedValue()
            context.theme.resolveAttribute(colorId, typedValue, true)
            typedValue.data
        } ?: Color.parseColor("#FFFFFF")
    }

    /**
     * One sample for one period. ssid holds the display label with the channel suffix, not the raw
     * SSID.
     */
    class ScanTimeVal(var ssid: String, var bssid: String, var level: Int)
}
