/*
 * Robolectric tests that drive the About screen of a connected simulated device: the version and
 * serial labels, the "Not Supported" alerts, the serial number editor and the firmware update
 * screen. Each test connects through AppTestBase, opens About from the toolbar menu, then follows
 * each started activity with next, which checks its class and builds it from the recorded intent.
 * Firmware tests play the DFU library's part by broadcasting its reports locally. They then check
 * DfuActivity's text, the firmwareUpdateStatus held by the ZiveBluetoothManager singleton, and
 * which services were started. AppTestBase resets that singleton after each test.
 */
package com.example.myapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_ECG_MODE_CHARACTERISTIC
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC
import com.example.myapplication.bluetooth.dfu.DfuActivity
import com.example.myapplication.bluetooth.dfu.DfuService
import com.example.myapplication.start.graphDatasets
import com.example.myapplication.start.runUntil
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest : AppTestBase() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The most recent dialog created in this test, or null when none was shown.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Pops the next activity start recorded for from, so a second call sees the start after it. It
     * fails if nothing was started or the class differs, and otherwise builds the target from that
     * very intent through setup, so the screen receives the extras its caller put in.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Opens About the way a user does. The 200 ms run lets the new screen's pending work run
     * before a test reads its labels.
     */
    private fun about(screen: ConnectedDeviceActivity): AboutDeviceActivity {
        shadowOf(screen).clickMenuItem(R.id.action_about)
        return next(screen, AboutDeviceActivity::class.java).also { runUntil(200) }
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun aboutShowsTheAppVersionAndTheDevicesVersionsAndSerial() {
        // The expected strings come from the simulated device's defaults. The serial is shown as
        // four digits, "0017".
        val about = about(connect(device()))
        assertEquals("App version: 1.0", text(about, R.id.textView_appBuild))
        assertEquals("Device HW ver.: 2.1", text(about, R.id.textView_deviceHWVersion))
        assertEquals("Device FW ver.: 1.0.4", text(about, R.id.textView_deviceSWVersion))
        assertEquals("Device Serial: 0017", text(about, R.id.textView_deviceSerial))
    }

    @Test
    fun bothButtonsAnswerNotSupportedWhenTheDeviceLacksTheirCharacteristics() {
        // The simulated device leaves out both characteristics, so each button shows an alert
        // instead of opening a screen. Only the second alert's message is checked, and the closing
        // assertNull proves that neither click started an activity.
        val device = device(missing = setOf(ZIVE_ECG_MODE_CHARACTERISTIC, ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC))
        val about = about(connect(device))
        about.findViewById<Button>(R.id.installLatestFirmwareButton).performClick()
        assertEquals("Not Supported", shadowOf(dialog()).title)
        assertEquals("OTA firmware installation is not available on this version of Zive device.", shadowOf(dialog()).message)
        about.findViewById<Button>(R.id.updateSerialNumber).performClick()
        assertEquals("Serial number updating is not available on this version of Zive device.", shadowOf(dialog()).message)
        assertNull(shadowOf(about).nextStartedActivity)
    }

    @Test
    fun fourCharactersAreWrittenAsTheSerialNumberOtherLengthsAlertAndCancelCloses() {
        val device = device()
        val about = about(connect(device))
        about.findViewById<Button>(R.id.updateSerialNumber).performClick()
        val serial = next(about, UpdateSerialNumberActivity::class.java)
        serial.findViewById<EditText>(R.id.editText).setText("123")
        serial.findViewById<Button>(R.id.update).performClick()
        assertEquals("Incorrect serial number format", shadowOf(dialog()).title)
        assertFalse(serial.isFinishing)

        serial.findViewById<EditText>(R.id.editText).setText("0042")
        serial.findViewById<Button>(R.id.update).performClick()
        assertTrue(serial.isFinishing)
        assertTrue(runUntil(2000) { 42 == device.writtenSerialNumber })

        about.findViewById<Button>(R.id.updateSerialNumber).performClick()
        val cancelled = next(about, UpdateSerialNumberActivity::class.java)
        cancelled.findViewById<Button>(R.id.cancel).performClick()
        assertTrue(cancelled.isFinishing)
    }

    /** A report as the DFU library's service broadcasts it to DfuServiceListenerHelper. */
    private fun report(action: String, address: String, data: Int, errorType: Int = 0) {
        // The extras mirror what the library's listener reads. errorType defaults to 0, and the
        // 100 ms run lets DfuActivity's receiver update the screen before the caller asserts.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address)
            .putExtra(DfuBaseService.EXTRA_DATA, data)
            .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, errorType))
        runUntil(100)
    }

    @Test
    fun firmwareUpdateSendsTheModesArchiveFollowsTheLibraryAndReconnects() {
        val device = device(ecgMode = 3)
        val screen = liveScreen(device)
        val about = about(screen)
        about.findViewById<Button>(R.id.installLatestFirmwareButton).performClick()
        val dfu = next(about, DfuActivity::class.java)

        // This pops the first start of DfuService. DfuActivity hands the library a file path, so
        // the test compares that file byte for byte with the bundled asset.
        val start = shadowOf(app).nextStartedService
        assertEquals(DfuService::class.java.name, start.component!!.className)
        assertEquals(device.address, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertArrayEquals(app.assets.open("app_dfu_zive-1.0.5-3ch.zip").readBytes(),
            File(start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())
        assertEquals(ZiveBluetoothManager.FirmwareUpdateStatus.inProgress, ZiveBluetoothManager.instance.firmwareUpdateStatus)

        report(DfuBaseService.BROADCAST_PROGRESS, device.address, 42)
        // A progress report of 42 sets both the status text and the progress bar to 42.
        assertEquals("Process in progress... 42%", text(dfu, R.id.textViewStatus))
        assertEquals(42, dfu.findViewById<ProgressBar>(R.id.progressBar).progress)

        report(DfuBaseService.BROADCAST_ERROR, device.address, DfuBaseService.ERROR_PROGRESS_LOST)
        assertTrue(text(dfu, R.id.textViewStatus).startsWith("Error: "))
        // peekNextStartedService leaves the start in place, so the next line can pop it and check
        // that the retry targets the same device.
        assertTrue(runUntil(3000) { null != shadowOf(app).peekNextStartedService() })
        assertEquals(device.address, shadowOf(app).nextStartedService.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))

        // The device restarts with the new firmware: the live screen waits silently.
        device.dropLink()
        runUntil(500)
        // Completion alone leaves DfuActivity open with "Reconnecting...", and the status goes
        // back to unknown so that later drops show the reconnection dialog again. The screen
        // closes only after the device returns.
        report(DfuBaseService.BROADCAST_PROGRESS, device.address, DfuBaseService.PROGRESS_COMPLETED)
        assertEquals("Reconnecting...", text(dfu, R.id.textViewStatus))
        assertEquals(ZiveBluetoothManager.FirmwareUpdateStatus.unknown, ZiveBluetoothManager.instance.firmwareUpdateStatus)
        assertFalse(dfu.isFinishing)
        val drawn = graphDatasets(screen)[0].size
        device.comeBack()
        assertTrue(runUntil(3000) { dfu.isFinishing })
        // More than 100 new samples on the first graph show that the live screen picked the stream
        // back up on its own.
        assertTrue(runUntil(4000) { graphDatasets(screen)[0].size > drawn + 100 })
        assertNull(dialog())
    }

    @Test
    fun anAbortAfterAnErrorEndsTheUpdateClosesTheScreenAndNoRetryFollows() {
        val device = device()
        val about = about(connect(device))
        about.findViewById<Button>(R.id.installLatestFirmwareButton).performClick()
        val dfu = Robolectric.buildActivity(DfuActivity::class.java, shadowOf(about).nextStartedActivity).setup()
        assertEquals(DfuService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        report(DfuBaseService.BROADCAST_ERROR, device.address, DfuBaseService.ERROR_PROGRESS_LOST)
        // An abort right after an error ends the update: the status is unknown and the screen
        // finishes.
        report(DfuBaseService.BROADCAST_PROGRESS, device.address, DfuBaseService.PROGRESS_ABORTED)
        assertEquals(ZiveBluetoothManager.FirmwareUpdateStatus.unknown, ZiveBluetoothManager.instance.firmwareUpdateStatus)
        assertTrue(dfu.get().isFinishing)
        dfu.pause().stop().destroy()
        // 3000 ms is the window in which the previous test saw the retry start, and here no
        // service start follows.
        runUntil(3000)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun anUnsupportedModeAlertsAndCloses() {
        val about = about(connect(device(ecgMode = 2)))
        about.findViewById<Button>(R.id.installLatestFirmwareButton).performClick()
        val dfu = next(about, DfuActivity::class.java)
        assertEquals("Firmware update not successful", shadowOf(dialog()).title)
        assertNull(shadowOf(app).nextStartedService)
        dialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(runUntil(500) { dfu.isFinishing })
    }
}
