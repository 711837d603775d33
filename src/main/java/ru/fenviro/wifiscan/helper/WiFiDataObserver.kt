/*
 * Callback that receives a list of Android scan results through scanUpdated.
 */
package ru.fenviro.wifiscan.helper

import android.net.wifi.ScanResult

interface WiFiDataObserver {
    fun scanUpdated(data: ArrayList<ScanResult>)
}
