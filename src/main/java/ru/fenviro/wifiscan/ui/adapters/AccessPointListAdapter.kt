/*
 * Binds each Wi-Fi scan result in items to a detail row. RecyclerView gets rows from
 * onCreateViewHolder, and onBindViewHolder fills each row from items[position]. Every derived
 * value comes from the shared WiFiHelper instance: distance, channel, security class, vendor and
 * signal bucket. The BSSID picks a stripe color from a fixed palette, so an access point keeps its
 * color across scans.
 */
package ru.fenviro.wifiscan.ui.adapters

import android.graphics.Color
import android.net.wifi.ScanResult
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import kotlin.math.abs
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper

/**
 * getItemCount and onBindViewHolder read items directly, so RecyclerView must be notified after
 * the list is changed or replaced.
 */
class AccessPointListAdapter (
    var items: ArrayList<ScanResult>
): RecyclerView.Adapter<AccessPointListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val bssidColor = itemView.findViewById<View>(R.id.bssidColor)
        val txtSSID = itemView.findViewById<TextView>(R.id.txtSSID)
        val txtBSSID = itemView.findViewById<TextView>(R.id.txtBSSID)
        val txtGHz = itemView.findViewById<TextView>(R.id.txtGHz)
        val txtDistance = itemView.findViewById<TextView>(R.id.txtDistance)
        val txtLevel = itemView.findViewById<TextView>(R.id.txtLevel)
        val txtFrequency = itemView.findViewById<TextView>(R.id.txtFrequency)
        val txtChannel = itemView.findViewById<TextView>(R.id.txtChannel)
        val txtVendor = itemView.findViewById<TextView>(R.id.txtVendor)
        val imgSecurity = itemView.findViewById<ImageView>(R.id.imgSecurity)
        val txtSecurity = itemView.findViewById<TextView>(R.id.txtSecurity)
        val imgSignalLevel = itemView.findViewById<ImageView>(R.id.imgSignalLevel)
    }

    /**
     * A palette of 37 colors indexed by the BSSID hash, so the same BSSID always maps to the same
     * entry.
     */
    private var colors = arrayListOf("#b71c1c", "#880e4f","#4a148c","#311b92","#1a237e","#0d47a1",
        "#01579b","#006064","#004d40","#1b5e20","#33691e","#827717","#f57f17","#ff6f00","#e65100","#bf360c","#6d4c41","#757575","#546e7a",
        "#ff5252", "#ff4081", "#e040fb", "#7c4dff", "#536dfe", "#448aff", "#40c4ff", "#18ffff", "#64ffda", "#69f0ae", "#b2ff59", "#eeff41",
        "#ffff00","#ffd740","#ffab40","#ff6e40","#bcaaa4","#b0bec5"
        )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.template_access_point, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val context = holder.txtSSID.context

        val item: ScanResult = items[position]

        // Example: a BSSID whose hashCode is 100 gives 100 % 37 = 26, which is the 27th color.
        holder.bssidColor.setBackgroundColor(Color.parseColor(colors[abs(item.BSSID.hashCode()) % colors.size]))

        // Hidden networks report an empty SSID and get the ssid_hide placeholder.
        holder.txtSSID.text = (if (item.SSID.isEmpty()) context.getString(R.string.ssid_hide) else item.SSID)

        holder.txtBSSID.text = item.BSSID

        // Anything under 3000 MHz counts as 2.4 GHz, so 2437 gives band2 and 5180 gives band5.
        holder.txtGHz.text = context.getString((if (item.frequency < 3000) R.string.band2 else R.string.band5))

        // The helper's distance estimate from level and frequency is cut to one decimal in the
        // device locale. For example, 3.14 becomes 3.1, or 3,1 where the comma is the decimal
        // separator.
        holder.txtDistance.text =
            context.getString(R.string.distance_mask,
                String.format(Locale.getDefault(), "%.1f",
                    WiFiHelper.instance.calculateDistance(item.level, item.frequency)))

        holder.txtLevel.text = context.getString(R.string.level_mask, item.level.toString())

        // Null means the helper knows no channel for this frequency. Both fields are then blanked
        // so a recycled row shows no stale values.
        val channel = WiFiHelper.instance.getChannelByFrequency(item.frequency)

        // Example for the upper bound: with channel.frequency 5180, frequencyMin 5170 and
        // centerFreq0 5210, the result is 2 * 5210 - 5170 = 5250. If centerFreq0 is at or below
        // channel.frequency, frequencyMax is used instead.
        if (channel != null) {
            // The upper bound widens to the bonded block's far edge, centerFreq0 mirrored from the
            // lower bound, when centerFreq0 is above the primary. That field is only read on API 23
            // and above.
            holder.txtFrequency.text = context.getString(R.string.freq_mask,
                item.frequency.toString(),
                channel.frequencyMin.toString(),
                (if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (item.centerFreq0 > channel.frequency))
                    2 * item.centerFreq0 - channel.frequencyMin else
                    channel.frequencyMax).toString())

            holder.txtChannel.text = channel.channelNumber.toString()

        } else {
            holder.txtFrequency.text = ""
            holder.txtChannel.text = ""
        }

        // The icon starts as no-security, and each matching check below overwrites it, so the last
        // match wins. WEP and WPS both show the wps drawable, and any WPA result ends on the wpa
        // drawable.
        holder.imgSecurity.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_none))

        if (WiFiHelper.instance.getSecurity(item.capabilities).contains("WEP"))
            holder.imgSecurity.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_wps))

        if (WiFiHelper.instance.getSecurity(item.capabilities).contains("WPS"))
            holder.imgSecurity.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_wps))

        if (WiFiHelper.instance.getSecurity(item.capabilities).contains("WPA"))
            holder.imgSecurity.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_wpa))

        if (WiFiHelper.instance.getSecurity(item.capabilities).contains("WPA2"))
            holder.imgSecurity.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_security_wpa))

        holder.txtSecurity.text = item.capabilities

        holder.txtVendor.text = WiFiHelper.instance.vendorDB.findVendorByMac(item.BSSID)


        // The level is bucketed into five steps, 0 to 4, and each step maps to a strength
        // drawable. A result outside that range leaves the drawable the recycled row already had.
        when (WiFiHelper.instance.calculateSignalLevel(item.level, 5)){
            0 -> {
                holder.imgSignalLevel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_strength0))
            }
            1 -> {
                holder.imgSignalLevel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_strength1))
            }
            2 -> {
                holder.imgSignalLevel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_strength2))
            }
            3 -> {
                holder.imgSignalLevel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_strength3))
            }
            4 -> {
                holder.imgSignalLevel.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_strength4))
            }
        }

    }

}
