/*
 * Shows the cached Wi-Fi scan results in a list, dropping entries that fail the filter settings
 * held by FilterHelper. The RecyclerView gets an AccessPointListAdapter over the cache, and
 * scanUpdated then rebuilds a filtered list and swaps it into the adapter. While started, the
 * fragment is registered with WiFiHelper, so new scans arrive through scanUpdated.
 */
package ru.fenviro.wifiscan.ui.fragment

import android.net.wifi.ScanResult
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.fragment_accesspoints.view.*

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.ChannelType
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiDataObserver
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.ui.adapters.AccessPointListAdapter

class AccessPointsFragment : Fragment(), WiFiDataObserver {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_accesspoints, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.accessRecycler.setHasFixedSize(true)
        view.accessRecycler.layoutManager = LinearLayoutManager(view.context)
        // The adapter starts with the unfiltered cache; the next call replaces its items with the
        // filtered list.
        view.accessRecycler.adapter = AccessPointListAdapter(WiFiHelper.instance.getCache())

        scanUpdated(WiFiHelper.instance.getCache())
    }


    override fun onStart() {
        super.onStart()
        // Refreshing before registering shows results cached while the fragment was stopped and
        // unregistered.
        scanUpdated(WiFiHelper.instance.getCache())
        WiFiHelper.instance.registerObserver(this)
    }

    override fun onStop() {
        super.onStop()
        WiFiHelper.instance.removeObserver(this)
    }

    override fun scanUpdated(data: ArrayList<ScanResult>) {
        // scanUpdated may run when no view exists; the view!! calls below depend on this return.
        if (view == null) return

        val wifiList = ArrayList<ScanResult>()
        // Keep only the access points that pass every active filter
        data.forEach {
            // Set by any failed test, and a single failure is enough to leave the result out.
            var needFilter = false

            // Frequencies for which getChannelByFrequency gives null have no channel type, so
            // neither band check removes them.
            if (!FilterHelper.instance.MHZ2) {
                val channel = WiFiHelper.instance.getChannelByFrequency(it.frequency)

                if (channel?.channelType == ChannelType.MHZ2)
                    needFilter = true
            }

            if (!FilterHelper.instance.MHZ5) {
                val channel = WiFiHelper.instance.getChannelByFrequency(it.frequency)

                if (channel?.channelType == ChannelType.MHZ5)
                    needFilter = true
            }

            FilterHelper.instance.MAX_SIGNAL?.let { max ->
                if (max < -50 && it.level > max)
                    needFilter = true
            }

            FilterHelper.instance.MIN_SIGNAL?.let { min ->
                if (min > -100 && it.level < min)
                    needFilter = true
            }

            // An empty security string from getSecurity marks an open network here.
            if (!FilterHelper.instance.SECURITY_NONE && WiFiHelper.instance.getSecurity(it.capabilities).isEmpty())
                needFilter = true

            if (!FilterHelper.instance.SECURITY_WPS && WiFiHelper.instance.getSecurity(it.capabilities).contains("WPS"))
                needFilter = true

            if (!FilterHelper.instance.SECURITY_WEP && WiFiHelper.instance.getSecurity(it.capabilities).contains("WEP"))
                needFilter = true

            // This is a substring test, so a security string containing WPA2 also matches.
            if (!FilterHelper.instance.SECURITY_WPA && WiFiHelper.instance.getSecurity(it.capabilities).contains("WPA"))
                needFilter = true

            if (!FilterHelper.instance.SECURITY_WPA2 && WiFiHelper.instance.getSecurity(it.capabilities).contains("WPA2"))
                needFilter = true

            FilterHelper.instance.SSID?.let { text ->
                if (!it.SSID.toUpperCase().replace(Regex(":"), "")
                                .contains(text.toUpperCase().replace(Regex(":"), "")))
                    needFilter = true
            }

            // Colons are removed and case ignored on both sides, so the filter "aa:bb" becomes
            // "AABB" and matches the BSSID "00:AA:BB:CC:DD:EE".
            FilterHelper.instance.BSSID?.let { text ->
                if (!it.BSSID.toUpperCase().replace(Regex(":"), "")
                                .contains(text.toUpperCase().replace(Regex(":"), "")))
                    needFilter = true
            }

            if (needFilter) return@forEach

            wifiList.add(it)
        }

        (view!!.accessRecycler.adapter as AccessPointListAdapter).items = wifiList
        (view!!.accessRecycler.adapter as AccessPointListAdapter).notifyDataSetChanged()
    }
}
