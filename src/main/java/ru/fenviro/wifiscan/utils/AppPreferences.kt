/*
 * A process-wide singleton that keeps app settings in a private SharedPreferences file, plus three
 * in-memory fields. Until init supplies a Context, every getter returns its default and every
 * setter does nothing. canShowAdv and setAdvertOff work together through one stored day-of-year
 * marker, and ads are allowed only when that marker differs from today.
 */
package ru.fenviro.wifiscan.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import ru.fenviro.wifiscan.R

class AppPreferences private constructor() {

    /**
     * Stays null until init runs, which is why every access goes through safe calls.
     */
    private var sPref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null

    /**
     * Held only in memory and never written to preferences, so these reset when the process
     * restarts.
     */
    var beepChecked: Boolean = false
    var selectedSpotSSID: String? = null
    var selectedSpotBSSID: String? = null

    companion object {
        /**
         * Holder is initialised on first access, so exactly one AppPreferences is created.
         */
        val instance: AppPreferences by lazy { Holder.INSTANCE }
        // The advert checks reach the instance through this getter form.
        @JvmName("instanceOf") fun getInstance() = instance
        const val ADVERTISE_LABEL: String = "ADVETRTISE_LABEL"
    }

    private object Holder { val INSTANCE = AppPreferences() }

    fun init(context: Context) {
        sPref = context.getSharedPreferences("WiFIScanOptions", Context.MODE_PRIVATE)
    }

    fun getTheme(): Int {
        // Any stored name other than "LIGHT", or no preferences at all, falls back to DarkTheme.
        return when (sPref?.getString("ThemeName", "DARK")) {
            "DARK" -> R.style.DarkTheme
            "LIGHT" -> R.style.LightTheme
            else -> R.style.DarkTheme
        }
    }

    fun setTheme(themeName: String) {
        sPref?.edit()?.putString("ThemeName", themeName)?.apply()
    }

    fun getScanTime(): Long {
        return sPref?.getLong("ScanTime", 2000) ?: 2000
    }

    fun setScanTime(newTime: Long) {
        sPref?.edit()?.putLong("ScanTime", newTime)?.apply()
    }

    fun getAutoStartWiFi(): Boolean {
        return sPref?.getBoolean("AutoStartWiFi", false) ?: false
    }

    fun setAutoStartWiFi(value: Boolean) {
        sPref?.edit()?.putBoolean("AutoStartWiFi", value)?.apply()
    }

    fun getAutoEndWiFi(): Boolean {
        return sPref?.getBoolean("AutoEndWiFi", false) ?: false
    }

    fun setAutoEndWiFi(value: Boolean) {
        sPref?.edit()?.putBoolean("AutoEndWiFi", value)?.apply()
    }

    fun getKeepScreen(): Boolean {
        return sPref?.getBoolean("KeepScreen", false) ?: false
    }

    fun setKeepScreen(value: Boolean) {
        sPref?.edit()?.putBoolean("KeepScreen", value)?.apply()
    }

    fun setAdvertOff() {
        // Stores today's day of year, so canShowAdv returns false for the rest of this day.
        sPref?.edit()?.putInt("AdvertOff",  Calendar.getInstance().get(Calendar.DAY_OF_YEAR))?.apply()
    }

    fun canShowAdv(): Boolean {
        sPref?.apply {
            // A missing marker is seeded once: in a fixed year after its day 100, or in any later
            // year, it is set to yesterday so ads show at once; otherwise it is set to today.
            if(getInt("AdvertOff", -1) == -1) {
                val cal = Calendar.getInstance()
                if (cal.get(Calendar.YEAR) == 2019 && cal.get(Calendar.DAY_OF_YEAR) > 100) {
                    sPref?.edit()?.putInt(
                            "AdvertOff",
                            Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1
                    )?.apply()
                } else if (cal.get(Calendar.YEAR) > 2019) {
                    sPref?.edit()?.putInt(
                            "AdvertOff",
                            Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1
                    )?.apply()
                } else {
                    setAdvertOff()
                }
            }
        }
        // Compares only the day of year, so a first call on day 150 of a later year stores 149 and
        // returns true.
        return (sPref?.getInt("AdvertOff", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
    }

}
