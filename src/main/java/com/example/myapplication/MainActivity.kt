/*
 * Drives the start screen. onCreate hooks the list to deviceNameAdapter and enters
 * _startScanWhenAllowed, which hands off to the system for Bluetooth or permission prompts. Each
 * prompt's result handler calls it again, so the chain moves forward one step per answer until a
 * BLE scan starts. Scan results fill foundDevices and the adapter together, which keeps a list
 * position valid as an index into foundDevices. A tap stops the scan and passes the device to
 * ZiveBluetoothManager, whose connected listener opens the next screen.
 */
package com.example.myapplication

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.bluetooth.ZiveBluetoothManager

/**
 * Request code that onActivityResult matches; it differs from the permission code so each answer
 * goes back to the right handler.
 */
const val REQUEST_ENABLE_BT = 456

const val PERMISSION_REQUEST_COARSE_LOCATION = 457

/**
 * The launcher: asks for Bluetooth and location, scans for BLE devices and lists each one found
 * once. A tap on a name connects to that device and opens ConnectedDeviceActivity.
 */
class MainActivity : AppCompatActivity() {
    private val deviceNameAdapter = DeviceNameAdapter()
    /**
     * Kept in the same order as the adapter's names, because both are appended in the same step
     * and neither is cleared here.
     */
    private val foundDevices = ArrayList<BluetoothDevice>()
    private var bluetoothAdapter: BluetoothAdapter? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Devices keep advertising, so one device yields many results; matching on address
            // adds it only the first time.
            if (foundDevices.none { it.address == device.address }) {
                foundDevices.add(device)
                // Devices without an advertised name are listed by their address instead.
                deviceNameAdapter.add(device.name ?: device.address)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<RecyclerView>(R.id.deviceListRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = deviceNameAdapter
        }
        // The clicked position indexes foundDevices directly, which relies on the parallel
        // ordering described above.
        deviceNameAdapter.setOnItemClickListener { position ->
            _connectToDevice(foundDevices[position])
        }

        bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        _startScanWhenAllowed()
    }

    /**
     * Bluetooth must be on and coarse location granted before a scan; each missing one is asked
     * for, and its answer calls this again.
     */
    private fun _startScanWhenAllowed() {
        if (bluetoothAdapter?.isEnabled != true) {
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), PERMISSION_REQUEST_COARSE_LOCATION)
        } else {
            Log.d("Zive", "scan started")
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined prompt gives a result other than RESULT_OK, so the chain stops and no scan
        // starts.
        if (REQUEST_ENABLE_BT == requestCode && RESULT_OK == resultCode) {
            _startScanWhenAllowed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grantResults array, as from an interrupted request, the same
        // as a denial.
        if (PERMISSION_REQUEST_COARSE_LOCATION == requestCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            _startScanWhenAllowed()
        }
    }

    private fun _connectToDevice(device: BluetoothDevice) {
        // Stopping first means no further results are appended while the connection is being made.
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)

        // The connected callback arrives on the Bluetooth thread, so the screen is opened from the
        // UI thread.
        ZiveBluetoothManager.instance.setOnConnectedListener {
            runOnUiThread {
                startActivity(Intent(this, ConnectedDeviceActivity::class.java))
            }
        }
        // The listener is registered before connect is called, so it is already in place when the
        // connected callback fires.
        ZiveBluetoothManager.instance.connect(device, applicationContext)
    }
}
