package com.example.myapplication.datastorage.serverstorage

import android.util.Log
import com.example.myapplication.network.HttpHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ServerStorageManager {

    companion object {
        val instance = ServerStorageManager()
    }

    /**
     * Upload is triggered once this many entries are pending, not on every append.
     */
    private val _sendingBufferSize = 256
    private var _valuesPendingForUpload: ArrayList<String>? = null
    private var _valuesAreBeingSent: Boolean = false
    private var _sessionDeviceId: String? = null
    private var _sessionDeviceChannelCount: UInt? = null

    @Synchronized
    fun startSession(forDevice: String, withChannelCount: UInt)
    {
        // An open session is closed first, so its queued readings are not dropped.
        closeSession()
        _sessionDeviceId = forDevice
        _sessionDeviceChannelCount = withChannelCount
        _valuesPendingForUpload = ArrayList()
    }

    @Synchronized
    fun closeSession()
    {
        // Readings still queued (fewer than a batch, or left by a failed upload) are sent before
        // the session is dropped, unless an upload is already in flight.
        if (!_valuesAreBeingSent && !_valuesPendingForUpload.isNullOrEmpty())
        {
            _valuesAreBeingSent = true
            _sendPendingValues()
        }
        _sessionDeviceId = null
        _sessionDeviceChannelCount = null;
        _valuesPendingForUpload = null
    }

    @Synchronized
    fun appendValueToCurrentSession(value: ServerECGValueEntry)
    {
        if (_valuesPendingForUpload == null)
        {
            Log.e("EcgMonitor", "valuesPendingForUpload is null! Please start the session before appending new values!")
            return
        }
        var formattedString = ""
        formattedString += "{"
        formattedString += "\"t\":" + value.timestamp.toString()
        formattedString += ","
        formattedString += "\"v\":" + value.value.toString()
        formattedString += ","
        formattedString += "\"s\":" + value.subset.toString()
        formattedString += "}"
        _valuesPendingForUpload!!.add(formattedString)

        // The flag keeps a second upload from starting while one is in flight; new values keep
        // queueing meanwhile.
        if (_valuesPendingForUpload!!.size >= _sendingBufferSize && !_valuesAreBeingSent)
        {
            _valuesAreBeingSent = true
            GlobalScope.launch {
                _sendPendingValues()
            }

        }
    }

    @Synchronized
    private fun _sendPendingValues()
    {
        // The list is taken once, so the answer removes the sent entries from the session they
        // were sent for, even if that session was closed or replaced meanwhile.
        val valuesPendingForUpload = _valuesPendingForUpload
        if (valuesPendingForUpload == null)
        {
            _valuesAreBeingSent = false
            return
        }
        // Only the entries present now are sent, so values appended during the request stay queued
        // for the next upload.
        val valuesToSendCount = valuesPendingForUpload.size
        var readingsString = ""
        for (i in 0 until valuesToSendCount)
        {
            readingsString += valuesPendingForUpload[i]
            readingsString += ","
        }
        readingsString = readingsString.removeSuffix(",")
        HttpHelper.sendPostRequest(System.getProperty("ecg.service.url", "https://api.ecg-service.example/ecgreadings")!!, "{\"id\": \"${_sessionDeviceId}\", \"readings\": [$readingsString], \"channels\": ${_sessionDeviceChannelCount}}") { success -> synchronized(this) {
            if (success)
            {
                for (i in 0 until valuesToSendCount)
                {
                    // Removing from the front drops exactly the sent entries, since new ones are
                    // only appended at the end.
                    valuesPendingForUpload.removeAt(0)
                }
            }
            else
            {
                // On failure the entries stay queued and are retried once the next append finds
                // the size threshold reached, or when the session is closed.
                Log.e("EcgMonitor", "post request failed!")
            }
            _valuesAreBeingSent = false
        } }
    }
}
