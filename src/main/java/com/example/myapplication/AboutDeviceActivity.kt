/*
 * Shows the app version and the connected device's hardware, firmware and serial details, and
 * opens the firmware-install or serial-update screen when the device supports it. The screen is
 * rebuilt on each resume. Each label first reads "Loading...", and then a ZiveBluetoothManager
 * callback fills it in. The callbacks update views through runOnUiThread, so they run on the UI
 * thread whichever thread delivers them. The two buttons check support when tapped, then either
 * start another activity or show a one-button alert.
 */
package com.example.myapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.bluetooth.dfu.DfuActivity

class AboutDeviceActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_device)
    }

    /**
     * Setup runs here rather than in onCreate, so the device details are requested again whenever
     * the screen comes back into view, such as after returning from the firmware or serial
     * screens.
     */
    override fun onResume() {
        super.onResume()
        _setupInterface()
    }

    private fun _setupInterface() {
        Log.d("Zive", "_setupInterface")

        // App version
        findViewById<TextView>(R.id.textView_appBuild).text = "App version: Loading..."
        try {
            val pInfo = applicationContext.packageManager.
                getPackageInfo(this.packageName, 0);
            findViewById<TextView>(R.id.textView_appBuild).text = "App version: " + pInfo.versionName
        } catch(e: PackageManager.NameNotFoundException) {
            e.printStackTrace();
        }

        // Device Hardware version
        findViewById<TextView>(R.id.textView_deviceHWVersion).text = "Device HW ver.: Loading..."
        // The three requests are sent one after another without waiting. Each label is filled on
        // its own when its reply arrives, and no order among the replies is assumed.
        ZiveBluetoothManager.instance.requestDeviceInformation_HardwareRevision({
            runOnUiThread {
                findViewById<TextView>(R.id.textView_deviceHWVersion).text =
                    "Device HW ver.: "+it
            }
        })

        // Device Firmware version
        findViewById<TextView>(R.id.textView_deviceSWVersion).text = "Device FW ver.: Loading..."
        ZiveBluetoothManager.instance.requestDeviceInformation_FirmwareRevision({
            runOnUiThread {
                findViewById<TextView>(R.id.textView_deviceSWVersion).text = "Device FW ver.: " + it
            }
        })

        // Device Serial number
        findViewById<TextView>(R.id.textView_deviceSerial).text = "Device Serial: Loading..."
        ZiveBluetoothManager.instance.requestDeviceInformation_ModelSerial({
            runOnUiThread {
                findViewById<TextView>(R.id.textView_deviceSerial).text = "Device Serial: " + it
            }
        })


        // button installLatestFirmware
        findViewById<Button>(R.id.installLatestFirmwareButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Support is checked at tap time rather than when the screen opens, so the result
                // reflects the device at the moment of the click.
                if(ZiveBluetoothManager.instance.isDeviceInformation_FirmwareRevisionCharacteristicAvailable()) {
                    val intent = Intent(
                        this@AboutDeviceActivity,
                        DfuActivity::class.java
                    );
                    startActivity(intent);
                } else {
                    // Device DfuActivity is not supported on this version of device.
                    _showAlert(
                        "Not Supported",
                        "OTA firmware installation is not available on this version of Zive device."
                    );
                }
            }
        })


        // button updateSerialNumber
        findViewById<Button>(R.id.updateSerialNumber).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(ZiveBluetoothManager.instance.isSerialNumberSetCharacteristicAvailable()) {
                    val intent = Intent(
                        this@AboutDeviceActivity,
                        UpdateSerialNumberActivity::class.java
                    )
                    startActivity(intent)
                } else {
                    // Serial number updating is not supported on this version of device.
                    _showAlert(
                        "Not Supported",
                        "Serial number updating is not available on this version of Zive device."
                    )
                }
            }
        })
    }


    /**
     * Builds a dialog whose only button, OK, has an empty handler, so tapping it just dismisses
     * the dialog.
     */
    private fun _showAlert(
        title: String,
        message: String
    ) {
        val builder = AlertDialog.Builder(this)

        builder.setTitle(title)
        builder.setMessage(message)

        builder.setNeutralButton("OK") { _, _ -> }

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

}
