/*
 * Builds a command of byte 1 followed by the serial number's four bytes, lowest first; for
 * example, 1234 becomes 01 D2 04 00 00.
 */
package com.example.myapplication.bluetooth

class ZiveBluetoothSerialNumberEncoder (val serialNumber: Int) {

    fun encode(): ByteArray {
        val encodedData = ByteArray(5)

        encodedData[0] = 1

        encodedData[1] = ((serialNumber shr 0).and(0xFF)).toByte()
        encodedData[2] = ((serialNumber shr 8).and(0xFF)).toByte()
        encodedData[3] = ((serialNumber shr 16).and(0xFF)).toByte()
        encodedData[4] = ((serialNumber shr 24).and(0xFF)).toByte()

        return encodedData
    }
}
