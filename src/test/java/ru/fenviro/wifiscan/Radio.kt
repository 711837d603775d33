package ru.fenviro.wifiscan

import android.Manifest
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenviro.wifiscan.helper.FilterHelper
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.utils.AppPreferences

/**
 * The host's part for the tests: the Wi-Fi radio (Robolectric's WifiManager) and the user's
 * answer to the permission prompt.
 */
fun scanResult(ssid: String, bssid: String, capabilities: String, level: Int, frequency: Int, centerFreq0: Int = 0) =
    ScanResult().apply {
        SSID = ssid
        BSSID = bssid
        this.capabilities = capabilities
        this.level = level
        this.frequency = frequency
        this.centerFreq0 = centerFreq0
    }

fun wifiManager() = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager

/** The radio's next scans find these networks. */
fun radio(vararg results: ScanResult) = shadowOf(wifiManager()).setScanResults(arrayListOf(*results))

fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Robolectric builds the application anew for each test but keeps the process-wide singletons:
 * this gives each test the state of a new process (one channel table, default filters, no
 * chosen network).
 */
fun newProcess() {
    WiFiHelper.instance.channels.clear()
    WiFiHelper.instance.init(RuntimeEnvironment.getApplication())
    AppPreferences.instance.run { beepChecked = false; selectedSpotSSID = null; selectedSpotBSSID = null }
    resetFilters()
}

fun resetFilters() = FilterHelper.instance.run {
    SSID = null; BSSID = null; MIN_SIGNAL = null; MAX_SIGNAL = null
    SECURITY_NONE = true; SECURITY_WPS = true; SECURITY_WEP = true; SECURITY_WPA = true; SECURITY_WPA2 = true
    MHZ2 = true; MHZ5 = true
}
