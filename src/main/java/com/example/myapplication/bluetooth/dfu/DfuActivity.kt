package com.example.myapplication.bluetooth.dfu

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.example.myapplication.R
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import java.io.File
import java.io.FileOutputStream

/** @class DfuActivity
 *         DfuActivity is an activity that displays progress of the firmware update, then closes once the device is reconnected.
 *         It also initiates and runs the firmware update process.
 *         This activity sets its own layout by calling setContentView() in onCreate.
 *         ZiveBluetoothManager holds the firmware update status, which indicates to other parts of the app
 *         that a firmware update is in progress.
 */
class DfuActivity : Activity()
{
    var _bluetoothDevice: BluetoothDevice? = null
    private val _retryHandler = Handler()

    //
    // LIFECYCLE METHODS
    //

    /** onCreate override
     *  FROM INHERITED Activity CLASS
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dfu_firmware_update_activity)

        // This requires a connected device when the activity opens. If there is none, the !!
        // throws and the activity never starts.
        _bluetoothDevice = ZiveBluetoothManager.instance.connectedBluetoothDevice!!

        // Initiate the firmware update process. Its progress is updated via callbacks on mDfuProgressListener.
        _initiateFirmwareUpdate()
    }

    override fun onResume()
    {
        super.onResume()
    }

    override fun onPause()
    {

        super.onPause()
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Unregistering here pairs with the registration made just before the service starts, so
        // callbacks stop reaching a destroyed activity. If the update never got as far as
        // registering, this call runs anyway.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener)
        // A retry still waiting to run is dropped with the activity.
        _retryHandler.removeCallbacksAndMessages(null)
    }

    //
    // FIRMWARE UPDATE PROCESS AND HANDLERS
    //

    /** _initiateFirmwareUpdate
     *         Selects the firmware archive matching the device's ECG mode and starts the DFU service with it.
     */
    fun _initiateFirmwareUpdate()
    {
        val starter = DfuServiceInitiator(_bluetoothDevice!!.address).setDeviceName(_bluetoothDevice!!.name)

        ZiveBluetoothManager.instance.requestECGModeValue()
        { ecgMode: UInt ->
            val fwFilename: String
            // ECG modes 0 and 1 both select the single-channel archive, and mode 3 selects the
            // three-channel one. Any other value, including 2, aborts with an alert.
            if (ecgMode == 0u || 1u == ecgMode)
            {
                fwFilename = "app_dfu_zive-1.0.5-1ch.zip"
            }
            else if (3u == ecgMode)
            {
                fwFilename = "app_dfu_zive-1.0.5-3ch.zip"
            }
            else
            {
                // An empty name marks an unsupported mode. The length check below then skips all
                // the file and DFU work.
                fwFilename = ""

                Log.e("Zive", "Unable to select firmware binary for update, because the ecg mode value is not supported ($ecgMode).")
                _showAlertAndCloseActivity("Firmware update not successful",
                        "Unable to select firmware binary for update, because the ecg mode value is not supported ($ecgMode).")
            }

            // The update proceeds only when an archive name was chosen; the alert path leaves the
            // name empty.
            if (fwFilename.length > 0)
            {
                // Prep the file and initiate the update.

                val firmwareInputStream = assets.open(fwFilename)
                // available() is used as the size of the whole asset, and a single read() fills
                // the buffer. The temp archive is only complete if both calls cover the entire
                // file.
                val fileBuffer = ByteArray(firmwareInputStream.available())
                firmwareInputStream.read(fileBuffer)
                firmwareInputStream.close()

                // Write the inputstream to a temp file in the cache directory, since setZip() takes a file path.
                val targetFile = _getTempFile(this.applicationContext, "tmp_fw_archive.zip")
                if (targetFile == null)
                {
                    // The temp file could not be created; tell the user and leave.
                    _showAlertAndCloseActivity("Firmware update not successful", "Unable to create a temporary file in cache directory for firmware binary archive.")
                }
                else
                {
                    val outStream = FileOutputStream(targetFile)
                    outStream.write(fileBuffer)
                    outStream.close()

                    starter.setZip(targetFile.path)

                    // The in-progress flag is set only once the archive exists and just before the
                    // service starts. Failing paths above this point leave the status unchanged.
                    ZiveBluetoothManager.instance.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.inProgress

                    // The listener is registered before start() so the earliest service callbacks
                    // are not missed.
                    DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener)

                    // Start DfuService with the settings configured on the starter.
                    starter.start(this, DfuService::class.java)
                }
            }
        }
    }

    private fun _getTempFile(context: Context, url: String): File?
    {
        var file: File? = null

        // The constant name has no scheme, so its last path segment is the name itself. It serves
        // as the temp file prefix, which createTempFile requires to be at least three characters.
        val uri = Uri.parse(url)

        if (uri != null)
        {
            val filename = uri.lastPathSegment

            if (filename != null)
            {
                // createTempFile inserts a generated part into the name. For example,
                // "tmp_fw_archive.zip" gives something like "tmp_fw_archive.zip1234.tmp" in the
                // cache dir, so each retry creates a new file rather than overwriting the old one.
                file = File.createTempFile(filename, null, context.cacheDir)
            }
        }

        return file
    }

    private fun _showAlertAndCloseActivity(title: String, message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)

        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        // Pressing OK is the only path shown here that closes the activity after a setup failure.
        alertDialogBuilder.setNeutralButton("OK")
        { dialog: DialogInterface?, which: Int ->
            finish()
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    //
    // DfuService CALLBACK EVENT HANDLERS
    //

    fun _setStatusText(text: String)
    {
        // DFU callbacks can arrive off the main thread, so view updates are posted to the UI
        // thread.
        runOnUiThread {
            val statusTextView = findViewById<TextView>(R.id.textViewStatus)
            statusTextView.text = text
        }
    }

    // A subclass of DfuProgressListenerAdapter that implements the DfuProgressListener interface. This processes the DfuService lifecycle callbacks.
    private val mDfuProgressListener: DfuProgressListenerAdapter = object : DfuProgressListenerAdapter() {
        /**
         * Called when DFU process is starting
         */
        override fun onDfuProcessStarting(deviceAddress: String)
        {
            Log.d("Zive", "onDfuProcessStarting")
            _setStatusText("Process starting...")
        }

        /**
         * Called when service finished successfully DFU process.
         */
        override fun onDfuCompleted(deviceAddress: String)
        {
            Log.d("Zive", "onDfuCompleted")

            _setStatusText("Reconnecting...") // Going to reconnect if successful.
            // The status is reset to unknown before reconnecting. Other parts of the app then no
            // longer treat a firmware update as in progress once the transfer has completed.
            ZiveBluetoothManager.instance.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.unknown

            // Reconnect to the device and exit once connected. The listener is set before
            // connect() so that an early connection still reaches it.
            ZiveBluetoothManager.instance.setOnConnectedListener {
                // We are (re)connected. Exit the activity.
                finish()
            }
            ZiveBluetoothManager.instance.connect(_bluetoothDevice!!, applicationContext)
        }

        /**
         * Called when the service is switching the device into DFU mode.
         *
         * @param deviceAddress the target device address
         */
        override fun onEnablingDfuMode(deviceAddress: String)
        {
            Log.d("Zive", "onEnablingDfuMode")
            _setStatusText("Enabling DFU mode...")
        }

        /**
         * Called as the progress of DFU changes.
         *
         * @param deviceAddress the target device address
         * @param percent       the current overall progress in percent
         * @param speed         the current transmission speed in kB/s
         * @param avgSpeed      the average transmission speed in kB/s
         * @param currentPart   the number of file being transferred
         * @param partsTotal    the number of parts in total
         */
        override fun onProgressChanged(deviceAddress: String, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int)
        {
            Log.d("Zive", "onProgressChanged")

            // _setStatusText posts to the UI thread on its own as well. Here the progress bar
            // update also runs inside this runnable.
            runOnUiThread {
                _setStatusText("Process in progress... $percent%")

                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.progress = percent
            }
        }

        /**
         * Called when an aborted DFU process finished.
         *
         * @param deviceAddress the target device address
         */
        override fun onDfuAborted(deviceAddress: String)
        {
            Log.d("Zive", "onDfuAborted")
            _setStatusText("DFU aborted.")
            // The update is over: the rest of the app no longer treats it as running.
            ZiveBluetoothManager.instance.firmwareUpdateStatus = ZiveBluetoothManager.FirmwareUpdateStatus.unknown
            finish()
        }

        /**
         * Called when the service disconnects from the device.
         *
         * @param deviceAddress the target device address
         */
        override fun onDeviceDisconnecting(deviceAddress: String?)
        {
            Log.d("Zive", "onDeviceDisconnecting")
            _setStatusText("Device disconnecting...")
        }

        override fun onDeviceConnecting(deviceAddress: String)
        {
            Log.d("Zive", "onDeviceConnecting")
            _setStatusText("Device connecting...")
        }

        override fun onFirmwareValidating(deviceAddress: String)
        {
            Log.d("Zive", "onFirmwareValidating")
            _setStatusText("Validating firmware...")
        }

        override fun onError(deviceAddress: String, error: Int, errorType: Int, message: String?)
        {
            Log.d("Zive", "onError $error, $errorType")
            if (message != null)
            {
                Log.d("Zive", message)
                _setStatusText("Error: " + message)
            }
            else
            {
                _setStatusText("Error: $error, $errorType")
            }

            // Retry the update after a short delay.
            // Each error schedules a fresh call to _initiateFirmwareUpdate two seconds later. The
            // new call queries the ECG mode again, rewrites the temp archive and registers the
            // same listener again. There is no retry count, so repeated errors keep retrying while
            // the activity lives; onDestroy drops a retry still waiting.
            _retryHandler.postDelayed({
                _initiateFirmwareUpdate()
            }, 2000)
        }
    }
}
