/*
 * Runs the screen for a connected ECG device. It titles the toolbar with the device address, keeps
 * the screen on and first asks the Bluetooth manager for the ECG mode. Once the mode arrives, a
 * server session starts, one or three channel lists are built, and the heart-rate, battery and ECG
 * listeners are attached. Each ECG sample is converted to millivolts, stored per channel, sent to
 * the server session and pushed to the graph container. A disconnect either reconnects behind a
 * dialog with a 15 second limit or, when a firmware update status is set, polls silently. Leaving
 * by button or back removes the disconnect handler first, so no reconnect starts.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.datastorage.serverstorage.ServerECGValueEntry
import com.example.myapplication.datastorage.serverstorage.ServerStorageManager
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.graph.GraphViewContainer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Timer
import java.util.TimerTask

class ConnectedDeviceActivity : AppCompatActivity() {
    /**
     * Holds one list of graph points per ECG channel, indexed by the channel index the ECG
     * callback delivers; it stays empty until _initializeGraphs runs.
     */
    private val _ecgData = ArrayList<ArrayList<GraphPoint>>()

    /**
     * Counts samples on channel 0 only, so in three-channel mode it counts sample rows rather than
     * every value.
     */
    private var totalDataEntriesReceived: ULong = 0uL

    private var newDataEntriesSinceLastDump: Int = 0

    /**
     * Shared by both reconnect paths, as either the 15 second give-up timer or the one second
     * silent poll, and cleared by whichever path sees the link return.
     */
    private var reconnectionTimeoutTimer: Timer? = null
    private var reconnectionAlertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected_device)
        setSupportActionBar(findViewById(R.id.toolbar))

        findViewById<Toolbar>(R.id.toolbar).title = "Zive (${ZiveBluetoothManager.instance.connectedDeviceMacAddressString})"

        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            _disconnectFromBluetoothDevice()

            finish()
        }

        // The mode decides how many channel lists exist, so graph setup and the data subscriptions
        // wait for this callback; graph setup touches views and is posted to the UI thread.
        ZiveBluetoothManager.instance.requestECGModeValue {
            ServerStorageManager.instance.startSession(ZiveBluetoothManager.instance.connectedDeviceMacAddressString, it)

            runOnUiThread {
                _initializeGraphs(it)
            }
        }

        _setupDisconnectionHandler()
    }

    override fun onBackPressed() {
        _disconnectFromBluetoothDevice()

        super.onBackPressed()
    }

    override fun onDestroy() {
        // A reconnection poll or timeout still pending ends with the screen.
        reconnectionTimeoutTimer?.cancel()
        super.onDestroy()
    }

    private fun _initializeGraphs(ecgMode: UInt) {
        Log.d("Zive", "ecgMode ${ecgMode}")

        // Mode 0 or 1 gets one channel list and mode 3 gets three; any other mode adds none.
        if (0u == ecgMode || 1u == ecgMode) {
            _ecgData.add(arrayListOf())
        } else if (3u == ecgMode) {
            _ecgData.add(arrayListOf())
            _ecgData.add(arrayListOf())
            _ecgData.add(arrayListOf())
        }

        // TODO - Pass in _ecgData here or something
        findViewById<GraphViewContainer>(R.id.graphViewContainer).initializeForECGMode(ecgMode)

        // Subscribing only here means the channel lists already exist when the first ECG sample is
        // indexed.
        _subscribeToDataListeners()
    }

    /**
     * Called on the UI thread from the disconnect handler; isSilent is true when the disconnect
     * came with a firmware update status set.
     */
    fun _initiateBluetoothReconnect(bluetoothDevice: BluetoothDevice, isSilent: Boolean) {
        // If this is the firmware update reset scenario, silently reconnect
        if (isSilent) {
            // After a firmware-update disconnect, this polls once a second starting right away and
            // shows no dialog. When the link is back, it stops itself and re-attaches the
            // handlers. It has no timeout, so it keeps polling until a connection appears or the
            // screen is destroyed.
            reconnectionTimeoutTimer = Timer().apply {
                // Runs on the Timer's own thread, so on success the handlers are re-attached from
                // that thread rather than the UI thread.
                schedule(object : TimerTask() {
                    override fun run() {
                        if (ZiveBluetoothManager.instance.isConnected) {
                            reconnectionTimeoutTimer?.cancel()
                            reconnectionTimeoutTimer = null

                            _setupDisconnectionHandler()
                            _subscribeToDataListeners()
                        }
                    }
                }, 0, 1000)
            }
        } else {
            // On a normal disconnect, this listener re-attaches the disconnect handler, closes the
            // dialog, stops the give-up timer and resubscribes to data once the link returns.
            ZiveBluetoothManager.instance.setOnConnectedListener {
                _setupDisconnectionHandler()
                _cancelReconnectionDialog()

                if (null != reconnectionTimeoutTimer) {
                    reconnectionTimeoutTimer?.cancel()
                    reconnectionTimeoutTimer = null
                }

                _subscribeToDataListeners()
            }

            ZiveBluetoothManager.instance.connect(bluetoothDevice)

            _displayReconnectionAlertDialog()

            // If no connection arrives within 3 * 5 * 1000 = 15000 ms, the pending request is
            // dropped, the dialog is closed and the screen finishes; the timer thread hands this
            // to the UI thread because these calls touch the activity.
            reconnectionTimeoutTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        runOnUiThread {
                            ZiveBluetoothManager.instance.cancelConnectionRequest()
                            _cancelReconnectionDialog()

                            finish()
                        }
                    }
                }, 3 * 5 * 1000L)
            }
        }
    }

    /**
     * The dialog has no buttons and is kept in a field, so the connect listener or the timeout can
     * close it later.
     */
    private fun _displayReconnectionAlertDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        builder.setMessage("Device disconnected.\n\nReconnecting...")

        reconnectionAlertDialog = builder.create()
        reconnectionAlertDialog?.show()
    }

    fun _cancelReconnectionDialog() {
        if (null != reconnectionAlertDialog) {
            reconnectionAlertDialog?.cancel()
        }
    }

    /**
     * Registered again after every reconnect. firmwareUpdateStatus picks the path: unknown means
     * an ordinary drop with the dialog, and any other status means a silent poll.
     */
    private fun _setupDisconnectionHandler() {
        ZiveBluetoothManager.instance.onDisconnected { bluetoothDevice ->
            if (ZiveBluetoothManager.instance.firmwareUpdateStatus == ZiveBluetoothManager.FirmwareUpdateStatus.unknown) {
                Log.d("Zive", "onDisconnected event")

                runOnUiThread {
                    _initiateBluetoothReconnect(bluetoothDevice, false)
                }
            } else {
                Log.d("Zive", "onDisconnected event (due to firmware update)")

                runOnUiThread {
                    _initiateBluetoothReconnect(bluetoothDevice, true)
                }
            }
        }
    }

    /**
     * Used by the floating button and by back before the screen closes.
     */
    private fun _disconnectFromBluetoothDevice() {
        ZiveBluetoothManager.instance.onDisconnected(null) // (Remove disconnected event listener to prevent reconnection attempt)

        ZiveBluetoothManager.instance.disconnect() // Disconnect from Bluetooth device.
    }

    private fun _subscribeToDataListeners() {
        // heartRateData pairs the bpm with a contact status. The label shows the number only when
        // contact is detected, and the indicator is green then, red with no contact and gray for
        // any other status.
        ZiveBluetoothManager.instance.requestHeartRateData { heartRateData ->
            runOnUiThread {
                var heartRateString = "Heart Rate: --"
                var sensorContactColor = Color.GRAY

                when (heartRateData.second) {
                    ZiveBluetoothManager.SensorContactStatus.noContact -> {
                        sensorContactColor = Color.RED
                    }

                    ZiveBluetoothManager.SensorContactStatus.contactDetected -> {
                        heartRateString = "Heart Rate: ${heartRateData.first} bpm"
                        sensorContactColor = Color.GREEN
                    }

                    else -> {
                        // NOOP...
                    }
                }

                findViewById<TextView>(R.id.heartRateTextView).text = heartRateString

                findViewById<ImageView>(R.id.sensorContactStatusView)
                    .setColorFilter(sensorContactColor, PorterDuff.Mode.SRC)
            }
        }

        // TODO - Maybe store the Bluetooth manager's callbacks into here instead of external in case we have a missed event... such as onDisconnect
        ZiveBluetoothManager.instance.requestBatteryVoltageData { batteryVoltageHundredths ->
            runOnUiThread {
                // TODO - Pull out hardcoded string into resources
                findViewById<TextView>(R.id.batteryVoltageTextView).text =
                    "Battery Voltage: ${batteryVoltageHundredths / 100.0} V"

                // TODO - Move this threshold (3.4V) to global constant
                if (batteryVoltageHundredths < 340) {
                    // The value arrives in hundredths of a volt, so 372 shows 3.72 V with the
                    // normal icon, and 339 shows 3.39 V, falls below 340 and gets the low icon.
                    findViewById<TextView>(R.id.batteryVoltageTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                            ContextCompat.getDrawable(this, R.drawable.battery_low_icon_xml),
                            null, null, null
                    )
                } else {
                    findViewById<TextView>(R.id.batteryVoltageTextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(this, R.drawable.battery_icon_xml),
                        null, null, null
                    )
                }
            }
        }

        // Each ECG sample comes with a channel index and a timestamp; the index must name one of
        // the lists built in _initializeGraphs.
        ZiveBluetoothManager.instance.requestECGData { ecgValue, ecgValueIndex, ecgValueTimestamp ->
            // Backfill latest value from previous value to try to fix timing errors for this current data
            var previousValueIndex = this._ecgData[ecgValueIndex].size - 1
            var latestTimestamp = ecgValueTimestamp

            val minErrorThreshold = ZiveBluetoothManager.ecgDataRate - 1
            // Walking back from the newest stored point, each point whose timestamp plus the
            // threshold exceeds the running timestamp is rewritten to the running timestamp minus
            // the threshold. With a threshold of 3, stored times 100 and 101 and a new time 102:
            // 101 + 3 > 102, so 101 becomes 99; then 100 + 3 > 99, so 100 becomes 96, and the loop
            // stops at the start of the list. The new sample keeps its own timestamp of 102.
            while (previousValueIndex >= 0 && ((_ecgData[ecgValueIndex][previousValueIndex].timestamp + minErrorThreshold) > latestTimestamp)) {
                latestTimestamp -= minErrorThreshold
                _ecgData[ecgValueIndex][previousValueIndex] = GraphPoint(_ecgData[ecgValueIndex][previousValueIndex].value, latestTimestamp)

                previousValueIndex -= 1
            }

            // Magic numbers for decoding the voltage of this value (2.5V reference)...
            val adcFullScaleCode: Double = 8388608.0 // 2^23

            // The raw code is centred on half of full scale, scaled by 2 * 2.5 over full scale,
            // divided by 3.5 and turned into millivolts. A code of 4194304 gives 0 mV, and 8388608
            // gives 2.5 / 3.5 * 1000, about 714.3 mV.
            val ecgVoltageMillivolts: Double = (((ecgValue.toDouble() - (adcFullScaleCode / 2)) * 2.0 * 2.5) / adcFullScaleCode) / 3.5 * 1000

            _ecgData[ecgValueIndex].add(GraphPoint(ecgVoltageMillivolts, ecgValueTimestamp))

            // Every converted sample goes to the session started in the mode callback, tagged with
            // its channel.
            ServerStorageManager.instance.appendValueToCurrentSession(ServerECGValueEntry(ecgVoltageMillivolts, ecgValueTimestamp, ecgValueIndex))

            if (0 == ecgValueIndex) {
                totalDataEntriesReceived += 1uL
            }

            // TODO - Cache latest data values here so no problematic data mixups between channels / and out of bound errors occur (very significant, high priority)
            if (1 == _ecgData.size) {
                // TODO - Channel 1 data only, skip all UI calls if not visible to speed up
                if (0 == ecgValueIndex && null != findViewById<GraphViewContainer>(R.id.graphViewContainer)) {
                    // With a single channel list, only channel 0 is redrawn, into graph slot 0,
                    // and its whole list is passed on each sample.
                    findViewById<GraphViewContainer>(R.id.graphViewContainer)!!.passGraphDataset(_ecgData[ecgValueIndex], 0)
                }
            } else if (3 == _ecgData.size) {
                if (null != findViewById<GraphViewContainer>(R.id.graphViewContainer)) {
                    // With three lists, each sample redraws the graph slot that matches its
                    // channel index.
                    findViewById<GraphViewContainer>(R.id.graphViewContainer)!!.passGraphDataset(_ecgData[ecgValueIndex], ecgValueIndex)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.connected_device_menu, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The about item opens AboutDeviceActivity; any other item falls through to the default
        // handling.
        if (item.itemId == R.id.action_about) {
            val aboutDeviceIntent = Intent(this, AboutDeviceActivity::class.java)
            startActivity(aboutDeviceIntent)

            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
