package com.example.myapplication

import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.start.graphDatasets
import com.example.myapplication.start.runUntil
import com.example.myapplication.start.startMainActivity
import com.example.myapplication.start.tapDevice
import com.example.myapplication.stubs.EcgServiceStandIn
import com.example.myapplication.stubs.SimulatedEcgDevice
import org.junit.After
import org.junit.Before
import java.util.UUID

/** Points uploads at the ECG service stand-in, and leaves the app's singletons as it found them. */
abstract class AppTestBase {
    protected val service = EcgServiceStandIn()
    private val devices = ArrayList<SimulatedEcgDevice>()

    @Before
    fun pointUploadsAtTheStandIn() {
        System.setProperty("ecg.service.url", service.url)
    }

    protected fun device(ecgMode: Int = 1, missing: Set<UUID> = emptySet()) =
        SimulatedEcgDevice(ecgMode = ecgMode, missing = missing).also { devices.add(it) }

    /** Starts the app as a user does, taps the device and returns the live screen. */
    protected fun connect(device: SimulatedEcgDevice): ConnectedDeviceActivity {
        val screen = tapDevice(startMainActivity(device).get())!!.get()
        // This waits up to a second for the firmware revision characteristic. The result is not
        // checked, so a slower device still returns the screen.
        runUntil(1000) { ZiveBluetoothManager.instance.isDeviceInformation_FirmwareRevisionCharacteristicAvailable() }
        return screen
    }

    /** [connect], then waits until every graph holds samples. */
    protected fun liveScreen(device: SimulatedEcgDevice) = connect(device).also { screen ->
        runUntil(5000) { graphDatasets(screen).run { isNotEmpty() && all { it.size > 200 } } }
    }

    @After
    fun tearDown() {
        // The listener is cleared first so the disconnect below reaches no screen left from this
        // test.
        ZiveBluetoothManager.instance.onDisconnected(null)
        ZiveBluetoothManager.instance.disconnect()
        // The manager is shared by every test. A status left at inProgress would silence the
        // reconnection dialog in the next test.
        ZiveBluetoothManager.instance.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.unknown
        devices.forEach { it.shutdown() }
        service.stop()
    }
}
