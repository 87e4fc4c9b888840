/*
 * Reads a heart rate packet: bit 0 of byte 0 chooses an 8-bit or 16-bit value, and bits 1–2 hold
 * the sensor status.
 */
package com.example.myapplication.bluetooth

class HeartRatePacketDecoder(val packet: ByteArray) {

    fun decode(): Pair<Int, Int> {
        var hr = 0
        val valueFormatBit = (packet[0].toInt() and  0b00000001)
        val sensorStatus =  (packet[0].toInt() and 0b00000110) shr 1

        if (valueFormatBit == 0) {
            hr = packet[1].toInt() and 0xFF
        } else if (valueFormatBit == 1) {
            val firstByte: Int = packet[1].toInt() and 0xFF
            val secondByte: Int = packet[2].toInt() and 0xFF

            // The 16-bit value is little-endian, so bytes 0x2C and 0x01 give 0x012C, which is 300.
            hr = secondByte shl 8 or firstByte
        }

        return Pair(hr, sensorStatus)
    }
}
