package ru.fenviro.wifiscan

import android.app.Application
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.utils.AppPreferences

/**
 * Initialises the two singletons once per process, before any screen reads them.
 */
class WiFiScanApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.instance.init(this)
        WiFiHelper.instance.init(this)
    }
}
