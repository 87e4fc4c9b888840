/*
 * Lets the user enter a new serial number and send it through ZiveBluetoothManager. Input that is
 * not exactly four characters long shows an alert instead of being sent.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.bluetooth.ZiveBluetoothManager

class UpdateSerialNumberActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_serial_number)
    }

    override fun onResume() {
        super.onResume()

        // The button listeners are set again on each resume, and each call replaces the listener
        // set before it.
        _setupInterface()
    }

    private fun _setupInterface() {
        Log.d("Zive", "_setupInterface")
        findViewById<Button>(R.id.cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.update).setOnClickListener {
            val serialNumber = findViewById<EditText>(R.id.editText)

            // Only the length is tested: "0042" is sent, while "42" or "12345" keeps the screen
            // open and shows the alert.
            if (serialNumber.text.toString().length == 4) {
                ZiveBluetoothManager.instance.updateSerialNumber(findViewById<EditText>(R.id.editText).text.toString())
                finish()
            } else {
                _showAlert("Incorrect serial number format", "Serial number must consist of 4 digits.")
            }
        }
    }

    private fun _showAlert(title: String, message: String) {
        //prepare alert dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)

        //set buttons
        builder.setNeutralButton("OK"){dialogInterface , _ ->
            //do nothing
        }

        //create and show alert dialog
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
