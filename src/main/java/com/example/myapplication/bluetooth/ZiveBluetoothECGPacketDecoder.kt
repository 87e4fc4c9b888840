/*
 * Turns one ECG notification into a list of channel arrays of big-endian 24-bit samples, with the
 * byte layout set by ecgMode. Any other mode logs an error and returns an empty list.
 */
package com.example.myapplication.bluetooth

import android.util.Log

/**
 * ECG Characteristic data decoding algorithm.
 * Modes 0 and 1 yield one channel of five 24-bit samples, mode 3 yields three channels of two
 * 24-bit samples each.
 */
class ZiveBluetoothECGPacketDecoder(val packet: ByteArray, val ecgMode: UInt) {

    fun decode(): ArrayList<UIntArray> {
        val decodedData = arrayListOf<UIntArray>()

        when (ecgMode) {
            0u, 1u -> {
                decodedData.add(uintArrayOf(0u, 0u, 0u, 0u, 0u))

                for (j in 0..4) {
                    // Sample j is read from bytes 1+4j to 3+4j, so the byte after each sample is
                    // skipped; for example, j=4 reads bytes 17–19.
                    decodedData[0][j] =    (packet[1 + (4 * j) + 0].toInt().and(0xFF)).toUInt().shl(16)
                            .or(packet[1 + (4 * j) + 1].toInt().and(0xFF).toUInt().shl(8))
                            .or(packet[1 + (4 * j) + 2].toInt().and(0xFF).toUInt())
                }
            }
            3u -> {
                decodedData.add(uintArrayOf(0u, 0u))
                decodedData.add(uintArrayOf(0u, 0u))
                decodedData.add(uintArrayOf(0u, 0u))

                var index = 0
                for (j in 0..1) {
                    // One byte is skipped before each round of three channel samples, so j=0 reads
                    // bytes 1–9 and j=1 reads bytes 11–19.
                    index += 1

                    for (i in 0..2) {
                        // Fills sample j of channel i, so the channels come out interleaved.
                        decodedData[i][j] = (packet[index + 0]     .toInt().and(0xFF)).toUInt().shl(16)
                                .or(packet[index + 1].toInt().and(0xFF).toUInt().shl(8))
                                .or(packet[index + 2].toInt().and(0xFF).toUInt())
                        index += 3
                    }
                }
            }
            else -> Log.e("Zive", "ZiveBluetoothECGPacketDecoder decode error, unsupported ecgMode (" + ecgMode + ") used!")
        }

        return decodedData
    }
}
