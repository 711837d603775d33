/*
 * Lists ratings from a map of channel number to a list of values, one row per key, in ascending
 * key order whatever order the map was filled in. Binding shows the key and the second value as a
 * count. It turns the first value into a 1 to 10 star rating through mapper and colors the stars
 * by that rating.
 */
package ru.fenviro.wifiscan.ui.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import ru.fenviro.wifiscan.R

class RatingListAdapter(var items: LinkedHashMap<Int, ArrayList<Int>>) :
    RecyclerView.Adapter<RatingListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_rating, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var i = 0
        // Each bind sorts the map and walks its keys up to the position-th one, so row n shows the
        // n-th smallest key. Each value list needs at least two entries.
        for (key in items.toSortedMap().keys) {
            if (i == position) {
                val values = items[key]!!
                holder.txtChannel.text = key.toString()
                holder.txtCount.text = values[1].toString()

                // The first value is clamped to 0..60 and scaled to 1..10. For example, 30 gives
                // 30*9/60+1 = 5.5 (yellow), and 75 clamps to 60 and gives 10 (green).
                val mapped = mapper(values[0].toFloat(), 0f, 60f, 1f, 10f)
                val ratingColor: Int
                // Above 7 is green, above 3 up to 7 is yellow, and 3 or below is red.
                if (mapped > 7){
                    ratingColor = ContextCompat.getColor(holder.context, R.color.green)
                }
                else if (mapped > 3){
                    ratingColor = ContextCompat.getColor(holder.context, R.color.yellow)
                }
                else{
                    ratingColor = ContextCompat.getColor(holder.context, R.color.red)
                }

                holder.ratingBar.rating = mapped
                // Tints the whole progress drawable, so every star layer gets one color. API 21
                // and above use tinting; older versions use a SRC_IN color filter. mutate keeps the
                // tint to this row, as rows' drawables share their state.
                val star: Drawable = holder.ratingBar.progressDrawable.mutate()

                // for fill stars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    DrawableCompat.setTint(star, ratingColor)
                } else {
                    star.setColorFilter(ratingColor, PorterDuff.Mode.SRC_IN)
                }
                break
            }
            i++
        }
    }

    /**
     * Clamps x into inMin..inMax, then maps it linearly onto outMin..outMax. inMax must differ
     * from inMin.
     */
    fun mapper(x: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        var v = x
        if (x < inMin) v = inMin
        if (v > inMax) v = inMax
        return (v - inMin) * (outMax - outMin) / (inMax - inMin) + outMin;
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context = itemView.context
        var ratingBar: RatingBar = itemView.findViewById(R.id.ratingBar)
        var txtChannel: TextView = itemView.findViewById(R.id.txtChannel)
        var txtCount: TextView = itemView.findViewById(R.id.txtCount)
    }
}
