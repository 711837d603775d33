/*
 * Shows the hosts found by a LAN scan as a RecyclerView list, one row per Device in items, by
 * position. Each row's holder caches its text views once, and binding fills in the IP, the MAC, a
 * vendor name looked up from the MAC in WiFiHelper's vendor database, and the ping time.
 */
package ru.fenviro.wifiscan.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.stealthcopter.networktools.subnet.Device
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper

class LANListAdapter(var items: ArrayList<Device>) :
    RecyclerView.Adapter<LANListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_lan_result, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = items[position]

        holder.txtIP.text = device.ip
        holder.txtMac.text = device.mac
        // A null MAC skips the lookup and blanks the vendor field, so a recycled row never keeps
        // the vendor of the device it showed before.
        device.mac?.let {
            holder.txtVendor.text = WiFiHelper.instance.vendorDB.findVendorByMac(it)
        } ?: run {
            holder.txtVendor.text = ""
        }

        // device.time is passed as text into the lan_ping_time format string.
        holder.txtPing.text = holder.context.getString(R.string.lan_ping_time, device.time.toString())
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context = itemView.context
        var txtIP: TextView = itemView.findViewById(R.id.txtIP)
        var txtPing: TextView = itemView.findViewById(R.id.txtPing)
        var txtMac: TextView = itemView.findViewById(R.id.txtMac)
        var txtVendor: TextView = itemView.findViewById(R.id.txtVendor)
    }
}
