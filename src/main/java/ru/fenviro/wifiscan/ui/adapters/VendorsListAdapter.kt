/*
 * Shows vendor names, each with the MAC entries listed for it, and puts an ad row wherever an item
 * equals AppPreferences.ADVERTISE_LABEL. getItemViewType picks the row type from the item,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder either loads an ad or
 * fills in the vendor texts.
 */
package ru.fenviro.wifiscan.ui.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.utils.AppPreferences

class VendorsListAdapter(var items: ArrayList<String>) :
    RecyclerView.Adapter<VendorsListAdapter.ViewHolder>() {
    val VIEW_ADS = 1
    var VIEW_RESULT = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // getItemViewType returns only VIEW_ADS or VIEW_RESULT, so one branch always assigns v
        // before it is used.
        lateinit var v: View
        if (viewType == VIEW_ADS){
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.template_advertising, parent, false)
        }
        else if(viewType == VIEW_RESULT) {
            v = LayoutInflater.from(parent.context)
                .inflate(R.layout.template_vendors, parent, false)
        }
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_ADS){
            // A new ad request goes out on every bind of an ad row, including when a recycled row
            // is bound again.
            holder.adView?.loadAd(AdRequest.Builder().build())
        }

        if (holder.itemViewType == VIEW_RESULT) {
            val item = items[position]
            holder.txtVendorName?.text = item

            // Every MAC the vendor database lists for this vendor name, joined with ", ".
            holder.txtVendorMAC?.text = TextUtils.join(", ", WiFiHelper.instance.vendorDB.findMacsByVendor(item))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if(items[position] == AppPreferences.ADVERTISE_LABEL){
            VIEW_ADS
        }else{
            VIEW_RESULT
        }
    }

    /**
     * One holder class serves both layouts, so all views are nullable: findViewById gives null for
     * an id the inflated layout lacks.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var adView: AdView? = itemView.findViewById(R.id.adView)
        var advLineView: View? = itemView.findViewById(R.id.advLineView)
        var txtVendorName: TextView? = itemView.findViewById(R.id.txtVendorName)
        var txtVendorMAC: TextView? = itemView.findViewById(R.id.txtVendorMAC)
    }
}
