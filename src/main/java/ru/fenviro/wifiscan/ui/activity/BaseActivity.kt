/*
 * Base activity that reapplies the keep-screen-on preference on each resume and then resumes the
 * presenter, and stops the presenter before its own stop. Errors appear as long snackbars with an
 * OK action, given as text or a resource id. A permission request stores one callback, which
 * onRequestPermissionsResult runs only when every result is granted; otherwise it sets
 * permissionsFailed.
 */
package ru.fenviro.wifiscan.ui.activity

import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.ui.view.BaseView
import ru.fenviro.wifiscan.utils.AppPreferences

abstract class BaseActivity : AppCompatActivity(), BaseView {

    var permissionShowed = false
    var permissionsFailed = false
    /**
     * Single pending callback; a later request replaces it, and it is not cleared after running.
     */
    private var runnableMethod: Runnable? = null

    /**
     * A null presenter skips lifecycle forwarding.
     */
    abstract fun getPresenter(): Presenter?

    override fun onResume() {
        super.onResume()
        if (AppPreferences.instance.getKeepScreen())
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        getPresenter()?.onResume()
    }

    override fun onStop() {
        getPresenter()?.onStop()
        super.onStop()
    }

    override fun showError(errorText: String) {
        val view = findViewById<View>(android.R.id.content) as ViewGroup
        // Anchored to the first child of the content frame, so a layout must already be set.
        val snackbar = Snackbar.make(view.getChildAt(0), errorText, Snackbar.LENGTH_LONG)
        snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.colorSnackAccent))
        snackbar.show()
    }


    override fun showError(textId: Int) {
        val errorMessage = getString(textId)
        showError(errorMessage)
    }
    override fun requestPermission(permissionName: Array<String>, permissionRequestCode:Int, method: Runnable?) {
        runnableMethod = method
        ActivityCompat.requestPermissions(this, permissionName, permissionRequestCode)
    }

    /**
     * The request code is not checked, so any fully granted request runs the stored callback.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty()) {
            var granted = true
            // Example: [GRANTED, DENIED] gives granted false, so permissionsFailed becomes true
            // and the callback does not run.
            grantResults.forEach { if (it != PackageManager.PERMISSION_GRANTED) granted = false }
            if (granted) {
                runnableMethod?.run()
            } else {
                permissionsFailed = true
            }
        }
    }

}
