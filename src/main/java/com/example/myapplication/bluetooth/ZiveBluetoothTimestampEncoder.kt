/*
 * Builds byte 0 followed by the timestamp's low four bytes, lowest first; for example, 0x12345678
 * becomes 00 78 56 34 12, and higher bits are dropped.
 */
package com.example.myapplication.bluetooth

class ZiveBluetoothTimestampEncoder (val timestamp: Long) {

    fun encode(): ByteArray {
        val encodedData = ByteArray(5)

        encodedData[0] = 0

        encodedData[1] = ((timestamp shr 0).and(0xFF)).toByte()
        encodedData[2] = ((timestamp shr 8).and(0xFF)).toByte()
        encodedData[3] = ((timestamp shr 16).and(0xFF)).toByte()
        encodedData[4] = ((timestamp shr 24).and(0xFF)).toByte()

        return encodedData
    }
}
