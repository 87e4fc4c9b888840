/*
 * Holds one ECG reading with its timestamp and subset number.
 */
package com.example.myapplication.datastorage.serverstorage

data class ServerECGValueEntry(
    val value: Double,
    val timestamp: Long,
    val subset: Int
)
