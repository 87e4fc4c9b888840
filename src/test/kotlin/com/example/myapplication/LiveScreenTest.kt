package com.example.myapplication

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.start.graphDatasets
import com.example.myapplication.start.runUntil
import com.example.myapplication.start.startMainActivity
import com.example.myapplication.start.tapDevice
import com.example.myapplication.stubs.SimulatedEcgDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest : AppTestBase() {
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun text(screen: ConnectedDeviceActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun listsEachFoundDeviceOnceAndATapConnectsAndOpensTheLiveScreen() {
        val device = device()
        val main = startMainActivity(device).get()
        val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Advertising puts the device in the running scan. The list must hold a single row showing
        // its name.
        device.advertise(adapter)
        runUntil(200)
        val list = main.findViewById<RecyclerView>(R.id.deviceListRecyclerView)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(device.name, (list.getChildAt(0) as TextView).text)

        val screen = tapDevice(main)!!.get()
        assertTrue(ZiveBluetoothManager.instance.isConnected)
        assertEquals("Zive (${device.address})", screen.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun modeOneBuildsOneGraphThatKeepsGrowing() {
        // Mode 1 gives exactly one graph, and over 100 more samples must arrive within 2000 ms.
        val screen = liveScreen(device(ecgMode = 1))
        val graphs = graphDatasets(screen)
        assertEquals(1, graphs.size)
        assertTrue(runUntil(2000) { graphDatasets(screen)[0].size > graphs[0].size + 100 })
    }

    @Test
    fun modeThreeGivesEachLeadItsOwnChannelInMillivoltsAndUploadsWhatItDraws() {
        val device = device(ecgMode = 3)
        val screen = liveScreen(device)
        val graphs = graphDatasets(screen)
        // Mode 3 gives three graphs, one per lead.
        assertEquals(3, graphs.size)
        // The stand-in's channel c swings (c + 1) * 40000 codes around mid-scale.
        graphs.forEachIndexed { channel, points ->
            assertEquals((channel + 1) * 40000 * 5.0 / 8388608 / 3.5 * 1000, points.maxOf { it.value }, 0.01)
        }

        // At least 256 uploaded readings must arrive, spread over 3 channels. Each of the first
        // 256 must match a drawn point with the same channel, which the reading holds as subset,
        // and the same value.
        assertTrue(runUntil(5000) { service.readings(device.address).size >= 256 })
        assertEquals(3, service.channels(device.address))
        val drawn = graphs.flatMapIndexed { channel, points -> points.map { channel to it.value } }.toSet()
        service.readings(device.address).take(256).forEach { assertTrue(it.toString(), (it.subset to it.value) in drawn) }
    }

    @Test
    fun heartRateShowsWithContactAndDashesWithoutIt() {
        val device = device()
        val screen = liveScreen(device)
        val indicator = screen.findViewById<ImageView>(R.id.sensorContactStatusView)
        // 72 bpm is the simulated device's rate. With contact the indicator is tinted green;
        // without it the text falls back to dashes and the tint turns red.
        assertTrue(runUntil(2000) { "Heart Rate: 72 bpm" == text(screen, R.id.heartRateTextView) })
        assertEquals(PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC), indicator.colorFilter)

        device.contact = false
        assertTrue(runUntil(2000) { "Heart Rate: --" == text(screen, R.id.heartRateTextView) })
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC), indicator.colorFilter)
    }

    @Test
    fun batteryIsReadEveryTenSecondsWithTheLowIconUnder340() {
        // 339 hundredths shows as "3.39 V" with the low icon. At 340 it shows "3.4 V", trailing
        // zero dropped, with the normal icon. Each wait of 12000 ms spans one ten-second read.
        val device = device().apply { batteryHundredthsOfVolt = 339 }
        val screen = connect(device)
        val battery = screen.findViewById<TextView>(R.id.batteryVoltageTextView)
        assertTrue(runUntil(12_000) { "Battery Voltage: 3.39 V" == battery.text.toString() })
        assertEquals(R.drawable.battery_low_icon_xml, shadowOf(battery.compoundDrawablesRelative[0]).createdFromResId)

        device.batteryHundredthsOfVolt = 340
        assertTrue(runUntil(12_000) { "Battery Voltage: 3.4 V" == battery.text.toString() })
        assertEquals(R.drawable.battery_icon_xml, shadowOf(battery.compoundDrawablesRelative[0]).createdFromResId)
    }

    @Test
    fun theConnectionSetsTheDeviceClockToThePhonesUnixTime() {
        val device = device()
        connect(device)
        // The device gets the phone's time in seconds, and up to 2 s of drift covers the time the
        // write takes.
        assertTrue(runUntil(2000) { null != device.writtenTimestamp })
        assertTrue(abs(System.currentTimeMillis() / 1000 - device.writtenTimestamp!!) <= 2)
    }

    /**
     * Applies a way of leaving, then runs 1000 ms. The screen must be finishing and the manager
     * disconnected, with a connectionCount of 1 proving no reconnect was tried, and no
     * reconnection dialog.
     */
    private fun assertLeavesWithoutReconnecting(leave: (ConnectedDeviceActivity) -> Unit) {
        val device = device()
        val screen = liveScreen(device)
        leave(screen)
        runUntil(1000)
        assertTrue(screen.isFinishing)
        assertFalse(ZiveBluetoothManager.instance.isConnected)
        assertEquals(1, device.connectionCount)
        assertNull(dialog())
    }

    @Test
    fun aDisconnectListenerStillSetWhenTheAppDisconnectsHearsWhichDeviceWentAway() {
        val device = device()
        connect(device)
        var gone: BluetoothDevice? = null
        // A listener registered after connecting still hears an app-initiated disconnect, and it
        // receives the device that went away.
        ZiveBluetoothManager.instance.onDisconnected { gone = it }
        ZiveBluetoothManager.instance.disconnect()
        assertTrue(runUntil(1000) { null != gone })
        assertEquals(device.address, gone!!.address)
    }

    @Test
    fun theDisconnectButtonClosesTheLinkAndTheScreen() =
        assertLeavesWithoutReconnecting { it.findViewById<View>(R.id.fab).performClick() }

    @Test
    fun backClosesTheLinkAndTheScreen() = assertLeavesWithoutReconnecting { it.onBackPressed() }

    /** The live screen once its device has dropped the link and the reconnection dialog shows. */
    private fun afterADrop(device: SimulatedEcgDevice) = liveScreen(device).also {
        device.dropLink()
        // The reconnection dialog must appear within 2000 ms of the drop.
        assertTrue(runUntil(2000) { dialog()?.isShowing == true })
    }

    @Test
    fun aDroppedLinkShowsTheDialogAndDataFlowsAgainWhenTheDeviceReturns() {
        val device = device()
        val screen = afterADrop(device)
        assertEquals("Device disconnected.\n\nReconnecting...", shadowOf(dialog()).message)

        // Contact and battery change while the device is away, so "--" and "3.33 V" afterwards
        // prove that notifications and battery reads resumed and the screen is not showing values
        // from before the drop.
        device.contact = false
        device.batteryHundredthsOfVolt = 333
        val drawn = graphDatasets(screen)[0].size
        device.comeBack()
        assertTrue(runUntil(2000) { dialog()?.isShowing == false })
        assertTrue(runUntil(2000) { graphDatasets(screen)[0].size > drawn + 100 })
        assertTrue(runUntil(2000) { "Heart Rate: --" == text(screen, R.id.heartRateTextView) })
        assertTrue(runUntil(12_000) { "Battery Voltage: 3.33 V" == text(screen, R.id.batteryVoltageTextView) })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theScreenClosesWhenTheDeviceStaysAwayFifteenSeconds() {
        // Not finishing within 13000 ms but finishing within the next 4000 ms places the timeout
        // at about 15 s. The dialog is dismissed when the screen closes.
        val screen = afterADrop(device())
        assertFalse(runUntil(13_000) { screen.isFinishing })
        assertTrue(runUntil(4000) { screen.isFinishing })
        assertFalse(dialog()!!.isShowing)
    }

    @Test
    fun duringAFirmwareUpdateADropReconnectsSilently() {
        val device = device()
        val screen = liveScreen(device)
        val manager = ZiveBluetoothManager.instance
        val bluetoothDevice = manager.connectedBluetoothDevice!!
        // With inProgress set, the drop shows no dialog for 1500 ms.
        manager.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress
        device.dropLink()
        runUntil(1500)
        assertNull(dialog())

        // As DfuActivity does once the library reports the update complete.
        manager.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.unknown
        manager.connect(bluetoothDevice)
        val drawn = graphDatasets(screen)[0].size
        device.comeBack()
        assertTrue(runUntil(4000) { graphDatasets(screen)[0].size > drawn + 100 })
        assertNull(dialog())
    }
}
