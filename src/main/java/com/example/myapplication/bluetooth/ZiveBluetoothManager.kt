/*
 * Runs a BLE link to one ECG peripheral: connect opens a GATT client with
 * bleGattConnectionCallback, which starts service discovery on connection and then finds
 * characteristics in the vendor, heart-rate and device-information services. Every read and write
 * goes through actionQueue, and _processActionQueue sends one at a time. The read and write
 * callbacks remove the head only on success, clear actionQueueWaitingForResponse and send the next
 * action. Requests made before discovery are kept in the queued flags and acted on once the
 * characteristics are found, and read strings are cached so later requests can be answered at
 * once. _reset clears the connection state on disconnect but keeps the listeners.
 */
package com.example.myapplication.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Every field below describes one device at a time: connect overwrites connectionBluetoothDevice
 * with the newest device instead of adding a second link.
 */
class ZiveBluetoothManager {
    /**
     * True from the first connected event until _reset; the callback uses it to ignore repeated
     * connected events.
     */
    var isConnected = false
        private set
    /**
     * Kept across connections and never cleared by _reset, so later connect calls and the
     * status-133 retry can reuse it.
     */
    private var savedApplicationContext: Context? = null
    private var connectionBluetoothDevice: BluetoothDevice? = null // is set when a connection is initiated && cleared on disconnect.
    /**
     * The GATT client of the current link, set in the connected branch. Every queued action is
     * sent through it, and the queue waits while it is null. _reset leaves it set, which lets
     * disconnect() still reach it after resetting.
     */
    private var connectedBLEGatt: BluetoothGatt? = null
    private var connectedBLEGattService: BluetoothGattService? = null

    // BLE services and characteristics
    private var connectedBLEGattECGCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Looked up with the same UUID as the timestamp and serial-number characteristics below, so
     * after discovery these three fields point to one characteristic.
     */
    private var connectedBLEGattECGModeCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattBatteryCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattTimestampCharacteristic: BluetoothGattCharacteristic? = null // writeCharacteristic
    private var connectedBLEGattSerialNumberSetCharacteristic: BluetoothGattCharacteristic? = null // writeCharacteristic
    private var connectedBLEGattStandardHeartRateService: BluetoothGattService? = null
    private var connectedBLEGattStandardHeartRateCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationService: BluetoothGattService? = null
    private var connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationModelNumberCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationModelSerialCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic: BluetoothGattCharacteristic? = null
    private var connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic: BluetoothGattCharacteristic? = null

    // current Device BLE Characteristic values
    private var connectedBLEManufacturerName: String? = null
    private var connectedBLEModelNumber: String? = null
    private var connectedBLEModelSerial: String? = null
    private var connectedBLEHardwareRevision: String? = null
    private var connectedBLEFirmwareRevision: String? = null

    // listeners
    private var onConnectedListener: (() -> Unit)? = null
    private var onECGDataReceivedListener: ((UInt, Int, Long) -> Unit)? = null // data value, graph ID, UNIX time in ms -> Long
    private var onECGModeValueReceivedListener: ((UInt) -> Unit)? = null
    private var onHeartRateDataReceivedListener: ((Pair<Int, SensorContactStatus>) -> Unit)? = null // HR value (Int), Sensor Contact status
    private var onBatteryVoltageDataReceivedListener: ((Int) -> Unit)? = null
    private var onStandardDeviceInformationManufacturerNameReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationModelNumberReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationModelSerialReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationHardwareRevisionReceivedListener: ((String) -> Unit)? = null
    private var onStandardDeviceInformationFirmwareRevisionReceivedListener: ((String) -> Unit)? = null
    private var onDisconnectedListener: ((BluetoothDevice) -> Unit)? = null

    // some characteristics can be known and used only after a short delay from the connection onset. This Boolean helps us keep their reference to be used later on.
    private var queuedECGDataRequest: Boolean = false
    private var queuedHeartRateDataRequest: Boolean = false
    // current characteristics value + data
    private var connectedDeviceECGMode: UInt? = null // used to decode incoming ECG packets
    private var actionQueue: ArrayList<Pair<ActionType,Any>> = ArrayList() // helps us maintain the current queue of bluetooth actions that need to be executed in turn
    private var actionQueueWaitingForResponse = false // helps us track if the last action in the queue has received a proper response from the BLE peer device
    private var batteryVoltageReadTimer: Timer? =
        null // reads battery voltage data at set intervals
    /**
     * Public and mutable; this class sets it to unknown and never reads or changes it afterwards.
     */
    var firmwareUpdateStatus = FirmwareUpdateStatus.unknown

    /**
     * Stores the device so the callbacks can tell a live request from a cancelled one, then opens
     * a GATT client with autoConnect false, a direct connection attempt. All progress arrives
     * later in bleGattConnectionCallback. Example: connect(device, context) saves the context, a
     * later connect(device) reuses it, and a first call without a context only logs and returns.
     */
    fun connect(bluetoothDevice: BluetoothDevice, applicationContext: Context? = null) {
        // The user is required to pass the application's context to this class' connect function at the first connection attempt; on further attempts it only needs
        // to pass the BluetoothDevice object for connection, as the context has been saved by then.
        if (applicationContext != null) {
            savedApplicationContext = applicationContext
        }
        if (savedApplicationContext == null) {
            Log.e("Zive", "ZiveBluetoothManager connect initiated without a valid Context. Connection stopped.")
            return
        }
        connectionBluetoothDevice = bluetoothDevice
        connectionBluetoothDevice!!.connectGatt(savedApplicationContext, false, bleGattConnectionCallback)
    }


    /**
     * Neither closes nor disconnects a pending client. The effect comes later: the connected
     * branch sees a null device and calls gatt.disconnect, and the following disconnected event
     * reports gatt.device to the disconnect listener. On a status-133 event the ?. call finds no
     * device, so no retry starts.
     */
    fun cancelConnectionRequest() {
        //  once the BluetoothDevice object is cleared here, a connection that completes afterwards is disconnected right away,
        //  and the connected callback is not fired.
        if (connectionBluetoothDevice != null) {
            connectionBluetoothDevice = null
        }
    }


    /**
     * _reset runs first, so the queue, timer and cached values are gone before the link drops. The
     * STATE_DISCONNECTED callback then closes the client and, with the device already null, passes
     * gatt.device to the disconnect listener.
     */
    fun disconnect() {
        _reset()
        connectedBLEGatt?.disconnect()
    }


    /**
     * One-shot: the connected branch invokes it and then clears it, so each connection needs a new
     * registration. It fires before discovery has set any characteristic reference, so request
     * calls made inside it take the queued paths.
     */
    fun setOnConnectedListener(listener: () -> Unit) {
        onConnectedListener = listener
    }


    /**
     * Replaces any earlier ECG listener. Data reaches the listener only after the ECG mode has
     * also been read, because onCharacteristicChanged drops packets while connectedDeviceECGMode
     * is null.
     */
    fun requestECGData(listener: (UInt, Int, Long) -> Unit) {
        // we forward incoming ECG data to the listener.
        onECGDataReceivedListener = listener

        if (connectedBLEGattECGCharacteristic != null) {
            _enableECGNotification()
        } else {
            queuedECGDataRequest = true
        }
    }


    /**
     * One-shot in both paths: a known mode is delivered at once and the listener dropped;
     * otherwise the next mode read in onCharacteristicRead delivers it and clears it. Only one
     * waiting listener is kept, so a second call before that read replaces the first.
     */
    fun requestECGModeValue(listener: (UInt) -> Unit) {
        onECGModeValueReceivedListener = listener
        if (connectedDeviceECGMode != null) {
            listener(connectedDeviceECGMode!!)
            onECGModeValueReceivedListener = null
        }
    }


    /**
     * Same queued pattern as requestECGData, keyed on the heart-rate characteristic. The listener
     * receives every notification until replaced; _reset does not clear it.
     */
    fun requestHeartRateData(listener: (Pair<Int, SensorContactStatus>) -> Unit) {
        onHeartRateDataReceivedListener = listener

        if (connectedBLEGattStandardHeartRateCharacteristic != null) {
            _enableHeartRateNotification()
        } else {
            queuedHeartRateDataRequest = true
        }
    }


    /**
     * The timer is created once, and later calls only swap the listener. The first tick is 10,000
     * ms after the call, then one every 10,000 ms. A tick before discovery enqueues nothing. The
     * task runs on the Timer's own thread and adds to the same actionQueue the GATT callbacks use.
     * _reset cancels the timer, so after a reconnect this method must be called again for periodic
     * reads.
     */
    fun requestBatteryVoltageData(listener: (Int) -> Unit) {
        // the battery characteristic is read repeatedly, so we set up a timer that queues its reading at fixed intervals.
        onBatteryVoltageDataReceivedListener = listener
        if (batteryVoltageReadTimer == null) {
            batteryVoltageReadTimer = Timer()
            batteryVoltageReadTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (connectedBLEGattBatteryCharacteristic != null) {
                        _addActionToQueue(ActionType.readCharacteristic,connectedBLEGattBatteryCharacteristic!!)
                    }

                }
            }, 10000, 10000)
        }
    }


    /**
     * The five device-information getters share one pattern: the listener is stored and, if a read
     * has cached the value, also called at once. In that case it stays registered, so the read
     * made during the next service discovery calls it again and only then clears it.
     */
    fun requestDeviceInformation_ManufacturerName(listener: (String) -> Unit) {
        onStandardDeviceInformationManufacturerNameReceivedListener = listener
        if (connectedBLEManufacturerName != null) {
            listener(connectedBLEManufacturerName!!)
        }
    }


    fun requestDeviceInformation_ModelNumber(listener: (String) -> Unit) {
        onStandardDeviceInformationModelNumberReceivedListener = listener
        if (connectedBLEModelNumber != null) {
            listener(connectedBLEModelNumber!!)
        }
    }


    fun requestDeviceInformation_ModelSerial(listener: (String) -> Unit) {
        onStandardDeviceInformationModelSerialReceivedListener = listener
        if (connectedBLEModelSerial != null) {
            listener(connectedBLEModelSerial!!)
        }
    }


    fun requestDeviceInformation_HardwareRevision(listener: (String) -> Unit) {
        onStandardDeviceInformationHardwareRevisionReceivedListener = listener
        if (connectedBLEHardwareRevision != null) {
            listener(connectedBLEHardwareRevision!!)
        }
    }


    fun requestDeviceInformation_FirmwareRevision(listener: (String) -> Unit) {
        onStandardDeviceInformationFirmwareRevisionReceivedListener = listener
        if (connectedBLEFirmwareRevision != null) {
            listener(connectedBLEFirmwareRevision!!)
        }
    }


    /**
     * True only after onServicesDiscovered found this characteristic; _reset sets it back to null,
     * so it is false before discovery and after a disconnect.
     */
    fun isDeviceInformation_FirmwareRevisionCharacteristicAvailable(): Boolean {
        return (connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic != null)
    }


    /**
     * Because the serial-number UUID equals the mode UUID, this is true exactly when the same
     * discovery also found the mode characteristic.
     */
    fun isSerialNumberSetCharacteristicAvailable(): Boolean {
        return (connectedBLEGattSerialNumberSetCharacteristic != null)
    }


    /**
     * One-shot: the disconnected branch calls it once and clears it, so it must be set again for
     * every connection; passing null removes it.
     */
    fun onDisconnected(listener: ((BluetoothDevice) -> Unit)?) {
        onDisconnectedListener = listener
    }


    /**
     * Empty before connect, after cancelConnectionRequest and after any _reset, since all three
     * leave connectionBluetoothDevice null.
     */
    val connectedDeviceMacAddressString: String
        get() = if (connectionBluetoothDevice != null) {connectionBluetoothDevice!!.address} else {""}


    val connectedBluetoothDevice: BluetoothDevice?
        get () {
        return connectionBluetoothDevice
    }


    /**
     * Precondition: the serial-number characteristic has been discovered, else the !! throws. A
     * string that is not a decimal Int, such as "12a", makes parseInt throw before anything is
     * queued, and "0012" parses to 12, so leading zeros do not reach the encoder.
     */
    fun updateSerialNumber(newSerialNumber: String) {
        val newSerialNumberValueAsInteger = Integer.parseInt(newSerialNumber)
        val bleSerialNumberBytes = ZiveBluetoothSerialNumberEncoder(newSerialNumberValueAsInteger).encode()
        _addActionToQueue(ActionType.writeCharacteristic, Pair(connectedBLEGattSerialNumberSetCharacteristic!!, bleSerialNumberBytes))
    }


    /**
     * Two steps: setCharacteristicNotification routes the characteristic's notifications to
     * onCharacteristicChanged locally, and writing ENABLE_NOTIFICATION_VALUE to its first
     * descriptor asks the peripheral to send them. Only the descriptor write goes through the
     * queue; its value is set on the descriptor object here, before queuing.
     */
    private fun _enableECGNotification() {
        if (connectedBLEGatt == null) {
            return
        }
        if (connectedBLEGattECGCharacteristic != null) {
            connectedBLEGatt?.setCharacteristicNotification(connectedBLEGattECGCharacteristic, true)
            val ecgCharacteristicDescriptor = connectedBLEGattECGCharacteristic?.descriptors?.get(0)
            if (ecgCharacteristicDescriptor != null) {
                ecgCharacteristicDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                _addActionToQueue(ActionType.writeDescriptor,ecgCharacteristicDescriptor)
            } else {Log.e("Zive","error enabling ECG notification (descriptor could not be acquired)!")}
        }
    }


    /**
     * Same two steps as _enableECGNotification, applied to the heart-rate measurement
     * characteristic.
     */
    private fun _enableHeartRateNotification() {
        if (connectedBLEGatt == null) {
            return
        }
        if (connectedBLEGattStandardHeartRateCharacteristic !=null) {
            connectedBLEGatt?.setCharacteristicNotification(connectedBLEGattStandardHeartRateCharacteristic, true)
            val heartRateCharacteristicDescriptor = connectedBLEGattStandardHeartRateCharacteristic?.descriptors?.get(0)
            if (heartRateCharacteristicDescriptor != null) {
                heartRateCharacteristicDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                _addActionToQueue(ActionType.writeDescriptor,heartRateCharacteristicDescriptor)
            } else {
                Log.e("Zive", "error enabling Heart Rate notification (descriptor could not be acquired)!")
            }
        }
    }


    /**
     * Called from onServicesDiscovered only after the timestamp characteristic was found, so the
     * !! holds there. Integer division drops the milliseconds: 12,345 ms becomes 12 s.
     */
    private fun _sendTimestamp() {
        // UNIX time in seconds
        val timestamp = (System.currentTimeMillis()/1000)
        val timestampData = ZiveBluetoothTimestampEncoder(timestamp).encode()
        _addActionToQueue(ActionType.writeCharacteristic, Pair(connectedBLEGattTimestampCharacteristic!!, timestampData))
    }


    /**
     * Appends at the tail and tries to send at once; if an action is already in flight it only
     * appends, and a later callback sends it. Duplicates are kept: two battery ticks before one
     * answer queue two reads.
     */
    private fun _addActionToQueue(actionType: ActionType, actionObject: Any) {
        actionQueue.add(Pair(actionType,actionObject))
        _processActionQueue()
    }


    /**
     * Sends the head but leaves it in the queue until its callback removes it. The flag is set
     * before the GATT call, so at most one action is in flight. An empty queue or missing client
     * returns with the flag still false, so the next _addActionToQueue tries again.
     */
    private fun _processActionQueue(){
        // we only begin processing the queue if it isn't already being processed (actionQueueWaitingForResponse is set to false by the BLE read/write callbacks)
        if (!actionQueueWaitingForResponse) {
            if (actionQueue.size == 0) { return }
            if (connectedBLEGatt == null) { return }

            val nextQueueObject = actionQueue[0]
            actionQueueWaitingForResponse = true
            when (nextQueueObject.first) {
                ActionType.readCharacteristic -> connectedBLEGatt?.readCharacteristic(nextQueueObject.second as BluetoothGattCharacteristic) // (R)
                ActionType.writeDescriptor -> connectedBLEGatt?.writeDescriptor(nextQueueObject.second as BluetoothGattDescriptor) // (W)
                // The bytes travel with the queued write and are set only as it is sent: the mode,
                // timestamp and serial number share one characteristic, whose value a read answer
                // replaces.
                ActionType.writeCharacteristic -> (nextQueueObject.second as Pair<*, *>).let { (characteristic, bytes) ->
                    (characteristic as BluetoothGattCharacteristic).value = bytes as ByteArray
                    connectedBLEGatt?.writeCharacteristic(characteristic) // (W)
                }
            }
        }
    }


    /**
     * Receives every GATT event for clients opened by this class, including a client reopened
     * after status 133. The queue depends on each read or write it sends being answered here.
     */
    val bleGattConnectionCallback = object: BluetoothGattCallback()  {
        // Branch order matters: STATE_CONNECTED is tested before status, and status 133 before
        // STATE_DISCONNECTED. So a disconnect reported with status 133 retries the connection and
        // runs neither _reset nor the disconnect listener.
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d("Zive", "connection state changed to ${status}.")
            when {
                newState == BluetoothGatt.STATE_CONNECTED -> {
                    if (isConnected) {return} // ignore repeated connected-state callbacks

                    // the connection request was cancelled meanwhile: we just abort the connection cleanly,
                    // and we don't request any characteristic values/notifications from the peripheral.
                    if (connectionBluetoothDevice == null) {
                        gatt.disconnect()
                        return
                    }

                    // Set before discovery starts so a repeated connected event stops at the guard
                    // above; the discovery result arrives later in onServicesDiscovered.
                    isConnected = true
                    gatt.discoverServices()
                    connectedBLEGatt = gatt
                    onConnectedListener?.invoke()
                    onConnectedListener = null
                }
                // Example: status 133 with newState STATE_DISCONNECTED closes this client and,
                // while a device is still held, opens a new one with this same callback object.
                133 == status -> {
                    Log.d("Zive", "connection state changed to 133. Trying to reconnect...")
                    // the failed client is closed, then we simply start another connection attempt
                    gatt.close()
                    connectionBluetoothDevice?.connectGatt(savedApplicationContext, false, this)
                }
                // Captures the device before _reset clears it, so the one-shot listener can still
                // be told which device went away.
                newState == BluetoothGatt.STATE_DISCONNECTED -> {
                    Log.d("Zive", "connection state changed to STATE_DISCONNECTED.")
                    gatt.close()
                    val disconnectedBluetoothDevice = connectionBluetoothDevice
                    _reset()
                    // When the device was already cleared, for example after disconnect() or
                    // cancelConnectionRequest, the GATT object still tells which device went away.
                    onDisconnectedListener?.invoke(disconnectedBluetoothDevice ?: gatt.device)
                    onDisconnectedListener = null
                }
                else -> {
                    Log.e("Zive", "unknown connection state change occured (status ${status}, newState ${newState})!")
                }
            }
        }

        // Looks up the three services independently and enqueues start-up actions in this order:
        // ECG descriptor write if an ECG request was waiting, mode read, battery read, timestamp
        // write, heart-rate descriptor write if waiting, then the five device-information reads. A
        // missing service or characteristic is only logged, and the rest are still set up.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt != null) {
                    connectedBLEGattService = gatt.getService(ZIVE_SERVICE)

                    if (connectedBLEGattService != null) {
                        connectedBLEGattECGCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_ECG_CHARACTERISTIC)
                        if (connectedBLEGattECGCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG characteristic)!")
                        } else {
                             if (queuedECGDataRequest) {
                                queuedECGDataRequest = false
                                _enableECGNotification()
                            }
                        }
                        // knowing the mode is necessary for decoding the incoming ECG data
                        connectedBLEGattECGModeCharacteristic = connectedBLEGattService?.getCharacteristic(
                            ZIVE_ECG_MODE_CHARACTERISTIC)
                        if (connectedBLEGattECGModeCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE ECG MODE characteristic)!")
                        } else {
                            // Queued after any pending ECG descriptor write, so notifications may
                            // start before the mode is known; onCharacteristicChanged drops those
                            // packets.
                            _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattECGModeCharacteristic!!)
                        }
                        connectedBLEGattBatteryCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_BATTERY_CHARACTERISTIC)
                        if (connectedBLEGattBatteryCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Battery characteristic)!")
                        } else {
                             // Read once right after discovery, ahead of the first timer tick; the
                             // answer reaches a listener only if requestBatteryVoltageData has
                             // been called.
                             _addActionToQueue(ActionType.readCharacteristic,connectedBLEGattBatteryCharacteristic!!)
                        }

                        // Same UUID as the mode characteristic, so this resolves to the same
                        // characteristic object, and the timestamp write goes to the
                        // characteristic whose read was queued above.
                        connectedBLEGattTimestampCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_TIMESTAMP_CHARACTERISTIC)
                        if (connectedBLEGattTimestampCharacteristic == null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE timestamp characteristic)!")
                        } else {
                            _sendTimestamp()
                        }
                        connectedBLEGattSerialNumberSetCharacteristic = connectedBLEGattService?.getCharacteristic(ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC)
                        if (connectedBLEGattSerialNumberSetCharacteristic == null) {
                            Log.e("Zive","error discovering services (cannot acquire ZIVE serial number set characteristic)!")
                        }
                    }
                    else {
                        Log.e("Zive", "error discovering services (cannot acquire ZIVE service)!")
                    }

                    // First, we save reference to any heart rate characteristics/descriptors
                    connectedBLEGattStandardHeartRateService = gatt.getService(ZIVE_STANDARD_HEART_RATE_SERVICE)
                    if (connectedBLEGattStandardHeartRateService != null) {
                        //0x2A37
                        connectedBLEGattStandardHeartRateCharacteristic = connectedBLEGattStandardHeartRateService!!.getCharacteristic(ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC)
                        if (connectedBLEGattStandardHeartRateCharacteristic == null) {
                            Log.e("Zive","error discovering services (cannot acquire standard heart rate characteristic 0x2A37)!")
                        } else {
                            if (queuedHeartRateDataRequest) {
                                queuedHeartRateDataRequest = false
                                _enableHeartRateNotification()
                            }
                        }
                    } else {
                        Log.d("Zive","error discovering services (cannot acquire standard heart rate service 0x180D)!")
                    }

                    // Secondly, we also save reference to any standard device information characteristics
                    connectedBLEGattStandardDeviceInformationService = gatt.getService(ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE)
                    // Each characteristic found here is read once; onCharacteristicRead caches the
                    // string and answers any waiting listener.
                    if (connectedBLEGattStandardDeviceInformationService != null) {
                        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic = connectedBLEGattStandardDeviceInformationService!!.getCharacteristic(
                            ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic==null) {
                            Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Manufacturer Name characteristic)!")
                        } else { _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic!!) }

                        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic = connectedBLEGattStandardDeviceInformationService!!.getCharacteristic( ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationModelNumberCharacteristic==null) { Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Model Number characteristic)!")} else { _addActionToQueue(ActionType.readCharacteristic, connectedBLEGattStandardDeviceInformationModelNumberCharacteristic!!) }

                        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic = connectedBLEGattStandardDeviceInformationService!!.getCharacteristic( ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationModelSerialCharacteristic==null) { Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Model Serial characteristic)!") } else {
                            _addActionToQueue(ActionType.readCharacteristic,connectedBLEGattStandardDeviceInformationModelSerialCharacteristic!!)
                        }
                        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic = connectedBLEGattStandardDeviceInformationService!!.getCharacteristic( ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic==null) { Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Hardware Revision characteristic)!") } else { _addActionToQueue(ActionType.readCharacteristic,connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic!!)
                        }
                        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic = connectedBLEGattStandardDeviceInformationService!!.getCharacteristic( ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC)
                        if (connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic==null) { Log.e("Zive", "error discovering services (cannot acquire ZIVE Device Information, Firmware Revision characteristic)!")} else {_addActionToQueue(ActionType.readCharacteristic,connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic!!)}
                    }
                } else {
                    Log.e("Zive", "error discovering services (gatt object is null)!")
                }
            } else {
                Log.e("Zive","error discovering services!")
            }
        }

        // Matches the answered characteristic against the stored references in the order below.
        // Because the mode, timestamp and serial references are one characteristic, any read of it
        // lands in the mode branch. Example: a mode byte of 3 becomes connectedDeviceECGMode 3u,
        // reaches a waiting mode listener, and that listener is cleared.
        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic!= null) {
                    // firstly, ECG Mode characteristic
                    if (characteristic == connectedBLEGattECGModeCharacteristic) {
                        // One unsigned byte at offset 0, so the mode ranges from 0 to 255.
                        val modeValue: UInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).toUInt()
                        Log.d("Zive", "modeValue $modeValue")
                        connectedDeviceECGMode = modeValue
                        onECGModeValueReceivedListener?.invoke(modeValue)

                        onECGModeValueReceivedListener = null
                    }

                    // secondly, Battery Level characteristic
                    else if (characteristic == connectedBLEGattBatteryCharacteristic) {
                        if (onBatteryVoltageDataReceivedListener != null) {
                            // FORMAT_UINT16 reads two bytes little-endian from offset 0: bytes
                            // 0x10, 0x0E give 0x0E10 = 3600. The value is passed on as Int with no
                            // scaling.
                            val batteryValue: UInt = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0).toUInt()
                            Log.d("Zive", "battery value $batteryValue")
                            onBatteryVoltageDataReceivedListener?.invoke(batteryValue.toInt())
                            // note : we do not clear this onBatteryDataListener immediately because this characteristic value is checked in intervals (10s).
                        }
                    }

                    // thirdly, all remaining standard device information characteristics
                    else if (characteristic == connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic) {
                        // getStringValue(0) decodes the whole value from offset 0. It is cached
                        // before the listener runs, so later requests can be answered without a
                        // read.
                        connectedBLEManufacturerName = characteristic.getStringValue(0)
                        if (onStandardDeviceInformationManufacturerNameReceivedListener!=null) {
                            onStandardDeviceInformationManufacturerNameReceivedListener!!.invoke(connectedBLEManufacturerName!!)
                            onStandardDeviceInformationManufacturerNameReceivedListener = null
                        }
                    }

                    else if (characteristic == connectedBLEGattStandardDeviceInformationModelNumberCharacteristic) {
                        connectedBLEModelNumber = characteristic.getStringValue(0)
                        if (onStandardDeviceInformationModelNumberReceivedListener != null) {
                            onStandardDeviceInformationModelNumberReceivedListener!!.invoke(connectedBLEModelNumber!!)
                            onStandardDeviceInformationModelNumberReceivedListener = null
                        }
                    }

                    else if (characteristic == connectedBLEGattStandardDeviceInformationModelSerialCharacteristic) {
                        connectedBLEModelSerial = characteristic.getStringValue(0)
                        if (onStandardDeviceInformationModelSerialReceivedListener != null) {
                            onStandardDeviceInformationModelSerialReceivedListener!!.invoke(connectedBLEModelSerial!!)
                            onStandardDeviceInformationModelSerialReceivedListener = null
                        }
                    }

                    else if (characteristic == connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic) {
                        connectedBLEHardwareRevision = characteristic.getStringValue(0)
                        if (onStandardDeviceInformationHardwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationHardwareRevisionReceivedListener!!.invoke(connectedBLEHardwareRevision!!)
                            onStandardDeviceInformationHardwareRevisionReceivedListener = null
                        }
                    }

                    else if (characteristic == connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic) {
                        connectedBLEFirmwareRevision = characteristic.getStringValue(0)
                        if (onStandardDeviceInformationFirmwareRevisionReceivedListener != null) {
                            onStandardDeviceInformationFirmwareRevisionReceivedListener!!.invoke(connectedBLEFirmwareRevision!!)
                            onStandardDeviceInformationFirmwareRevisionReceivedListener = null
                        }
                    }
                } else {
                    Log.e("Zive", "onCharacteristicRead error, characteristic is null!")
                }

                // The head of the queue is removed only on success (an answer arriving after
                // _reset finds it empty). On failure the same action stays first and is sent
                // again by the _processActionQueue call below.
                actionQueue.removeFirstOrNull()
            } else {
                if (characteristic != null) {Log.d("Zive", "onCharacteristicRead failed! (characteristic ${characteristic.uuid})")}
                else {Log.d("Zive","onCharacteristicRead failed! (characteristic unknown)")}
            }

            // Cleared on both outcomes so the queue moves on; without this the queue would stall
            // at its current head.
            actionQueueWaitingForResponse = false
            _processActionQueue()
        }


        // Dispatches by UUID, not by stored reference. The arrival time is taken once per packet
        // and shared by every value in it.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)
            val currentTimeInMilliseconds = Date().time
            // handle ECG or Heart Rate data depending on characteristic
            if (characteristic != null) {
                if (characteristic.uuid == ZIVE_ECG_CHARACTERISTIC) {
                    // check if ECG was expecting any data in the first place, and if the ECG mode needed for decoding is known.
                    if (onECGDataReceivedListener == null || connectedDeviceECGMode == null) { return }
                    // parse and handle incoming ECG data as needed...
                    val encodedData = characteristic.value

                    // The outer index of the decoded result becomes the graph ID passed to the
                    // listener; each inner list holds that graph's values, and its last value is
                    // stamped with the arrival time.
                    val decodedData = ZiveBluetoothECGPacketDecoder(encodedData,
                                                                    connectedDeviceECGMode!!).decode()
                   for (graphID in decodedData.indices) {
                       val decodedGraphData = decodedData[graphID]
                        for (valueIndex in decodedGraphData.indices) {
                            // onECGDataReceivedListener event requires us to pass not only the new ECG data, but also the generation timestamp. We can calculate fairly closely.
                            val fabricatedTimestampOfDataValue = currentTimeInMilliseconds - (ecgDataRate*(decodedGraphData.size-1-valueIndex))
                            onECGDataReceivedListener?.invoke(decodedGraphData[valueIndex], graphID, fabricatedTimestampOfDataValue)
                        }
                   }
                }

                else if (characteristic.uuid == ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC) {
                    // if Heart Rate Data Listener is no longer valid, don't waste resources on handling new data
                    if (onHeartRateDataReceivedListener == null) {return}
                    // parse and handle incoming Heart Rate data accordingly...
                    val encodedData = characteristic.value
                    // The first element of the decoded pair is passed on as the heart-rate value;
                    // the second is matched below.
                    val decodedData = HeartRatePacketDecoder(encodedData).decode()
                    var sensorContactStatus: SensorContactStatus = SensorContactStatus.notSupported
                    // Only 0x02 and 0x03 map to a contact state; any other value keeps
                    // notSupported.
                    when (decodedData.second) {
                        0x02 -> sensorContactStatus = SensorContactStatus.noContact
                        0x03 -> sensorContactStatus = SensorContactStatus.contactDetected
                    }
                    onHeartRateDataReceivedListener?.invoke(Pair(decodedData.first, sensorContactStatus))
                }
            } else {Log.e("Zive","onCharacteristicChanged error, app receiver not ready to receive incoming data!")
            }
        }


        // Completes queued writeCharacteristic actions under the same rule as reads: the head is
        // removed only on success, and the flag is cleared either way, so the next action, or the
        // same one again, is sent.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                var debugMsg = "onCharacteristicWrite (status: $status"
                if (characteristic != null) {debugMsg += ", uuid: ${characteristic.uuid})"} else {debugMsg += ")"}
                Log.d("Zive", debugMsg)
                actionQueue.removeFirstOrNull()
            } else {
                Log.d("Zive", "onCharacteristicWrite failed!")
            }
            actionQueueWaitingForResponse = false
            _processActionQueue()
        }


        // Only logs: no ActionType issues descriptor reads, so this callback never completes a
        // queued action and leaves the queue alone.
        override fun onDescriptorRead(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            Log.d("Zive", "onDescriptorRead")
            super.onDescriptorRead(gatt, descriptor, status)
        }


        // Completes the notification-enabling writes queued by the two enable methods; after a
        // failed write the same descriptor write is sent again.
        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                var debugMsg = "onDescriptorWrite (status: $status"
                if (descriptor != null) {debugMsg += ", uuid: ${descriptor.uuid})"} else {debugMsg += ")"}
                Log.d("Zive", debugMsg)
                actionQueue.removeFirstOrNull()
            } else {
                Log.d("Zive", "onDescriptorWrite failed!")
            }
            actionQueueWaitingForResponse = false

            _processActionQueue()
        }
    }


    /**
     * Called by disconnect() and by the disconnected branch of the callback. It clears the device,
     * flags, queue, mode, cached strings and the references listed here, but leaves the GATT
     * client reference and the registered listeners in place.
     */
    private fun _reset() {
        isConnected = false
        connectionBluetoothDevice = null
        connectedBLEGattECGCharacteristic = null
        connectedBLEGattStandardHeartRateCharacteristic = null
        connectedBLEGattBatteryCharacteristic = null
        connectedBLEGattTimestampCharacteristic = null
        connectedBLEGattStandardDeviceInformationService = null
        connectedBLEGattStandardDeviceInformationManufacturerNameCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelNumberCharacteristic = null
        connectedBLEGattStandardDeviceInformationModelSerialCharacteristic = null
        connectedBLEGattStandardDeviceInformationHardwareRevisionCharacteristic = null
        connectedBLEGattStandardDeviceInformationFirmwareRevisionCharacteristic = null
        queuedECGDataRequest = false
        queuedHeartRateDataRequest = false
        actionQueue.clear()
        actionQueueWaitingForResponse = false // not strictly necessary but for sake of clarity here
        // With the mode cleared, ECG notifications are dropped until the next connection reads the
        // mode again.
        connectedDeviceECGMode = null
        connectedBLEManufacturerName = null
        connectedBLEModelNumber= null
        connectedBLEModelSerial= null
        connectedBLEHardwareRevision= null
        connectedBLEFirmwareRevision= null

        // note: we leave intact any listener objects (onECGDataReceivedListener etc etc), but they will be reset when/if the app attempts again at reading their respective values
        if (batteryVoltageReadTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is nulled to let
            // requestBatteryVoltageData create a new one.
            batteryVoltageReadTimer!!.cancel()
            batteryVoltageReadTimer = null
        }

    }


    /**
     * Tells _processActionQueue how to cast the queued object: a characteristic for reads, a
     * descriptor for descriptor writes, and a Pair of characteristic and ByteArray for
     * characteristic writes.
     */
    enum class ActionType {
        readCharacteristic, // (R)
        writeDescriptor, // (W)
        writeCharacteristic // (W)
    }

    /**
     * Sent with each heart-rate value; notSupported is also the result for any unmatched code.
     */
    enum class SensorContactStatus {
        notSupported,
        noContact,
        contactDetected
    }


    enum class FirmwareUpdateStatus {
        unknown,
        inProgress
    }


    /**
     * instance is created once, with the companion, as a shared instance; the constructor stays
     * public, so separate instances with their own state can still be created.
     */
    companion object {
        // the public reference to the singleton-instance of this class
        val instance = ZiveBluetoothManager()

        // GATT Service and Characteristic UUIDs ZIVE-specific
        val ZIVE_SERVICE = UUID.fromString("b83d4223-8cc7-4689-c94c-69378484ad8e")
        val ZIVE_ECG_CHARACTERISTIC = UUID.fromString("00004224-0000-1000-8000-00805f9b34fb")
        val ZIVE_ECG_MODE_CHARACTERISTIC = UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")
        val ZIVE_BATTERY_CHARACTERISTIC = UUID.fromString("00004226-0000-1000-8000-00805f9b34fb")
        /**
         * Same UUID string as the mode constant, and so is the serial-number constant below; all
         * three lookups therefore return one characteristic.
         */
        val ZIVE_TIMESTAMP_CHARACTERISTIC = UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")
        val ZIVE_SERIAL_NUMBER_SET_CHARACTERISTIC = UUID.fromString("00004225-0000-1000-8000-00805f9b34fb")

        // GATT PUBLIC Service and Characteristic UUIDs
        var ZIVE_STANDARD_HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB")
        var ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB")

        /**
         * 5 ms per value is 200 values per second; it is used only to back-date the values inside
         * an ECG packet.
         */
        val ecgDataRate = 5 // ms between two ECG values
    }

}
