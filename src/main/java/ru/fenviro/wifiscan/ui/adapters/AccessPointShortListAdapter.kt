/*
 * Binds scan results to a compact clickable row showing SSID, BSSID, band and a color stripe.
 * onBindViewHolder fills each row from items[position] and routes its click to listener. The
 * palette and the hash-to-index rule are the same as in the detail list.
 */
package ru.fenviro.wifiscan.ui.adapters

import android.graphics.Color
import android.net.wifi.ScanResult
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import ru.fenviro.wifiscan.R

/**
 * listener receives the ScanResult of a tapped row. items is read directly, so changes to it need
 * a RecyclerView notification.
 */
class AccessPointShortListAdapter(
    var items: ArrayList<ScanResult>,
    var listener: (ScanResult) -> Unit
): RecyclerView.Adapter<AccessPointShortListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val mainView = itemView.findViewById<View>(R.id.mainView)
        val bssidColor = itemView.findViewById<View>(R.id.bssidColor)
        val txtSSID = itemView.findViewById<TextView>(R.id.txtSSID)
        val txtBSSID = itemView.findViewById<TextView>(R.id.txtBSSID)
        val txtMHZ = itemView.findViewById<TextView>(R.id.txtMHZ)
    }

    private var colors = arrayListOf("#b71c1c", "#880e4f","#4a148c","#311b92","#1a237e","#0d47a1",
        "#01579b","#006064","#004d40","#1b5e20","#33691e","#827717","#f57f17","#ff6f00","#e65100","#bf360c","#6d4c41","#757575","#546e7a",
        "#ff5252", "#ff4081", "#e040fb", "#7c4dff", "#536dfe", "#448aff", "#40c4ff", "#18ffff", "#64ffda", "#69f0ae", "#b2ff59", "#eeff41",
        "#ffff00","#ffd740","#ffab40","#ff6e40","#bcaaa4","#b0bec5"
        )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.template_access_point_short, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val context = holder.txtSSID.context

        val item: ScanResult = items[position]

        // Example: a hashCode of 74 gives 74 % 37 = 0, which is the first palette entry.
        holder.bssidColor.setBackgroundColor(Color.parseColor(colors[abs(item.BSSID.hashCode()) % colors.size]))

        holder.txtSSID.text = (if (item.SSID.isEmpty()) context.getString(R.string.ssid_hide) else item.SSID)

        holder.txtBSSID.text = item.BSSID

        // The click listener is reset on every bind, so a recycled row reports the item it
        // currently shows.
        holder.mainView.setOnClickListener(){
            listener(item)
        }

        // Only frequencies above 5000 MHz count as 5 GHz: 5180 gives band5, while 2437 and 5000
        // give band2.
        holder.txtMHZ.text = context.getString((if (item.frequency > 5000) R.string.band5 else R.string.band2))

    }

}
