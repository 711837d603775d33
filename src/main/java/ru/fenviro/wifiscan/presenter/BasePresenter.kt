/*
 * Presenter whose resume and stop hooks do nothing.
 */
package ru.fenviro.wifiscan.presenter

class BasePresenter : Presenter {

    override fun onResume() {

    }

    override fun onStop() {

    }
}
