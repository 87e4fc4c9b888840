/*
 * Stand-in for the Bluetooth LE ECG chest device: a plain simulated peripheral, not a rebuilt
 * device. The app's own code reaches it through Robolectric's Bluetooth shadows: it is found by a
 * scan, accepts connections, offers the services and characteristics that ZiveBluetoothManager
 * looks up, answers reads, takes writes and notifies ECG and heart-rate packets. Every callback
 * reaches the app on the stand-in's own thread, as from a Bluetooth stack.
 */
package com.example.myapplication.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion as Ids
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadow.api.Shadow
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin

class SimulatedEcgDevice(
    val name: String = "ECG Chest Sim",
    val address: String = "C0:FF:EE:00:12:34",
    val ecgMode: Int = 1,
    /** Characteristics this device lacks, e.g. an older one without the firmware revision. */
    private val missing: Set<UUID> = emptySet()
) : ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    @Volatile var batteryHundredthsOfVolt = 372
        set(value) { field = value; onStack { refreshValues() } }
    @Volatile var heartRate = 72
    @Volatile var contact = true
    @Volatile var serialNumber = 17
    /** The last UNIX time (s) and serial number the app wrote, or null. */
    @Volatile var writtenTimestamp: Long? = null
    @Volatile var writtenSerialNumber: Int? = null
    @Volatile private var inRange = true
    val connectionCount get() = connections

    private val stack = Executors.newSingleThreadScheduledExecutor { Thread(it, "simulated-bluetooth-stack") }
    private val notifying = HashSet<UUID>()
    private var connectedGatt: BluetoothGatt? = null
    private var pendingGatt: BluetoothGatt? = null
    private var connections = 0
    private var sampleIndex = 0L

    private val ecg = characteristic(Ids.ZIVE_ECG_CHARACTERISTIC, PROPERTY_NOTIFY)
    private val heartRateMeasurement = characteristic(Ids.ZIVE_STANDARD_HEART_RATE_CHARACTERISTIC, PROPERTY_NOTIFY)
    // The mode characteristic also takes the timestamp and serial-number writes (same UUID).
    private val mode = characteristic(Ids.ZIVE_ECG_MODE_CHARACTERISTIC, PROPERTY_READ or PROPERTY_WRITE)
    private val battery = characteristic(Ids.ZIVE_BATTERY_CHARACTERISTIC, PROPERTY_READ)
    private val information = mapOf(
        Ids.ZIVE_STANDARD_DEVICE_INFORMATION_MANUFACTURER_NAME_CHARACTERISTIC to { "Simulated Devices" },
        Ids.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_NUMBER_CHARACTERISTIC to { "SIM-$ecgMode" },
        Ids.ZIVE_STANDARD_DEVICE_INFORMATION_MODEL_SERIAL_CHARACTERISTIC to { "%04d".format(serialNumber) },
        Ids.ZIVE_STANDARD_DEVICE_INFORMATION_HARDWARE_REVISION_CHARACTERISTIC to { "2.1" },
        Ids.ZIVE_STANDARD_DEVICE_INFORMATION_FIRMWARE_REVISION_CHARACTERISTIC to { "1.0.4" }
    ).mapKeys { characteristic(it.key, PROPERTY_READ) }

    private val services = listOf(
        service(Ids.ZIVE_SERVICE, ecg, mode, battery),
        service(Ids.ZIVE_STANDARD_HEART_RATE_SERVICE, heartRateMeasurement),
        service(Ids.ZIVE_STANDARD_DEVICE_INFORMATION_SERVICE, *information.keys.toTypedArray())
    )

    init {
        // Mode 1 sends five samples a packet, mode 3 two per channel: one sample every ecgDataRate ms.
        val packetPeriod = Ids.ecgDataRate.toLong() * (if (3 == ecgMode) 2 else 5)
        stack.scheduleAtFixedRate({ notify(ecg) { ecgPacket() } }, packetPeriod, packetPeriod, TimeUnit.MILLISECONDS)
        stack.scheduleAtFixedRate({ notify(heartRateMeasurement) { heartRatePacket() } }, 1000, 1000, TimeUnit.MILLISECONDS)
    }

    /** Puts the device in range of [adapter]'s scanner, to be found under its name and address. */
    fun advertise(adapter: BluetoothAdapter): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        val shadow = Shadow.extract<ShadowBluetoothDevice>(device)
        shadow.setName(name)
        shadow.setGattConnectionInterceptor(this)
        Shadow.extract<org.robolectric.shadows.ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(device, null, -60, System.nanoTime()))
        return device
    }

    /** The device goes out of range: the link drops, and connection attempts wait for [comeBack]. */
    fun dropLink() = onStack {
        inRange = false
        connectedGatt?.let { Shadow.extract<ShadowBluetoothGatt>(it).notifyDisconnection(address) }
        connectedGatt = null
    }

    fun comeBack() = onStack {
        inRange = true
        pendingGatt?.let { accept(it) }
    }

    fun shutdown() {
        stack.shutdownNow()
        stack.awaitTermination(1, TimeUnit.SECONDS)
    }

    override fun onNewGattConnection(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        services.filter { it.uuid !in missing }.forEach { shadow.addDiscoverableService(it) }
        shadow.setGattCallback(Link(shadow.gattCallback))
        onStack { if (inRange) accept(gatt) else pendingGatt = gatt }
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        pendingGatt = null
        if (shadow.isClosed) return
        notifying.clear()
        connectedGatt = gatt
        connections++
        refreshValues()
        shadow.notifyConnection(address)
    }

    /** Stands between the platform's GATT and the app's callback, as the peer and its stack. */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onStack {
            if (BluetoothProfile.STATE_DISCONNECTED == newState && gatt == connectedGatt) connectedGatt = null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            onStack { app.onServicesDiscovered(gatt, status) }

        // As the platform does, the answer becomes the characteristic's value just before the callback.
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = onStack {
            if (BluetoothGatt.GATT_SUCCESS == status) c.value = value
            app.onCharacteristicRead(gatt, c, value, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val written = c.value
            // The first byte tells a timestamp (0) from a serial number (1); both are little-endian.
            // Any other write is taken and ignored.
            val number = (1..4).fold(0L) { acc, i -> acc or ((written.getOrElse(i) { 0 }.toLong() and 0xFF) shl (8 * (i - 1))) }
            when (if (5 == written.size) written[0].toInt() else -1) {
                0 -> writtenTimestamp = number
                1 -> { writtenSerialNumber = number.toInt(); serialNumber = number.toInt() }
            }
            refreshValues()
            onStack { app.onCharacteristicWrite(gatt, c, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            onStack {
                if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) notifying.add(d.characteristic.uuid)
                app.onDescriptorWrite(gatt, d, status)
            }
        }
    }

    private fun notify(c: BluetoothGattCharacteristic, packet: () -> ByteArray) {
        val gatt = connectedGatt ?: return
        if (c.uuid !in notifying) return
        val value = packet()
        c.value = value
        Shadow.extract<ShadowBluetoothGatt>(gatt).gattCallback.let { (it as Link).app.onCharacteristicChanged(gatt, c, value) }
    }

    /** 24-bit big-endian samples of a 1 Hz wave around mid-scale (4194304), one wave per channel. */
    private fun ecgPacket(): ByteArray {
        val packet = ByteArray(20)
        val channels = if (3 == ecgMode) 3 else 1
        val samples = if (3 == ecgMode) 2 else 5
        var index = 0
        for (j in 0 until samples) {
            index += 1
            for (channel in 0 until channels) {
                val t = (sampleIndex + j) * Ids.ecgDataRate / 1000.0
                val raw = 4194304 + ((channel + 1) * 40000 * sin(2 * PI * t)).toInt()
                packet[index] = (raw shr 16).toByte()
                packet[index + 1] = (raw shr 8).toByte()
                packet[index + 2] = raw.toByte()
                index += 3
            }
        }
        sampleIndex += samples
        return packet
    }

    private fun heartRatePacket(): ByteArray {
        val contactBits = if (contact) 0b110 else 0b100
        return byteArrayOf(contactBits.toByte(), heartRate.toByte())
    }

    private fun onStack(work: () -> Unit) {
        if (!stack.isShutdown) stack.execute(work)
    }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).also {
            if (0 != properties and PROPERTY_NOTIFY) {
                it.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }

    private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).also { service ->
            characteristics.filter { it.uuid !in missing }.forEach { service.addCharacteristic(it) }
        }

    /** What reads answer: the platform's GATT reads a characteristic's current value. */
    private fun refreshValues() {
        mode.value = byteArrayOf(ecgMode.toByte())
        battery.value = byteArrayOf(batteryHundredthsOfVolt.toByte(), (batteryHundredthsOfVolt shr 8).toByte())
        information.forEach { (c, text) -> c.value = text().toByteArray() }
    }
}
