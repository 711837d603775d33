package ru.fenviro.wifiscan

import android.Manifest
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.fenviro.wifiscan.helper.FilterHelper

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
fun radio(vararg results: ScanResult) = shadowOf(wifiManager()).setScanResults(results.toList())

fun grantLocation() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

/** FilterHelper is one object for the whole process: each test starts from its defaults. */
fun resetFilters() = FilterHelper.instance.run {
    SSID = null; BSSID = null; MIN_SIGNAL = null; MAX_SIGNAL = null
    SECURITY_NONE = true; SECURITY_WPS = true; SECURITY_WEP = true; SECURITY_WPA = true; SECURITY_WPA2 = true
    MHZ2 = true; MHZ5 = true
}
