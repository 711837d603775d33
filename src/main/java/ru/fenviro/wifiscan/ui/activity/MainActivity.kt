/*
 * Hosts the Wi‑Fi scanner's main screen: a bottom bar swaps five fragments in one container, and
 * an optional side drawer holds a theme switch and links to other screens, the store and sharing.
 * While the activity is resumed, a Handler loop calls WiFiHelper to scan, then re-posts itself
 * after the preferred scan interval. onStop clears that loop. The Wi‑Fi state found at creation is
 * stored in lastWiFiStatus, so the auto-start and auto-end preferences can switch the radio on and
 * later back off. The header menu opens filters or shares the cached scan results as
 * pipe-separated text.
 */
package ru.fenviro.wifiscan.ui.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.ui.fragment.AccessPointsFragment
import ru.fenviro.wifiscan.ui.fragment.ChanGraphFragment
import ru.fenviro.wifiscan.ui.fragment.MeterFragment
import ru.fenviro.wifiscan.ui.fragment.RatingFragment
import ru.fenviro.wifiscan.ui.fragment.TimeGraphFragment
import ru.fenviro.wifiscan.utils.AppPreferences

/**
 * The screen has no presenter, and every piece of scan state it reads lives in the WiFiHelper and
 * AppPreferences singletons.
 */
class MainActivity : BaseActivity() {

    /**
     * Set to true the first time the location check runs, so the location dialog is offered at
     * most once per activity instance, whichever button is pressed.
     */
    private var gpsSettingsDecline: Boolean = false
    /**
     * The same Handler carries each pending getWifi re-post, so removeCallbacksAndMessages(null)
     * in onStop stops the whole loop.
     */
    private var scanHandler = Handler()
    /**
     * Defaults to true, so onStop never switches Wi‑Fi off unless onCreate found it disabled.
     */
    private var lastWiFiStatus = true

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up; this is why the theme switch below restarts the activity.
        setTheme(AppPreferences.instance.getTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The radio state is read before auto-start may enable it, so it reflects the user's own
        // setting.
        lastWiFiStatus = wifiManager.isWifiEnabled
        if (AppPreferences.instance.getAutoStartWiFi()) {
            wifiManager.isWifiEnabled = true
        }
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.app_name)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        // The first screen is always the access-point list; the listener below reuses this
        // variable for later swaps.
        var transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, AccessPointsFragment())
        transaction.commit()
        navigation.setOnNavigationItemSelectedListener(object :
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Tapping the tab that is already selected returns false, which leaves the
                // selection as it is and avoids building a fresh fragment.
                if (navigation.selectedItemId == item.itemId) {
                    return false
                }
                var fragment: Fragment? = null
                when (item.itemId) {
                    R.id.nav_time_graph -> {
                        fragment = TimeGraphFragment()
                    }
                    R.id.nav_chan_graph -> {
                        fragment = ChanGraphFragment()
                    }
                    R.id.nav_hotspots -> {
                        fragment = AccessPointsFragment()
                    }
                    R.id.nav_meter -> {
                        fragment = MeterFragment()
                    }
                    R.id.nav_rating -> {
                        fragment = RatingFragment()
                    }
                }
                // An item id matched by no branch leaves fragment null, so nothing is replaced,
                // but true is still returned and the item shows as selected.
                if (fragment != null) {
                    transaction = supportFragmentManager.beginTransaction()
                    transaction.replace(R.id.fragment_container, fragment)
                    transaction.commit()
                }
                return true
            }
        })
        // The drawer and its toggle are set up only when the inflated layout provides
        // drawerLayout; otherwise this whole block is skipped.
        drawerLayout?.let { drawerLayout ->
            navView.menu.findItem(R.id.nav_day).actionView.run {
                (this as Switch).isChecked = AppPreferences.instance.getTheme() == R.style.LightTheme
            }
            // Stores the new theme, then starts a new MainActivity and finishes this one, because
            // the theme can only take effect in onCreate.
            navView.menu.findItem(R.id.nav_day).actionView.run {
                (this as Switch).setOnClickListener {
                    if ((it as Switch).isChecked) {
                        AppPreferences.instance.setTheme("LIGHT")
                    } else {
                        AppPreferences.instance.setTheme("DARK")
                    }
                    startActivity(Intent(this@MainActivity, MainActivity::class.java))
                    finish()
                }
            }
            // The toggle links the toolbar's home button to the drawer; syncState at the end draws
            // the indicator to match the drawer's current open or closed state.
            val toggle = ActionBarDrawerToggle(this@MainActivity, drawerLayout, toolbar, R.string.menu_drawer_open, R.string.menu_drawer_close)
            drawerLayout.addDrawerListener(toggle)

            toggle.isDrawerIndicatorEnabled = true
            navView.setNavigationItemSelectedListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.nav_settings -> startActivity(
                        Intent(
                            this@MainActivity,
                            SettingsActivity::class.java
                        )
                    )
                    R.id.nav_vendors -> startActivity(Intent(this@MainActivity, VendorsActivity::class.java))
                    R.id.nav_lan_neighbors -> startActivity(Intent(this@MainActivity, LanInfoActivity::class.java))
                    R.id.nav_get_pro -> {
                        // The market: link opens the store app; if starting it throws, for
                        // instance when no app handles that scheme, the same id is opened as a web
                        // page instead.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getString(R.string.app_link_pro))
                                )
                            )
                        } catch (e: Exception) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_link_pro))
                                )
                            )
                        }

                    }
                    R.id.nav_share -> {
                        val sharingIntent = Intent(Intent.ACTION_SEND)
                        sharingIntent.type = "text/plain"
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "WIFI Info")
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_link))
                        startActivity(
                            Intent.createChooser(
                                sharingIntent,
                                getString(R.string.share_using)
                            )
                        )
                    }
                }
                // The drawer closes after any item, including ones with no branch, and true marks
                // the item as handled.
                drawerLayout.closeDrawers()
                true
            }
            toggle.syncState()
        }
    }

    override fun getPresenter(): Presenter? {
        return null
    }

    override fun onResume() {
        super.onResume()
        try {
            // The allowed-providers string is checked for the GPS provider name; any exception
            // thrown anywhere in this block is printed and ignored, so scanning below still
            // starts.
            val locationProviders = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            if (!locationProviders.contains(LocationManager.GPS_PROVIDER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !gpsSettingsDecline) {
                gpsSettingsDecline = true
                val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // The dialog shows if either GPS or network location is off, even though the outer
                // check tested only GPS.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                    )
                ) {
                    val dialogBuilder = AlertDialog.Builder(this@MainActivity)
                    dialogBuilder.apply {
                        setTitle(this@MainActivity.getString(R.string.dialoglocation_title))
                        setMessage(this@MainActivity.getString(R.string.dialoglocation_message))
                        setPositiveButton(this@MainActivity.getString(R.string.yes)) { dialog, which ->
                            gpsSettingsDecline = true
                            dialog.dismiss()
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

                        }

                        setNegativeButton(this@MainActivity.getString(R.string.no)) { dialog, which ->
                            gpsSettingsDecline = true
                            dialog.dismiss()
                        }
                    }
                    val dialog = dialogBuilder.create()
                    // Touching outside cannot close the dialog, but both buttons have already set
                    // gpsSettingsDecline.
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The first scan is posted at once; each getWifi run then schedules the next one.
        scanHandler.post(object : Runnable {
            override fun run() {
                getWifi()
            }
        })
        val activity: Context = this@MainActivity
        // Without coarse location the scan loop still runs, because getWifi checks the permission
        // itself, but this block asks for the permission or explains why it is needed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionsFailed) {
                // The Runnable passed along calls getWifi; permissionsFailed, permissionShowed and
                // requestPermission come from BaseActivity.
                requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1, object : Runnable {
                    override fun run() {
                        getWifi()
                    }
                })
            } else {
                val coordinatorLayout = findViewById<ViewGroup>(android.R.id.content)
                // The snackbar is attached to the first child of the content root and stays until
                // dismissed, offering a retry that makes the same request.
                val snackbar = Snackbar.make(coordinatorLayout.getChildAt(0), getString(R.string.need_geo_permissions), Snackbar.LENGTH_INDEFINITE)
                snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.colorSnackAccent))
                snackbar.setAction(R.string.retry, object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        requestPermission(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1, object : Runnable {
                            override fun run() {
                                getWifi()
                            }
                        })
                    }
                })
                snackbar.show()
                if (!permissionShowed) {
                    val message = TextView(activity)

                    // Web URLs in the explanation become clickable; LinkMovementMethod is what
                    // lets taps on those links open them.
                    message.text = SpannableString(getText(R.string.need_location_permisson)).apply {
                        Linkify.addLinks(this, Linkify.WEB_URLS)
                    }
                    message.movementMethod = LinkMovementMethod.getInstance()
                    androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
                        .setView(message).create().show()
                    // Marks the explanation as shown so a later onResume shows only the snackbar.
                    permissionShowed = true
                }
            }
            return
        }
    }

    /**
     * The next run is posted before the permission check, so the loop keeps ticking every
     * getScanTime milliseconds while permission is missing and starts scanning as soon as it is
     * granted.
     */
    fun getWifi() {
        scanHandler.postDelayed(object : Runnable {
            override fun run() {
                getWifi()
            }

        }, AppPreferences.instance.getScanTime())
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        WiFiHelper.instance.getWiFiList()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_header, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == R.id.action_filters) {
                startActivity(Intent(this, FilterActivity::class.java))
            } else if (item.itemId == R.id.action_send) {
                // The header names ten fields, and each result below appends exactly ten
                // pipe-ended values, the last closed by CRLF instead.
                val builder = StringBuilder("Time Stamp|SSID|BSSID|Strength|Primary Channel|Primary Frequency|Center Channel|Center Frequency|Distance|Security\r\n")
                val calendar: Calendar = Calendar.getInstance()
                // One timestamp, taken when the menu item is pressed, is stamped on every row.
                val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                val dateStr: String = sdf.format(calendar.getTime())
                for (result in WiFiHelper.instance.getCache()) {
                    builder.append(dateStr + "|")
                    // An empty SSID is written as the hidden-network string so the column is never
                    // blank.
                    builder.append((if (result.SSID.length == 0) getString(R.string.ssid_hide) else result.SSID) + '|')
                    builder.append(result.BSSID + "|")
                    // The level is written with a unit, so a level of -60 becomes "-60dBm|".
                    builder.append(result.level.toString() + "dBm|")
                    // When the frequency maps to no known channel, the four channel and frequency
                    // columns are each written as "-".
                    WiFiHelper.instance.getChannelByFrequency(result.frequency)?.let {
                        builder.append(it.channelNumber.toString() + "|")
                        builder.append(it.frequency.toString() + "MHz|")
                        // centerFreq0 is only read on Android 6.0 or later; older versions get
                        // dashes for both centre columns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            builder.append(WiFiHelper.instance.freqToChannel(result.centerFreq0).toInt().toString() + "|")
                            builder.append(result.centerFreq0.toString() + "MHz|")
                        } else {
                            builder.append("-|")
                            builder.append("-|")
                        }
                    } ?: kotlin.run {
                        builder.append("-|")
                        builder.append("-|")
                        builder.append("-|")
                        builder.append("-|")
                    }
                    // The distance comes from level and frequency and is rounded to one decimal in
                    // the default locale, so 12.345 is written as "12.3m|" (or "12,3m|" where a
                    // comma is the decimal separator).
                    builder.append(
                        String.format(
                            Locale.getDefault(),
                            "%.1f",
                            WiFiHelper.instance.calculateDistance(result.level, result.frequency)
                        ) + "m|"
                    )
                    // The capabilities string, which lists the network's security, is the last
                    // field and ends the row with CRLF.
                    builder.append(result.capabilities + "\r\n")
                }
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "WIFI Info")
                sharingIntent.putExtra(Intent.EXTRA_TEXT, builder.toString())
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_using)))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        // Passing null removes every pending callback and message on this Handler, which stops the
        // scan loop until onResume posts it again.
        scanHandler.removeCallbacksAndMessages(null)
        // Wi‑Fi is switched off only when it was off before this activity enabled it and the
        // auto-end preference is set.
        if (!lastWiFiStatus) {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (AppPreferences.instance.getAutoEndWiFi()) {
                wifiManager.isWifiEnabled = false
            }
        }
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // onStop may have switched Wi-Fi off, so autoStartWiFi switches it on again on return, as
        // in onCreate.
        if (AppPreferences.instance.getAutoStartWiFi()) {
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled = true
        }
    }
}
