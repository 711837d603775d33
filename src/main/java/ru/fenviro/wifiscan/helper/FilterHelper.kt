/*
 * Shared holder of scan filter settings: nullable SSID, BSSID and signal bounds, plus security and
 * band flags that all start as true.
 */
package ru.fenviro.wifiscan.helper

class FilterHelper private constructor() {

    var SSID: String? = null
    var BSSID: String? = null

    var MIN_SIGNAL: Int? = null
    var MAX_SIGNAL: Int? = null

    var SECURITY_NONE: Boolean = true
    var SECURITY_WPS: Boolean = true
    var SECURITY_WEP: Boolean = true
    var SECURITY_WPA: Boolean = true
    var SECURITY_WPA2: Boolean = true

    var MHZ2: Boolean = true
    var MHZ5: Boolean = true

    companion object {
        /**
         * Created on first access; lazy synchronizes that first initialization, so every caller
         * gets one object.
         */
        val instance: FilterHelper by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = FilterHelper()
    }
}
