package com.example.myapplication

/**
 * Request code for the Bluetooth enable prompt; it must differ from the location permission code
 * below.
 */
const val REQUEST_ENABLE_BT = 456

const val PERMISSION_REQUEST_COARSE_LOCATION = 457
