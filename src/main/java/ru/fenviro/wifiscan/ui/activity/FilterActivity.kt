/*
 * Provides the Wi-Fi scan filter screen, which reads and writes the shared FilterHelper.instance
 * filter state. Band and security labels act as toggles: each click flips its flag on the
 * singleton at once and recolours the label with the theme's accent or inactive colour. The SSID
 * and BSSID fields and the signal range bar are written to the singleton only when Apply is
 * pressed, while Reset restores every filter to its default. Both buttons then close the screen.
 * onResume copies the singleton back into all views each time the screen is shown, so the views
 * always start from the current filter state.
 */
package ru.fenviro.wifiscan.ui.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.utils.AppPreferences

class FilterActivity : BaseActivity() {
    /**
     * This screen has no presenter and works directly on FilterHelper.instance, so it returns
     * null.
     */
    override fun getPresenter(): Presenter? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // and the colour attributes resolved later use the user's chosen theme.
        setTheme(AppPreferences.instance.getTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filters)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.filters)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeButtonEnabled(true)
        }
        // The toolbar's up arrow behaves like the system back button. Band and security flags are
        // already written to the singleton on each click, so those changes stay when leaving this
        // way, while unapplied text and range edits are dropped.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<TextView>(R.id.txtBand2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // At least one band must stay selected
                if (!FilterHelper.instance.MHZ5 && FilterHelper.instance.MHZ2)
                    return
                FilterHelper.instance.MHZ2 = !(FilterHelper.instance.MHZ2)
                // resolveAttribute writes into the same TypedValue on each call, so the accent
                // colour has to be copied out before the second call overwrites typedValue.data.
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                // The colour is chosen from the value after the toggle, so an enabled band shows
                // in the accent colour.
                if (FilterHelper.instance.MHZ2) {
                    findViewById<TextView>(R.id.txtBand2).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtBand2).setTextColor(colorInactive)
                }
            }
        })
        findViewById<TextView>(R.id.txtBand5).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // At least one band must stay selected
                if (!FilterHelper.instance.MHZ2 && FilterHelper.instance.MHZ5)
                    return
                FilterHelper.instance.MHZ5 = !(FilterHelper.instance.MHZ5)
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                if (FilterHelper.instance.MHZ5) {
                    findViewById<TextView>(R.id.txtBand5).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtBand5).setTextColor(colorInactive)
                }
            }
        })

        // The security toggles have no guard like the band toggles, so all five security types can
        // be switched off together.
        findViewById<TextView>(R.id.txtSecNone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                // The flag is flipped on the singleton at once, not held until Apply.
                FilterHelper.instance.SECURITY_NONE = !FilterHelper.instance.SECURITY_NONE
                if (FilterHelper.instance.SECURITY_NONE) {
                    findViewById<TextView>(R.id.txtSecNone).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtSecNone).setTextColor(colorInactive)
                }
            }
        })
        findViewById<TextView>(R.id.txtSecWPS).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                FilterHelper.instance.SECURITY_WPS = !FilterHelper.instance.SECURITY_WPS
                if (FilterHelper.instance.SECURITY_WPS) {
                    findViewById<TextView>(R.id.txtSecWPS).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtSecWPS).setTextColor(colorInactive)
                }
            }
        })
        findViewById<TextView>(R.id.txtSecWEP).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                FilterHelper.instance.SECURITY_WEP = !FilterHelper.instance.SECURITY_WEP
                if (FilterHelper.instance.SECURITY_WEP) {
                    findViewById<TextView>(R.id.txtSecWEP).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtSecWEP).setTextColor(colorInactive)
                }
            }
        })
        findViewById<TextView>(R.id.txtSecWPA).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                FilterHelper.instance.SECURITY_WPA = !FilterHelper.instance.SECURITY_WPA
                if (FilterHelper.instance.SECURITY_WPA) {
                    findViewById<TextView>(R.id.txtSecWPA).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtSecWPA).setTextColor(colorInactive)
                }
            }
        })
        findViewById<TextView>(R.id.txtSecWPA2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val typedValue = TypedValue()
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                val colorAccent = typedValue.data
                theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
                val colorInactive = typedValue.data
                FilterHelper.instance.SECURITY_WPA2 = !FilterHelper.instance.SECURITY_WPA2
                if (FilterHelper.instance.SECURITY_WPA2) {
                    findViewById<TextView>(R.id.txtSecWPA2).setTextColor(colorAccent)
                } else {
                    findViewById<TextView>(R.id.txtSecWPA2).setTextColor(colorInactive)
                }
            }
        })

        // While dragging, the bar only refreshes the two level labels, formatting each number
        // through the signal_strength_mask string. FilterHelper is not touched until Apply reads
        // the selected values.
        findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).setOnRangeSeekbarChangeListener(object : OnRangeSeekbarChangeListener{
            override fun valueChanged(minValue: Number, maxValue: Number) {
                findViewById<TextView>(R.id.txtStrengthMinLevel).text = getString(R.string.signal_strength_mask, minValue.toString())
                findViewById<TextView>(R.id.txtStrengthMaxLevel).text = getString(R.string.signal_strength_mask, maxValue.toString())
            }
        })

        findViewById<TextView>(R.id.btnApply).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                FilterHelper.instance.MIN_SIGNAL = findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMinValue.toInt()
                FilterHelper.instance.MAX_SIGNAL = findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMaxValue.toInt()

                // An empty field is stored as null rather than as an empty string.
                FilterHelper.instance.SSID = if (findViewById<EditText>(R.id.txtSSIDSearch).text.isNotEmpty()) findViewById<EditText>(R.id.txtSSIDSearch).text.toString() else null
                // The BSSID field follows the same rule as SSID, so empty input gives null.
                FilterHelper.instance.BSSID = if (findViewById<EditText>(R.id.txtBSSIDSearch).text.isNotEmpty()) findViewById<EditText>(R.id.txtBSSIDSearch).text.toString() else null
                // A bound left at the edge of the range means no limit
                FilterHelper.instance.MIN_SIGNAL = if (findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMinValue.toInt() <= -100) null else findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMinValue.toInt()
                // These edge values match the -100 and -50 defaults that onResume uses for a null
                // bound. For example, a selection of -100 to -50 stores null for both bounds. A
                // selection of -85 to -60 stores -85 and -60.
                FilterHelper.instance.MAX_SIGNAL = if (findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMaxValue.toInt() >= -50) null else findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).selectedMaxValue.toInt()

                // The filter screen closes here, and the screen underneath is shown again.
                finish()
            }
        })
        // Reset writes defaults straight to the singleton and closes, without updating the views
        // on this screen.
        findViewById<TextView>(R.id.btnReset).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                FilterHelper.instance.SSID = null
                FilterHelper.instance.BSSID = null
                FilterHelper.instance.MIN_SIGNAL = null
                FilterHelper.instance.MAX_SIGNAL = null
                // All security types and both bands are switched back on, so no network is
                // excluded by these flags after a reset.
                FilterHelper.instance.SECURITY_NONE = true
                FilterHelper.instance.SECURITY_WPS = true
                FilterHelper.instance.SECURITY_WEP = true
                FilterHelper.instance.SECURITY_WPA = true
                FilterHelper.instance.SECURITY_WPA2 = true
                FilterHelper.instance.MHZ2 = true
                FilterHelper.instance.MHZ5 = true

                finish()
            }
        })
    }
    /**
     * This refills every control from FilterHelper.instance whenever the screen comes to the
     * foreground, including the first time after onCreate. Views therefore show the stored filter,
     * not any earlier unapplied edits.
     */
    override fun onResume() {
        super.onResume()
        // A null SSID clears the field, so text left over from earlier editing does not remain.
        val SSID: String? = FilterHelper.instance.SSID
        if (SSID != null)
            findViewById<EditText>(R.id.txtSSIDSearch).setText(SSID)
        else
            findViewById<EditText>(R.id.txtSSIDSearch).setText("")
        val BSSID: String? = FilterHelper.instance.BSSID
        if (BSSID != null)
            findViewById<EditText>(R.id.txtBSSIDSearch).setText(BSSID)
        else
            findViewById<EditText>(R.id.txtBSSIDSearch).setText("")

        // A null minimum means no lower limit and is shown as the bar's left edge, -100. Apply
        // turns that edge back into null.
        val signalMin: Int? = FilterHelper.instance.MIN_SIGNAL
        if (signalMin != null) {
            // The stored Int is converted to Float because that is the type the bar's start values
            // take.
            findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).setMinStartValue(signalMin.toFloat())
            findViewById<TextView>(R.id.txtStrengthMinLevel).text = getString(R.string.signal_strength_mask, signalMin.toString())
        } else {
            findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).setMinStartValue(-100.0f)
            findViewById<TextView>(R.id.txtStrengthMinLevel).text = getString(R.string.signal_strength_mask, "-100")
        }
        // A null maximum is shown as the right edge, -50, which Apply again reads as no upper
        // limit.
        val signalMax: Int? = FilterHelper.instance.MAX_SIGNAL
        if (signalMax != null) {
            findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).setMaxStartValue(signalMax.toFloat())
            findViewById<TextView>(R.id.txtStrengthMaxLevel).text = getString(R.string.signal_strength_mask, signalMax.toString())
        } else {
            findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).setMaxStartValue(-50.0f)
            findViewById<TextView>(R.id.txtStrengthMaxLevel).text = getString(R.string.signal_strength_mask, "-50")
        }
        // The start values set above are committed to the bar only by this apply call. Without it,
        // the thumbs would not move to the stored bounds.
        findViewById<CrystalRangeSeekbar>(R.id.rangeSeekbar).apply()

        // As in the click handlers, the accent colour is read out before the same TypedValue is
        // reused for the inactive colour.
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        val colorAccent = typedValue.data
        theme.resolveAttribute(R.attr.colorInactive, typedValue, true)
        val colorInactive = typedValue.data

        // Each security label is coloured from its stored flag, so the toggles show the current
        // filter on entry and after returning to the screen.
        if (FilterHelper.instance.SECURITY_NONE) {
            findViewById<TextView>(R.id.txtSecNone).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtSecNone).setTextColor(colorInactive)
        }
        if (FilterHelper.instance.SECURITY_WPS) {
            findViewById<TextView>(R.id.txtSecWPS).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtSecWPS).setTextColor(colorInactive)
        }
        if (FilterHelper.instance.SECURITY_WEP) {
            findViewById<TextView>(R.id.txtSecWEP).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtSecWEP).setTextColor(colorInactive)
        }
        if (FilterHelper.instance.SECURITY_WPA) {
            findViewById<TextView>(R.id.txtSecWPA).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtSecWPA).setTextColor(colorInactive)
        }
        if (FilterHelper.instance.SECURITY_WPA2) {
            findViewById<TextView>(R.id.txtSecWPA2).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtSecWPA2).setTextColor(colorInactive)
        }

        // The band labels are coloured the same way. The click guards keep at least one band on
        // only while this screen is being used.
        if (FilterHelper.instance.MHZ2) {
            findViewById<TextView>(R.id.txtBand2).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtBand2).setTextColor(colorInactive)
        }
        if (FilterHelper.instance.MHZ5) {
            findViewById<TextView>(R.id.txtBand5).setTextColor(colorAccent)
        } else {
            findViewById<TextView>(R.id.txtBand5).setTextColor(colorInactive)
        }
    }
}
