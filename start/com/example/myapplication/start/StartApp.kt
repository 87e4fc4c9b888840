/*
 * The start command (see README): starts the app under Robolectric as a user does, with the
 * simulated ECG device in range and the ECG service stand-in up, taps the device's name, lets the
 * live screen run and prints what each screen shows. Not one of the tests: `mvn test` skips it.
 */
package com.example.myapplication.start

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.AboutDeviceActivity
import com.example.myapplication.ConnectedDeviceActivity
import com.example.myapplication.MainActivity
import com.example.myapplication.R
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.graph.GraphView
import com.example.myapplication.graph.GraphViewContainer
import com.example.myapplication.stubs.EcgServiceStandIn
import com.example.myapplication.stubs.SimulatedEcgDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Runs the main looper alongside real time until [done] holds or [timeoutMs] passes. */
fun runUntil(timeoutMs: Long, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Advancing the looper clock runs posted main-thread work in 20 ms slices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return true
        // Real sleep lets other threads, such as the simulated Bluetooth thread and HTTP handlers,
        // make progress between slices.
        Thread.sleep(20)
    }
    // A last check counts a condition met during the final sleep. With the default condition this
    // just runs for timeoutMs and returns false.
    return done()
}

/** Starts the launcher activity and answers its Bluetooth and location requests as a user does. */
fun startMainActivity(device: SimulatedEcgDevice): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    // The adapter starts disabled so the activity has to ask for it to be enabled. The next line
    // takes the activity it started for result as that request.
    shadowOf(adapter).setEnabled(false)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = shadowOf(controller.get())
    val enableRequest = main.nextStartedActivityForResult
    shadowOf(adapter).setEnabled(true)
    // The device is enabled and advertised before the request is answered, so a scan started on
    // RESULT_OK can find it.
    device.advertise(adapter)
    main.receiveResult(enableRequest.intent, Activity.RESULT_OK, null)
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val permissionRequest = main.lastRequestedPermission
    // The permission is granted first, and 0 is PackageManager.PERMISSION_GRANTED, so the result
    // matches the granted state.
    controller.get().onRequestPermissionsResult(permissionRequest.requestCode, permissionRequest.requestedPermissions, intArrayOf(0))
    // Drains every activity started so far, so that tapDevice reads only the one its tap starts.
    generateSequence { main.nextStartedActivity }.count()
    // Waits up to 2 s for at least one list row. The outcome is not checked here.
    runUntil(2000) { controller.get().findViewById<RecyclerView>(R.id.deviceListRecyclerView).childCount > 0 }
    return controller
}

/** Taps the [position]th name in the list and returns the live screen once it has opened. */
fun tapDevice(main: MainActivity, position: Int = 0): ActivityController<ConnectedDeviceActivity>? {
    main.findViewById<RecyclerView>(R.id.deviceListRecyclerView).getChildAt(position).performClick()
    // Peeks without consuming, so the next line can still take the started intent.
    runUntil(5000) { null != shadowOf(main).peekNextStartedActivity() }
    // With nothing started within 5 s the result is null.
    val intent = shadowOf(main).nextStartedActivity ?: return null
    return Robolectric.buildActivity(ConnectedDeviceActivity::class.java, intent).setup()
}

/** A copy of the points each graph of the live screen holds. */
fun graphDatasets(screen: Activity): List<List<GraphPoint>> {
    val container = screen.findViewById<GraphViewContainer>(R.id.graphViewContainer)
    // Reflection reads the private dataset field because GraphView offers no getter for it. Every
    // child of the container is taken to be a GraphView.
    val field = GraphView::class.java.getDeclaredField("dataset").apply { isAccessible = true }
    // A null dataset reads as an empty list. Copying keeps later drawing from changing the
    // returned lists.
    @Suppress("UNCHECKED_CAST")
    return (0 until container.childCount).map { ArrayList(field.get(container.getChildAt(it)) as List<GraphPoint>? ?: emptyList()) }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val service = EcgServiceStandIn()
        System.setProperty("ecg.service.url", service.url)
        // Mode 3 makes the device send three channels at two samples per packet.
        val device = SimulatedEcgDevice(ecgMode = 3)
        // The finally block stops the device thread and the HTTP server even when a step throws.
        try {
            val main = startMainActivity(device).get()
            val list = main.findViewById<RecyclerView>(R.id.deviceListRecyclerView)
            println("== Device list: " + (0 until list.childCount).map { (list.getChildAt(it) as TextView).text })

            val screen = tapDevice(main)!!.get()
            // Twelve seconds of real time let ECG and heart-rate packets, uploads and the clock
            // write build up before the screen is read.
            runUntil(12_000)
            println("== Live screen")
            println("title:      " + screen.findViewById<Toolbar>(R.id.toolbar).title)
            println("heart rate: " + screen.findViewById<TextView>(R.id.heartRateTextView).text)
            println("battery:    " + screen.findViewById<TextView>(R.id.batteryVoltageTextView).text)
            val graphs = graphDatasets(screen)
            println("graphs:     ${graphs.size}, samples drawn: ${graphs.map { it.size }}")
            println("uploaded:   ${service.readings(device.address).size} readings, channels ${service.channels(device.address)}")
            // Prints null if the app never wrote a timestamp.
            println("clock sync: device clock set to ${device.writtenTimestamp}")

            shadowOf(screen).clickMenuItem(R.id.action_about)
            // The menu click only records the started intent, so the About screen is built from it
            // here.
            val about = Robolectric.buildActivity(AboutDeviceActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            runUntil(500)
            println("== About")
            listOf(R.id.textView_appBuild, R.id.textView_deviceHWVersion, R.id.textView_deviceSWVersion, R.id.textView_deviceSerial)
                .forEach { println(about.findViewById<TextView>(it).text) }

            // Pressing the button should close the live screen and drop the connection, and the
            // next line prints both states.
            screen.findViewById<android.view.View>(R.id.fab).performClick()
            runUntil(500)
            println("== Disconnected: live screen closed = ${screen.isFinishing}, connected = ${ZiveBluetoothManager.instance.isConnected}")
        } finally {
            device.shutdown()
            service.stop()
        }
    }
}
