/*
 * Writes ECG ticks to a binary session file in an app-private directory, through one shared
 * instance. Call initialize before startSession, because the file path is built from the directory
 * it sets. Appends are skipped until a session file is chosen.
 */
package com.example.myapplication.datastorage

import android.content.Context
import java.io.File
import java.nio.ByteBuffer

class LocalStorageManager {

    companion object {

        val instance = LocalStorageManager()

    }

    data class ECGTick(
        val timestamp: Long,
        val values: Array<Double>,
    )

    private var openedSessionDataFile: File? = null
    private var ecgDataDir: File? = null
    private var savedApplicationContext: Context? = null

    fun initialize(context: Context)
    {
        this.savedApplicationContext = context
        // getDir creates the directory if it does not exist yet.
        this.ecgDataDir = context.getDir("ECGData", Context.MODE_PRIVATE)
    }

    fun startSession(title: String)
    {
        this.openedSessionDataFile = File(ecgDataDir, title)
    }

    // Each tick is stored as: 8-byte timestamp, 1-byte value count, then each value as 8 bytes.
    fun appendDataToCurrentSession(data: Array<ECGTick>)
    {
        if (openedSessionDataFile == null)
            return

        for (i in data)
        {
            openedSessionDataFile!!.appendBytes(_longToBytes(i.timestamp))
            openedSessionDataFile!!.appendBytes(byteArrayOf(i.values.size.toByte()))
            for (j in 0..i.values.size - 1)
            {
                // Each double is written as its raw IEEE 754 bits, so Double.fromBits restores it
                // exactly.
                openedSessionDataFile!!.appendBytes(_longToBytes(i.values[j].toBits()))
            }
        }
    }

    private fun _longToBytes(x: Long): ByteArray {
        // ByteBuffer is big-endian by default, so the most significant byte is written first.
        val buffer = ByteBuffer.allocate(java.lang.Long.BYTES)
        buffer.putLong(x)
        return buffer.array()
    }

}
