/*
 * Lazily parses a raw vendor resource into two sorted maps: vendor name to colon-formatted
 * prefixes, and raw prefix to vendor. Parsing runs once, on the first call to getMacs or
 * getVendors, and every lookup and filter goes through these two getters. Vendor filters keep a
 * name when the name itself or any of its prefixes contains the filter text.
 */
package ru.fenviro.wifiscan.vendor

import android.content.res.Resources
import androidx.annotation.RawRes
import java.util.TreeMap
import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.Predicate
import org.apache.commons.collections4.PredicateUtils
import ru.fenviro.wifiscan.R

class VendorDB(var resources: Resources) {

    private val vendors: MutableMap<String, List<String>> = TreeMap()
    private val macs: MutableMap<String, String> = TreeMap()
    private var loaded: Boolean = false

    /**
     * Plain case-sensitive substring test, used for both vendor names and formatted prefixes.
     */
    private inner class StringContains constructor(private val filter: String) : Predicate<String> {
        override fun evaluate(obj: String): Boolean {
            return obj.contains(filter)
        }
    }

    /**
     * Passes a vendor when any of its "AA:BB:CC"-style prefixes contains the filter.
     */
    private inner class MacContains constructor(private val filter: String) : Predicate<String> {
        override fun evaluate(obj: String): Boolean {
            return IterableUtils.matchesAny(findMacsByVendor(obj), StringContains(filter))
        }
    }

    /**
     * Returns an empty string when the cleaned prefix is not in the table.
     */
    fun findVendorByMac(macAddress: String): String {
        var key = VendParams.clean(macAddress)
        val txt = this.getMacs()[key]
        return txt ?: ""
    }

    fun getMacs(): Map<String, String> {
        load(this.resources)
        return this.macs
    }

    fun findMacsByVendor(vendorName: String): List<String> {
        if (vendorName.isBlank()) {
            return emptyList()
        }
        val txt = this.getVendors()[vendorName]
        // An unknown vendor yields an empty list rather than null.
        return txt ?: ArrayList()
    }

    fun findVendors(): List<String> {
        // Copied from a TreeMap, so the names come out in sorted order.
        return ArrayList<String>(this.getVendors().keys)
    }

    fun filterVendors(filter: String): List<String> {
        return ArrayList<String>(CollectionUtils.select(getVendors().keys,
                PredicateUtils.anyPredicate(
                        StringContains(filter), MacContains(filter)
                )))
    }

    /**
     * For example, "aabbc" becomes "aa:bb:c" and "AABBCC" becomes "AA:BB:CC", matching the stored
     * prefix format.
     */
    fun smartFindVendors(filter: String): List<String> {
        // The MAC filter is regrouped into colon-separated byte pairs
        return ArrayList<String>(CollectionUtils.select(getVendors().keys,
                PredicateUtils.anyPredicate(StringContains(filter),
                        MacContains(filter
                                .replace(Regex(":"), "")
                                .replace(Regex("(\\w{2})"), "$1:")
                                .replace(Regex(":$"), ""))
                )))
    }

    fun getVendors(): Map<String, List<String>> {
        load(this.resources)
        return this.vendors
    }

    private fun load(resources: Resources) {
        if (!this.loaded) {
            // Set before reading, so a failed read leaves both maps empty and is never retried.
            this.loaded = true
            val raw = readFile(resources, R.raw.vendors)
            // Carriage returns are stripped so that files with CRLF line endings split cleanly on
            // "\n".
            val text: String = raw.replace(Regex("\r"), "")
            // Each line is "vendor^prefixes", the prefixes being concatenated MAX_SIZE-char chunks
            for (line in text.split("\n")) {
                val list = Regex("\\^").split(line, 0)
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // Lines without exactly one caret-separated pair are skipped.
                if (list.size == 2) {
                    val vends = ArrayList<String>()
                    val vendor: String =  list[0]
                    // A repeated vendor name replaces its earlier prefix list.
                    vendors.put(vendor, vends)
                    // A field "AABBCCDDEEFF" yields AABBCC and DDEEFF, both mapped to this vendor;
                    // a later line with the same prefix overwrites it.
                    for (offset in 0 until list[1].length step VendParams.MAX_SIZE) {
                        val macRaw = list[1].substring(offset, offset + VendParams.MAX_SIZE)
                        vends.add(VendParams.toMacAddress(macRaw))
                        macs.put(macRaw, vendor)
                    }
                }
            }
        }
    }

    /**
     * Reads the whole resource in one call sized by available() and decodes it with the platform
     * default charset. It returns an empty string on a short read or on any exception.
     */
    fun readFile(resources: Resources, @RawRes id: Int): String {
        try {
            val stream = resources.openRawResource(id)
            return stream.use {
                val size = it.available()
                val buffer = ByteArray(size)
                if (it.read(buffer) != size) "" else String(buffer)
            }
        } catch (e: Exception) {
            return ""
        }
    }
}
