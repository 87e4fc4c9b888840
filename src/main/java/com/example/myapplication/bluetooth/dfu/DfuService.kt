package com.example.myapplication.bluetooth.dfu

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

/**
 * The app's firmware update service, started by DfuActivity through DfuServiceInitiator. The DFU
 * library does the work; its notification opens DfuActivity.
 */
class DfuService : DfuBaseService() {
    /**
     * The library builds its notification's tap intent from this class, so it must name an
     * Activity.
     */
    override fun getNotificationTarget(): Class<out Activity> = DfuActivity::class.java
}
