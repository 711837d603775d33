/*
 * Converts between colon-separated MAC text and the six-character uppercase prefix keys that the
 * vendor table uses as its lookup form.
 */
package ru.fenviro.wifiscan.vendor

class VendParams {

    companion object {

        val MAX_SIZE = 6

        private val SEPARATOR = ":"

        fun clean(macAddress: String?): String {
            return if (macAddress == null) {
                ""
            } else {
                // For example, "aa:bb:cc:dd" becomes "aabbccdd", is cut to "aabbcc", and returns
                // "AABBCC".
                macAddress
                        .replace(SEPARATOR, "")
                        .let { it.substring(0, Math.min(it.length, VendParams.MAX_SIZE)) }
                        .toUpperCase()
            }

        }

        fun toMacAddress(source: String?): String {
            if (source == null) {
                return ""
            }
            // A shorter input is wrapped in asterisks; a longer one keeps only its first six
            // characters, so "A1B2C3" becomes "A1:B2:C3".
            if (source.length < VendParams.MAX_SIZE) {
                return "*$source*"
            }
            return source.substring(0, 2) + SEPARATOR +
                    source.substring(2, 4) + SEPARATOR +
                    source.substring(4, 6)
        }
    }
}
