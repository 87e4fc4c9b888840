/*
 * Checks the app's rules below the screens: ECG packet decoding per mode, heart rate packets, the
 * write encoders, millivolt conversion with timestamp spreading, the GATT request queue, status
 * 133 handling and the device name list. Several tests call ZiveBluetoothManager's private
 * listeners or its bleGattConnectionCallback directly instead of using a simulated device. The
 * queue and status 133 tests use their own manager instance, while tearDown resets the singleton
 * the others touch.
 */
package com.example.myapplication

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.bluetooth.HeartRatePacketDecoder
import com.example.myapplication.bluetooth.ZiveBluetoothECGPacketDecoder
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_BATTERY_CHARACTERISTIC
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_ECG_MODE_CHARACTERISTIC
import com.example.myapplication.bluetooth.ZiveBluetoothManager.Companion.ZIVE_SERVICE
import com.example.myapplication.bluetooth.ZiveBluetoothSerialNumberEncoder
import com.example.myapplication.bluetooth.ZiveBluetoothTimestampEncoder
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.start.graphDatasets
import com.example.myapplication.start.runUntil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        ZiveBluetoothManager.instance.onDisconnected(null)
        ZiveBluetoothManager.instance.disconnect()
    }

    @Test
    fun ecgPacketsDecodeByMode() {
        // The bytes are 0 to 19. In mode 1, each 4-byte group skips its first byte and reads the
        // next three big-endian, giving five samples.
        val packet = ByteArray(20) { it.toByte() }
        assertEquals(listOf(0x010203u, 0x050607u, 0x090A0Bu, 0x0D0E0Fu, 0x111213u),
            ZiveBluetoothECGPacketDecoder(packet, 1u).decode().single().toList())
        // All bytes 0xFF give 0xFFFFFF, so samples are unsigned 24-bit values with no sign
        // extension.
        assertEquals(0xFFFFFFu, ZiveBluetoothECGPacketDecoder(ByteArray(20) { -1 }, 1u).decode()[0][0])

        // In mode 3, each 10-byte half skips one byte, then holds one 3-byte sample for each of
        // the three leads in turn.
        val leads = ZiveBluetoothECGPacketDecoder(packet, 3u).decode()
        assertEquals(listOf(0x010203u, 0x0B0C0Du), leads[0].toList())
        assertEquals(listOf(0x040506u, 0x0E0F10u), leads[1].toList())
        assertEquals(listOf(0x070809u, 0x111213u), leads[2].toList())

        // Mode 2 decodes to an empty list.
        assertTrue(ZiveBluetoothECGPacketDecoder(packet, 2u).decode().isEmpty())
    }

    @Test
    fun heartRateReadsBothFormatsAndTheContactBits() {
        // Flag bit 0 chooses the rate format: 0b110 gives an 8-bit rate of 200, and 0b101 gives a
        // 16-bit little-endian rate of 0x012C = 300. Bits 1 and 2 are the contact bits, 3 and 2
        // here.
        assertEquals(Pair(200, 3), HeartRatePacketDecoder(byteArrayOf(0b110, 200.toByte())).decode())
        assertEquals(Pair(300, 2), HeartRatePacketDecoder(byteArrayOf(0b101, 0x2C, 0x01)).decode())
    }

    @Test
    fun writesCarryTheirKindFirstThenTheNumberLittleEndian() {
        // Only the low four bytes of the timestamp are written, so its 0x7 high part is dropped.
        // The kind byte is 0 for a timestamp and 1 for a serial number.
        assertArrayEquals(byteArrayOf(0, 4, 3, 2, 1), ZiveBluetoothTimestampEncoder(0x7_01020304L).encode())
        assertArrayEquals(byteArrayOf(1, 4, 3, 2, 1), ZiveBluetoothSerialNumberEncoder(0x01020304).encode())
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> listener(name: String) =
        ZiveBluetoothManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ZiveBluetoothManager.instance) as T

    @Test
    fun samplesBecomeMillivoltsAndTimestampsTooCloseTogetherAreSpreadBack() {
        // Building the screen registers its listeners on the singleton. Mode 1u is sent first so
        // that the screen sets up one graph.
        val screen = Robolectric.buildActivity(ConnectedDeviceActivity::class.java).setup().get()
        listener<(UInt) -> Unit>("onECGModeValueReceivedListener")(1u)
        val ecg = listener<(UInt, Int, Long) -> Unit>("onECGDataReceivedListener")
        // The arguments are raw sample, channel and timestamp. All three share timestamp 1000, so
        // the earlier points move back to 996 and 992.
        ecg(4194304u, 0, 1000)
        ecg(8388608u, 0, 1000)
        ecg(0u, 0, 1000)
        // Each earlier point moves back by ecgDataRate - 1 = 4 ms.
        val expected = listOf(GraphPoint(0.0, 992), GraphPoint(2.5 * 1000 / 3.5, 996), GraphPoint(-2.5 * 1000 / 3.5, 1000))
        assertEquals(expected, graphDatasets(screen)[0])
    }

    @Test
    fun theActionQueueKeepsOneRequestInFlightRetriesAFailedReadAndResetDropsIt() {
        // A fresh manager keeps this queue apart from the singleton's. The local connect hooks up
        // the two readable characteristics, then reports connected and discovered through the
        // manager's callback, which starts its reads.
        val manager = ZiveBluetoothManager()
        val device = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice("C0:FF:EE:00:00:99")
        val reads = ArrayList<BluetoothGattCharacteristic>()
        fun connect(): Pair<BluetoothGatt, List<BluetoothGattCharacteristic>> {
            val mode = BluetoothGattCharacteristic(ZIVE_ECG_MODE_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, 0)
            val battery = BluetoothGattCharacteristic(ZIVE_BATTERY_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ, 0)
            mode.value = byteArrayOf(1)
            battery.value = byteArrayOf(0x74, 1)
            manager.connect(device, app)
            val gatt = shadowOf(device).bluetoothGatts.last()
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(ZIVE_SERVICE, 0).apply { addCharacteristic(mode); addCharacteristic(battery) })
            // The peer answers only when the test says so.
            shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) { reads.add(c) }
            })
            manager.bleGattConnectionCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            manager.bleGattConnectionCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
            return Pair(gatt, listOf(mode, battery))
        }

        val (gatt, first) = connect()
        // Only the mode read is in flight, and battery waits. A failure repeats the same read, and
        // a success lets the battery read go out.
        assertEquals(listOf(first[0]), reads)
        manager.bleGattConnectionCallback.onCharacteristicRead(gatt, first[0], BluetoothGatt.GATT_FAILURE)
        assertEquals(listOf(first[0], first[0]), reads)
        manager.bleGattConnectionCallback.onCharacteristicRead(gatt, first[0], BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf(first[0], first[0], first[1]), reads)

        manager.disconnect()
        // The battery read's answer arrives after the reset has emptied the queue.
        manager.bleGattConnectionCallback.onCharacteristicRead(gatt, first[1], BluetoothGatt.GATT_SUCCESS)
        reads.clear()
        val (again, second) = connect()
        assertEquals(listOf(second[0]), reads)
        manager.bleGattConnectionCallback.onCharacteristicRead(again, second[0], BluetoothGatt.GATT_SUCCESS)
        assertEquals(second, reads)
    }

    @Test
    fun status133ClosesTheOldClientBeforeConnectingAgain() {
        val manager = ZiveBluetoothManager()
        val device = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice("C0:FF:EE:00:00:98")
        manager.connect(device, app)
        val gatt = shadowOf(device).bluetoothGatts.last()
        manager.bleGattConnectionCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        assertTrue(shadowOf(gatt).isClosed)
        assertEquals(2, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun deviceNamesKeepTheirOrderAndATapReportsItsPosition() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = DeviceNameAdapter()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        // Duplicates are kept, so three rows appear in the order added. Tapping the second row
        // reports position 1.
        listOf("B", "A", "B").forEach(adapter::add)
        var tapped = -1
        adapter.setOnItemClickListener { tapped = it }
        runUntil(100)
        assertEquals(listOf("B", "A", "B"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        list.getChildAt(1).performClick()
        assertEquals(1, tapped)
    }
}
