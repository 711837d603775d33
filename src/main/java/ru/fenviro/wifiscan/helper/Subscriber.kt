/*
 * Contract for a source that registers, removes and notifies WiFiDataObserver instances.
 */
package ru.fenviro.wifiscan.helper

interface Subscriber {
    fun registerObserver(observer: WiFiDataObserver)
    fun removeObserver(observer: WiFiDataObserver)
    fun notifyObservers()
}
