/*
 * Shows the current Wi-Fi network's addressing (own IP, mask, DNS, address range and host count)
 * from DhcpInfo, then scans the subnet with SubnetDevices and lists each device found. startScan
 * drives everything: onResume, and any later Wi-Fi connectivity broadcast, call it, and each call
 * cancels the previous scan before starting a new one. onPause and onStop cancel the running scan,
 * and the receiver only listens between onResume and onPause. The share menu exports the listed
 * devices as text. The back button may first show an interstitial ad, which leads back into
 * onBackPressed when it closes.
 */
package ru.fenviro.wifiscan.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.stealthcopter.networktools.SubnetDevices
import com.stealthcopter.networktools.subnet.Device

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlin.experimental.and

import kotlinx.android.synthetic.main.activity_lan.*

import ru.fenviro.wifiscan.R
import ru.fenviro.wifiscan.helper.WiFiHelper
import ru.fenviro.wifiscan.presenter.Presenter
import ru.fenviro.wifiscan.ui.adapters.LANListAdapter
import ru.fenviro.wifiscan.utils.AppPreferences

class LanInfoActivity : BaseActivity() {
    /**
     * The scan in progress, or null. startScan also compares against it by identity to tell
     * whether a queued result belongs to the latest scan.
     */
    var subNet: SubnetDevices? = null

    var interstitialAd: InterstitialAd? = null

    /**
     * Active only between onResume and onPause. startScan cancels any running scan first, so
     * repeated broadcasts simply restart the scan.
     */
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                // Only Wi-Fi connectivity changes restart the scan.
                if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1) == ConnectivityManager.TYPE_WIFI)
                    startScan()
            }
        }
    }


    /**
     * Set once the interstitial has opened, so every later back press skips the ad and leaves
     * normally.
     */
    var advOpened = false

    /**
     * This screen has no presenter.
     */
    override fun getPresenter(): Presenter? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated views.
        setTheme(AppPreferences.instance.getTheme())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lan)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.lan_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        recyclerLAN.setHasFixedSize(true)
        recyclerLAN.layoutManager = LinearLayoutManager(this)
        // Starts empty; startScan clears and fills this adapter's item list, and the share action
        // reads it.
        recyclerLAN.adapter = LANListAdapter(ArrayList())

        MobileAds.initialize(this)
        this.interstitialAd = InterstitialAd(this)
        interstitialAd?.adUnitId = getString(R.string.admob_back_pressed_adv)
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdLeftApplication() {
            }

            // Closing the ad re-enters onBackPressed with advOpened already true, so this time the
            // activity goes back normally.
            override fun onAdClosed() {
                onBackPressed()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLoaded() {
            }

            override fun onAdOpened() {
                advOpened = true
            }
        }
        // Loaded at creation so that it may be ready by the time the user presses back;
        // onBackPressed shows it only if it is loaded.
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    override fun onResume() {
        super.onResume()
        startScan()
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        // Registered after startScan has begun.
        registerReceiver(networkReceiver, filter)
    }

    /**
     * Cancels the scan and stops listening, so no restart is triggered while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        subNet?.cancel()
        unregisterReceiver(networkReceiver)
    }

    override fun onStop() {
        subNet?.cancel()
        super.onStop()
    }

    /**
     * Resets the UI to the "not detected" state first; the scan views are only shown once the
     * addresses have been computed without throwing.
     */
    private fun startScan() {
        subNet?.cancel()
        subNet = null

        (recyclerLAN.adapter as LANListAdapter).items.clear()
        txtLanNotDetected.visibility = View.VISIBLE
        txtScanResult.visibility = View.INVISIBLE
        myLanContainer.visibility = View.INVISIBLE
        recyclerLAN.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With Wi-Fi off, no addresses are read and no scan starts.
        if (!wifiManager.isWifiEnabled) {
            txtLanNotDetected.visibility = View.VISIBLE
            txtScanResult.visibility = View.INVISIBLE
            myLanContainer.visibility = View.INVISIBLE
            recyclerLAN.visibility = View.INVISIBLE
            progressBar.visibility = View.INVISIBLE
            return
        }

        try {
            val dhcp: DhcpInfo = wifiManager.dhcpInfo

            // DhcpInfo stores the first octet in the lowest byte, which is the order
            // formatIpAddress expects.
            txtIP.text = Formatter.formatIpAddress(dhcp.ipAddress)

            txtNetworkMask.text = Formatter.formatIpAddress(dhcp.netmask)

            txtDNS.text = "${Formatter.formatIpAddress(dhcp.dns1)}, ${Formatter.formatIpAddress(
                dhcp.dns2
            )}"

            val networkBytes: ByteArray =
                andByteArray(intToByteArray(dhcp.netmask), intToByteArray(dhcp.ipAddress))

            // The network address (mask AND own address), kept in the same byte order as the
            // DhcpInfo fields.
            val networkAddress = byteArrayToInt(networkBytes)
            // Offset of the last address covered by the mask (their number less one), in the byte
            // order used by formatIpAddress
            val lastOffset: Int = byteArrayToInt(
                intToByteArray(
                    ((255 - (unsignedToBytes(
                        intToByteArray(dhcp.netmask)[3]
                    )
                            ) + 1)
                            * (255 - (unsignedToBytes(
                        intToByteArray(dhcp.netmask)[2]
                    )) + 1
                            ) *
                            (255 - (unsignedToBytes(
                                intToByteArray(dhcp.netmask)[1]
                            )) + 1
                                    ) *
                            (255 - (unsignedToBytes(
                                intToByteArray(dhcp.netmask)[0]
                            )) + 1) - 1)
                ).reversedArray()
            )

            txtRange.text = getString(
                R.string.lan_ip_range_mask,
                Formatter.formatIpAddress(networkAddress),
                Formatter.formatIpAddress(lastOffset + networkAddress),
                ((255 - (unsignedToBytes(
                    intToByteArray(dhcp.netmask)[3]
                )) + 1
                        ) *
                        (255 - (unsignedToBytes(
                            intToByteArray(dhcp.netmask)[2]
                        )) + 1
                                ) *
                        (255 - (unsignedToBytes(
                            intToByteArray(dhcp.netmask)[1]
                        )) + 1
                                ) *
                        (255 - (unsignedToBytes(
                            intToByteArray(dhcp.netmask)[0]
                        )) + 1) - 2).toString()
            )

            subNet = SubnetDevices.fromLocalAddress()
            // Snapshot of this call's scan, compared later against subNet to drop stale results.
            val scan = subNet

            txtLanNotDetected.visibility = View.INVISIBLE
            txtScanResult.visibility = View.VISIBLE
            myLanContainer.visibility = View.VISIBLE
            recyclerLAN.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE

            subNet
                    ?.findDevices(object : SubnetDevices.OnSubnetDeviceFound {
                        override fun onFinished(devicesFound: ArrayList<Device>?) {
                            // Callbacks are posted to the main looper so that view changes run on
                            // the UI thread.
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    progressBar.visibility = View.INVISIBLE
                                }
                            })
                        }

                        override fun onDeviceFound(device: Device?) {
                            if (device != null) {
                                Handler(Looper.getMainLooper())
                                    .post(object : Runnable {
                                        override fun run() {
                                            // A device posted before this scan was cancelled is
                                            // dropped, so a later scan's list keeps only its own.
                                            if (scan !== subNet) return
                                            (recyclerLAN.adapter as LANListAdapter).items.add(device)
                                            (recyclerLAN.adapter as LANListAdapter).notifyDataSetChanged()
                                        }

                                    })

                            }

                        }
                    })

        } catch (ex: Exception) {
            // Any exception while reading addresses or starting the scan returns the screen to the
            // "not detected" state.
            txtLanNotDetected.visibility = View.VISIBLE
            txtScanResult.visibility = View.INVISIBLE
            myLanContainer.visibility = View.INVISIBLE
            recyclerLAN.visibility = View.INVISIBLE
            progressBar.visibility = View.INVISIBLE
        } catch (error: IllegalAccessError) {
            // IllegalAccessError is an Error, not an Exception, so it needs its own catch to get
            // the same fallback.
            txtLanNotDetected.visibility = View.VISIBLE
            txtScanResult.visibility = View.INVISIBLE
            myLanContainer.visibility = View.INVISIBLE
            recyclerLAN.visibility = View.INVISIBLE
            progressBar.visibility = View.INVISIBLE
        }
    }


    /**
     * Reads a signed byte as 0..255, e.g. -1 becomes 255.
     */
    fun unsignedToBytes(b: Byte): Int {
        return b.toInt() and 0xFF
    }


    /**
     * Reads the first four bytes as big-endian, so [0,0,0,255] gives 255. The array must have at
     * least four elements.
     */
    fun byteArrayToInt(bytes: ByteArray): Int {

        val size = java.lang.Integer.SIZE / java.lang.Byte.SIZE

        var ret = 0

        for (i in 0 until size) {

            ret = ret shl java.lang.Byte.SIZE

            ret = ret or (bytes[i].toInt() and 0xFF)

        }

        return ret

    }

    /**
     * Big-endian split; toByte keeps the low 8 bits of each shifted value, so 255 gives
     * [0,0,0,255].
     */
    fun intToByteArray(i: Int): ByteArray {

        return byteArrayOf(

                (i shr 24).toByte(),

                (i shr 16).toByte(),

                (i shr 8).toByte(),

                i.toByte())

    }

    /**
     * Element-wise AND; the result has a's length, so b must be at least as long.
     */
    fun andByteArray(a: ByteArray, b: ByteArray): ByteArray {

        return ByteArray(a.size) {

            (a[it] and b[it])

        }

    }

    /**
     * Every branch falls through to the superclass call. Home goes through onBackPressed, so it
     * may also show the ad.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            (item?.itemId == android.R.id.home) -> {
                onBackPressed()
            }
            (item?.itemId == R.id.action_send) -> {
                // Starts with a title row and a column header, with lines separated by CRLF.
                var txt = "-|-|${getString(R.string.exported_by)}|-|-\r\nDATE|IP|MAC|VENDOR|PING\r\n"
                val calendar = Calendar.getInstance()
                val df =
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                // A single timestamp is taken once and used for every row.
                val date = df.format(calendar.time)


                (recyclerLAN.adapter as LANListAdapter).items.forEach { device ->
                    txt += "${date}|${device.ip}|${device.mac}|${if (device.mac == null) {
                        ""
                    } else {
                        WiFiHelper.instance.vendorDB.findVendorByMac(device.mac)
                    }}|${device.time}\r\n"
                }

                // Hands the text to a chooser so that the user can pick which app receives it.
                val sendIntent = Intent()
                sendIntent.apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "LAN Info")
                    putExtra(Intent.EXTRA_TEXT, txt)
                }
                startActivity(
                    Intent.createChooser(
                        sendIntent,
                        getString(R.string.share_using)
                    )
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_lan, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // The ad is shown only if it has not opened yet, the preferences allow ads and it has
        // finished loading; in every other case back works normally.
        if (!advOpened && AppPreferences.getInstance().canShowAdv()) {
            if (interstitialAd != null) {
                if (interstitialAd?.isLoaded == true)
                    interstitialAd?.show()
                else
                    super.onBackPressed()
            } else
                super.onBackPressed()
        } else
            super.onBackPressed()
    }
}
