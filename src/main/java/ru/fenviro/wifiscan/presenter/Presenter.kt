/*
 * Lifecycle hooks that BaseActivity calls from its own onResume and onStop.
 */
package ru.fenviro.wifiscan.presenter

interface Presenter {

    fun onResume()
    fun onStop()
}
