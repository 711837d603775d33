/*
 * Contract a screen implements so callers can report errors and request runtime permissions.
 */
package ru.fenviro.wifiscan.ui.view

import androidx.annotation.StringRes

interface BaseView {
    fun showError(errorText: String)
    fun showError(@StringRes textId: Int)
    fun requestPermission(permissionName: Array<String>, permissionRequestCode: Int, method: Runnable?)
}
