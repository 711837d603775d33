/*
 * Shows a per-channel rating of Wi-Fi congestion for the 2.4 GHz or 5 GHz band, rebuilt from
 * scratch from the latest scan results. The fragment registers as an observer of WiFiHelper while
 * started, and each scanUpdated call builds fresh rating maps and swaps the selected band's map
 * into the list adapter. The band buttons change the selection flags and replay the cached scan,
 * so switching bands needs no new scan. An optional ad banner is shown or hidden depending on app
 * preferences and load outcome.
 */
package ru.fenviro.wifiscan.ui.fragment

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import android.net.wifi.ScanResult

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.ChannelType
import ru.fenviro.wifiscan.helper.WiFiDataObserver
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.ui.adapters.RatingListAdapter
import ru.fenviro.wifiscan.utils.AppPreferences

class RatingFragment : Fragment(), WiFiDataObserver {

    /**
     * The two flags are only ever set as an opposite pair by the button handlers, and the 2.4 GHz
     * band is selected at first.
     */
    private var selectedBand5 = false
    private var selectedBand2 = true

    /**
     * RSSI limits in dBm used by calculateSignalLevel: anything at or below MIN_RSSI counts as
     * weakest, anything at or above MAX_RSSI counts as full strength.
     */
    private val MIN_RSSI = -100
    private val MAX_RSSI = -55

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rating, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.btnBand2).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                selectedBand2 = true
                selectedBand5 = false
                redrawBandRangeButtons()
                scanUpdated(WiFiHelper.instance.getCache())
            }
        })
        view.findViewById<TextView>(R.id.btnBand5).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                selectedBand2 = false
                selectedBand5 = true
                redrawBandRangeButtons()
                scanUpdated(WiFiHelper.instance.getCache())
            }
        })

        // The adapter must be installed here, because scanUpdated casts it to RatingListAdapter,
        // and onStart calls scanUpdated after this method has run.
        view.findViewById<RecyclerView>(R.id.ratingRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.ratingRecyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.ratingRecyclerView).adapter = RatingListAdapter(linkedMapOf())

        // The banner stays hidden unless ads are allowed, and it is hidden again if loading fails.
        if(AppPreferences.getInstance().canShowAdv()) {
            MobileAds.initialize(context)
            view.findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
            view.findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    view.findViewById<AdView>(R.id.adView).visibility = View.GONE
                }

                override fun onAdLoaded() {
                    view.findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
                }
            }
        } else {
            view.findViewById<AdView>(R.id.adView).visibility = (View.GONE)
        }

    }

    /**
     * Each channel maps to [score, network count], starting at [60, 0], so a channel with no
     * networks nearby keeps the best score of 60.
     */
    override fun scanUpdated(data: ArrayList<ScanResult>) {

        val ratingMap = linkedMapOf<Int, ArrayList<Int>>()
        val rating5Map = linkedMapOf<Int, ArrayList<Int>>()

        WiFiHelper.instance.channels.forEach {
            if(it.channelType == ChannelType.MHZ2) {
                ratingMap[it.channelNumber] = arrayListOf(60, 0)
            } else {
                rating5Map[it.channelNumber] = arrayListOf(60, 0)
            }
        }

        data.forEach { scan ->
            var pos = 0
            // pos tracks the index within the scan's channel span, so that the previous channel is
            // penalised only on the first element and the next channel only on the last.
            WiFiHelper.instance.getChannelsFromScan(scan).forEach {
                // Band and prev are taken from the scan's own frequency; next from the last
                // channel of its span.
                val chan = WiFiHelper.instance.getChannelByFrequency(scan.frequency)
                if(chan != null) {
                    val map = if (chan.channelType == ChannelType.MHZ2) ratingMap else rating5Map
                    if(pos == 0) {
                        val prevChan = WiFiHelper.instance.getPrevChan(chan)
                        if (prevChan != null) {
                            // The `!!` lookups throw unless channels holds every channel
                            // number these helpers can return.
                            map[prevChan.channelNumber]!![0] = Math.min(map[prevChan.channelNumber]!![0], 15)
                            map[prevChan.channelNumber]!![1] ++
                        }
                    }
                    val curr = WiFiHelper.instance.getChannelByNumber(it)
                    if (curr != null) {
                        // Each channel keeps the lowest score of any network on it, so the busiest
                        // or strongest neighbour decides its rating: the stronger, the lower.
                        map[curr.channelNumber]!![0] = Math.min(map[curr.channelNumber]!![0], 60 - calculateSignalLevel(scan.level))
                        map[curr.channelNumber]!![1] ++
                    }
                    if(pos == WiFiHelper.instance.getChannelsFromScan(scan).size - 1) {
                        // If the last span number is not a known channel, the neighbour is taken
                        // from the channel of the scan's frequency instead.
                        val nextChan = WiFiHelper.instance.getNextChan(curr ?: chan)
                        if (nextChan != null) {
                            map[nextChan.channelNumber]!![0] = Math.min(map[nextChan.channelNumber]!![0], 15)
                            map[nextChan.channelNumber]!![1] ++
                        }
                    }
                }
                pos++
            }
        }

        // The view may already be gone when a scan arrives, in which case the computed maps are
        // discarded.
        view?.let { v ->
            v.findViewById<RecyclerView>(R.id.ratingRecyclerView)?.let { rv ->
                (rv.adapter as RatingListAdapter).items = if(!selectedBand2) rating5Map else ratingMap
                (rv.adapter as RatingListAdapter).notifyDataSetChanged()
            }
        }
    }

    /**
     * Maps RSSI linearly onto 1..60, with integer division. For example, -70 dBm gives 60 * 30 /
     * 45 = 40, which yields a channel score of 60 - 40 = 20, while -100 dBm or below gives 1
     * (score 59) and -55 dBm or above gives 60 (score 0).
     */
    fun calculateSignalLevel(rssi: Int): Int {
        if (rssi <= MIN_RSSI) {
            return 1
        } else if (rssi < MAX_RSSI) {
            return 60 * (rssi - MIN_RSSI) / (MAX_RSSI - MIN_RSSI)
        } else {
            return 60
        }
    }

    override fun onStart() {
        super.onStart()
        // Fills the list from the cache before registering, so it is not empty until the next scan
        // arrives.
        scanUpdated(WiFiHelper.instance.getCache())
        WiFiHelper.instance.registerObserver(this)
    }

    override fun onStop() {
        WiFiHelper.instance.removeObserver(this)
        super.onStop()
    }

    /**
     * Colours the selected band button with the accent colour and the other with the inactive
     * colour.
     */
    private fun redrawBandRangeButtons(){
        val v = view ?: return
        val ctx = context ?: return

        // The single TypedValue is reused for both lookups, so each colour is read from data
        // before the next resolve overwrites it.
        val typeValue = TypedValue()
        ctx.theme.resolveAttribute(R.attr.colorAccent, typeValue, true)
        val colorActive = typeValue.data

        ctx.theme.resolveAttribute(R.attr.colorInactive, typeValue, true)
        val colorInActive = typeValue.data

        if(selectedBand2) {
            v.findViewById<TextView>(R.id.btnBand2).setTextColor(colorActive)
            v.findViewById<TextView>(R.id.btnBand5).setTextColor(colorInActive)
        }
        if(selectedBand5) {
            v.findViewById<TextView>(R.id.btnBand2).setTextColor(colorInActive)
            v.findViewById<TextView>(R.id.btnBand5).setTextColor(colorActive)
        }
    }

}
