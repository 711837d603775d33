/*
 * Keeps one shared Wi‑Fi scanner that holds a fixed table of 2.4 GHz and 5 GHz channels, reads the
 * platform's scan results into a cache and pushes that cache to registered observers. init must
 * run first, since it sets the context and Wi‑Fi manager and fills the channel table that every
 * lookup, filter and channel expansion searches. getWiFiList checks permission, requests a scan,
 * copies whatever results the manager holds into the cache under a lock and then notifies
 * observers. The remaining methods turn a result into channel numbers, security tokens, a filtered
 * list, an estimated distance or a signal bar count.
 */
package ru.fenviro.wifiscan.helper

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build

import androidx.core.app.ActivityCompat

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

import ru.fenviro.wifiscan.vendor.VendorDB

/**
 * The annotation silences lint about the context kept by the single shared instance held in
 * Holder.
 */
@SuppressLint("StaticFieldLeak")
class WiFiHelper : Subscriber {
    /**
     * Set only by init; any method reaching it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wifiManager: WifiManager

    private lateinit var context: Context

    /**
     * Every init call appends the whole table again. Lookups return the first match, and the
     * neighbour searches rely on each band being listed in ascending channel order.
     */
    val channels: ArrayList<Channel> = ArrayList()

    lateinit var vendorDB: VendorDB

    fun init(context: Context) {
        this.context = context

        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        // After the number come the centre frequency and a range 11 MHz either side in MHz, so
        // channel 1 spans 2401 to 2423 around 2412. The three ChannelAcception values are
        // per-channel flags whose meaning is defined by Channel.
        channels.add(Channel(ChannelType.MHZ2, 1, 2412, 2401, 2423, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 2, 2417, 2406, 2428, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 3, 2422, 2411, 2433, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 4, 2427, 2416, 2438, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 5, 2432, 2421, 2443, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.DFS))
        channels.add(Channel(ChannelType.MHZ2, 6, 2437, 2426, 2448, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 7, 2442, 2431, 2453, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 8, 2447, 2436, 2458, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 9, 2452, 2441, 2463, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 10, 2457, 2446, 2468, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 11, 2462, 2451, 2473, ChannelAcception.YES, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 12, 2467, 2456, 2478, ChannelAcception.YES, ChannelAcception.NO, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 13, 2472, 2461, 2483, ChannelAcception.YES, ChannelAcception.NO, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ2, 14, 2484, 2473, 2495, ChannelAcception.NO, ChannelAcception.NO, ChannelAcception.NO))

        // Entries in the 5 GHz table sit 20 MHz apart with a range of 10 MHz either side. Numbers
        // jump from 64 to 100, so the neighbour lookups step across that gap.
        channels.add(Channel(ChannelType.MHZ5, 36, 5180, 5170, 5190, ChannelAcception.INDOORS, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ5, 40, 5200, 5190, 5210, ChannelAcception.INDOORS, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ5, 44, 5220, 5210, 5230, ChannelAcception.INDOORS, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ5, 48, 5240, 5230, 5250, ChannelAcception.INDOORS, ChannelAcception.YES, ChannelAcception.YES))
        channels.add(Channel(ChannelType.MHZ5, 52, 5260, 5250, 5270, ChannelAcception.INDOORS_DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 56, 5280, 5270, 5290, ChannelAcception.INDOORS_DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 60, 5300, 5290, 5310, ChannelAcception.INDOORS_DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 64, 5320, 5310, 5330, ChannelAcception.INDOORS_DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 100, 5500, 5490, 5510, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 104, 5520, 5510, 5530, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 108, 5540, 5530, 5550, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 112, 5560, 5550, 5570, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 116, 5580, 5570, 5590, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 120, 5600, 5590, 5610, ChannelAcception.DFS_TPC, ChannelAcception.NO, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 124, 5620, 5610, 5630, ChannelAcception.DFS_TPC, ChannelAcception.NO, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 128, 5640, 5630, 5650, ChannelAcception.DFS_TPC, ChannelAcception.NO, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 132, 5660, 5650, 5670, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 136, 5680, 5670, 5690, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))
        channels.add(Channel(ChannelType.MHZ5, 140, 5700, 5690, 5710, ChannelAcception.DFS_TPC, ChannelAcception.DFS, ChannelAcception.DFS_TPC))

        // These centres are off the 5180 grid by 5 MHz, yet freqToChannel still maps them exactly:
        // 5745 gives 36 + 565 / 5 = 149.
        channels.add(Channel(ChannelType.MHZ5, 149, 5745, 5735, 5755, ChannelAcception.SRD, ChannelAcception.YES, ChannelAcception.NO))
        channels.add(Channel(ChannelType.MHZ5, 153, 5765, 5755, 5775, ChannelAcception.SRD, ChannelAcception.YES, ChannelAcception.NO))
        channels.add(Channel(ChannelType.MHZ5, 157, 5785, 5775, 5795, ChannelAcception.SRD, ChannelAcception.YES, ChannelAcception.NO))
        channels.add(Channel(ChannelType.MHZ5, 161, 5805, 5795, 5815, ChannelAcception.SRD, ChannelAcception.YES, ChannelAcception.NO))
        channels.add(Channel(ChannelType.MHZ5, 165, 5825, 5815, 5835, ChannelAcception.SRD, ChannelAcception.YES, ChannelAcception.NO))

        // Built from the context's resources, so it depends on the context set above.
        vendorDB = VendorDB(context.resources)
    }

    /**
     * Without coarse location permission this returns at once, and observers are not notified.
     */
    fun getWiFiList() {
        if (ActivityCompat.checkSelfPermission(
                context,
                ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // The scan is only requested here. The results read below are whatever the manager holds
        // at that moment.
        wifiManager.startScan()

        // Uses the same monitor as notifyObservers, so the cache is not swapped while observers
        // are being handed it.
        synchronized(this) {
            // A null result leaves the previous cache in place.
            if (wifiManager.scanResults != null) {
                cachedData = wifiManager.scanResults as ArrayList<ScanResult>
            }
        }
        // Runs even when the results were null, in which case observers get the previous cache
        // again.
        notifyObservers()
    }

    /**
     * Matches only a centre frequency exactly; any frequency missing from the table gives null.
     */
    fun getChannelByFrequency(frequency: Int): Channel? {
        for (item in channels) {
            if (item.frequency == frequency) return item
        }
        return null
    }

    /**
     * Numbers do not repeat across the two bands in this table, so the first match is the only
     * one.
     */
    fun getChannelByNumber(number: Int): Channel? {
        for (item in channels) {
            if (item.channelNumber == number) return item
        }
        return null
    }

    /**
     * Keeps overwriting with each lower channel of the same band, so the last kept is the nearest
     * lower one: 100 gives 64, and 1 gives null.
     */
    fun getPrevChan(channel: Channel): Channel? {
        var neighbour: Channel? = null
        for (item in channels) {
            if (item.channelNumber < channel.channelNumber && item.channelType == channel.channelType) neighbour = item
        }
        return neighbour
    }

    /**
     * Takes the first higher channel of the same band in list order: 64 gives 100, while 14 or 165
     * give null.
     */
    fun getNextChan(channel: Channel): Channel? {
        var neighbour: Channel? = null
        for (item in channels) {
            if (item.channelNumber > channel.channelNumber && item.channelType == channel.channelType && neighbour == null) {
                neighbour = item
                break
            }
        }
        return neighbour
    }

    /**
     * The result holds the primary channel first, followed by any bonded channels; it is empty
     * when the frequency is not in the table.
     */
    fun getChannelsFromScan(scan: ScanResult): ArrayList<Int> {
        val channelNumbers: ArrayList<Int> = ArrayList()
        val primary = getChannelByFrequency(scan.frequency)
        if (primary != null) {
            channelNumbers.add(primary.channelNumber)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // centerFreq0 exists only from API 23. A 20 MHz result reports 0 here, so only a
                // centre above the primary channel's centre adds channels.
                if (scan.centerFreq0 > primary.frequency) {
                    // The primary mirrored across the bonded centre is the highest channel of the
                    // block. Example: primary 36 at 5180 with centerFreq0 5210 gives 5240, channel
                    // 48, so the result is [36, 40, 44, 48]; centerFreq0 5190 gives [36, 40].
                    val maxChannelNumber = freqToChannel(primary.frequency + 2 * (scan.centerFreq0 - primary.frequency))
                    for (item in channels) {
                        // Membership is by number alone. Thus on 2.4 GHz, primary 1 at 2412 with
                        // centerFreq0 2422 mirrors to 2432, channel 5, and yields [1, 2, 3, 4, 5].
                        if (item.channelNumber > channelNumbers[0] && item.channelNumber <= maxChannelNumber) {
                            channelNumbers.add(item.channelNumber)
                        }
                    }
                }
            }
        }

        return channelNumbers
    }

    /**
     * Notified in registration order. ArrayList.remove drops only the first occurrence, so an
     * observer added twice needs two removals.
     */
    private val observers: ArrayList<WiFiDataObserver> = ArrayList()
    /**
     * Starts empty and is replaced wholesale by each successful getWiFiList.
     */
    private var cachedData: ArrayList<ScanResult> = arrayListOf()

    override fun registerObserver(observer: WiFiDataObserver) {
        observers.add(observer)
    }

    override fun removeObserver(observer: WiFiDataObserver) {
        observers.remove(observer)
    }

    /**
     * Every observer receives the same list instance as the cache itself.
     */
    override fun notifyObservers() {
        synchronized(this) {
            observers.forEach {
                it.scanUpdated(cachedData)
            }
        }
    }

    /**
     * Returns the cached list itself rather than a copy.
     */
    fun getCache(): ArrayList<ScanResult> {
        return cachedData
    }

    /**
     * Entries whose frequency is missing from the channel table are skipped outright. Every other
     * test only raises the flag, so an entry is kept only if it passes all of them.
     */
    fun getCacheFilterred(): ArrayList<ScanResult> {
        val filtered = arrayListOf<ScanResult>()
        for (item in getCache()) {
            val itemChannel = getChannelByFrequency(item.frequency) ?: continue

            var filterAway = false

            // An upper bound applies only when set below -50; for example, a bound of -70 drops an
            // entry at -60.
            FilterHelper.instance.MAX_SIGNAL?.let {
                if (it < -50 && item.level > it) filterAway = true
            }

            // A lower bound applies only when set above -100; for example, a bound of -80 drops an
            // entry at -85.
            FilterHelper.instance.MIN_SIGNAL?.let {
                if (it > -100 && item.level < it) filterAway = true
            }

            // Each security type switched off removes the entries that carry it.
            if (!FilterHelper.instance.SECURITY_NONE) {
                if (getSecurity(item.capabilities).size == 0) filterAway = true
            }

            if (!FilterHelper.instance.SECURITY_WPS) {
                if (getSecurity(item.capabilities).contains("WPS")) filterAway = true
            }

            if (!FilterHelper.instance.SECURITY_WEP) {
                if (getSecurity(item.capabilities).contains("WEP")) filterAway = true
            }

            // contains compares whole tokens, so a "WPA2" token does not trigger the WPA test, nor
            // "WPA" the WPA2 one.
            if (!FilterHelper.instance.SECURITY_WPA) {
                if (getSecurity(item.capabilities).contains("WPA")) filterAway = true
            }

            if (!FilterHelper.instance.SECURITY_WPA2) {
                if (getSecurity(item.capabilities).contains("WPA2")) filterAway = true
            }

            FilterHelper.instance.SSID?.let {
                // The match is a case-insensitive substring test with colons removed on both
                // sides, so an empty filter matches every entry.
                val itemSSID = item.SSID.toUpperCase().replace(":", "")
                val sSSID = it.toUpperCase().replace(":", "")
                if (!itemSSID.contains(sSSID)) filterAway = true
            }

            FilterHelper.instance.BSSID?.let {
                // Stripping colons lets a typed "aa:bb" and "AABB" both match a BSSID such as
                // "AA:BB:CC:DD:EE:FF".
                val itemBSSID = item.BSSID.toUpperCase().replace(":", "")
                val sBSSID = it.toUpperCase().replace(":", "")
                if (!itemBSSID.contains(sBSSID)) filterAway = true
            }

            // The band is taken from the matched table entry, not from the raw frequency.
            if (!FilterHelper.instance.MHZ2 && itemChannel.channelType == ChannelType.MHZ2) filterAway = true
            if (!FilterHelper.instance.MHZ5 && itemChannel.channelType == ChannelType.MHZ5) filterAway = true

            if (!filterAway) {
                filtered.add(item)
            }
        }

        return filtered
    }

    fun getSecurity(capabilities: String): ArrayList<String> {
        val separated = ArrayList<String>()
        // "[WPA2-PSK-CCMP][ESS]" becomes [WPA2, PSK, CCMP]: ESS only marks an access point, so an
        // open network's "[ESS]", like an empty string, yields the empty list of an open network.
        separated.addAll(capabilities.toUpperCase().replace("][", "-").replace("]", "").replace("[", "").split("-").dropLastWhile { it.isEmpty() }.filter { it != "ESS" })
        // Only hyphens split tokens, so "[WPA2-PSK-CCMP+TKIP]" keeps "CCMP+TKIP" as a single
        // token.
        return separated
    }

    /**
        Compute distance from given rssi and frequency parameters using free-space path loss:
            FSPL(dB) = 20log10(R) + 20log10(F) - 27.55, with R in metres and F in MHz
    */
    private val DISTANCE_MHZ_M = 27.55

    /**
     * The whole of |level| is treated as path loss and solved for R. For level -60 at 2412 MHz the
     * exponent is (27.55 - 67.65 + 60) / 20 ≈ 0.995, giving about 9.9 m.
     */
    fun calculateDistance(level: Int, frequency: Int): Double {
        return 10.0.pow((DISTANCE_MHZ_M - 20 * log10(frequency.toDouble()) + abs(level)) / 20.0)
    }

    private val MIN_RSSI = -100
    private val MAX_RSSI = -55

    /**
     * The value maps linearly from the -100..-55 range onto 0..numLevels-1 using integer division.
     * With 5 levels, -80 gives 20 * 4 / 45 = 1, and anything at -55 or above gives 4.
     */
    fun calculateSignalLevel(rssi: Int, numLevels: Int): Int {
        if (rssi <= MIN_RSSI) {
            return 0
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1
        } else {
            val inputRange = MAX_RSSI - MIN_RSSI
            val outputRange = numLevels - 1
            return (rssi - MIN_RSSI) * outputRange / inputRange
        }
    }

    /**
     * Channel 14 is the one 2.4 GHz centre off the 5 MHz grid, so it is matched first. Otherwise
     * 2437 gives (2437 - 2407) / 5 = 6. Frequencies off the grid yield fractional channel numbers.
     */
    fun freqToChannel(frequency: Int): Float {
        return when {
            frequency == 2484 -> 14F
            frequency < 5000 -> (frequency - 2407F) / 5F
            else -> 36F + (frequency - 5180) / 5F
        }
    }

    /**
     * Holder is initialised only on first access to instance, which gives one shared object that
     * still needs init.
     */
    private object Holder { val INSTANCE = WiFiHelper() }

    companion object {
        val instance: WiFiHelper by lazy { Holder.INSTANCE }
    }
}
