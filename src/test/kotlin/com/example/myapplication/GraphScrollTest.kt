/*
 * Tests the touch scrolling of GraphViewContainer, the return-to-front button and graph style
 * switching on the live screen, plus the render ranges of GraphView_old and GraphView. Touches are
 * synthetic MotionEvents passed to the container's dispatchTouchEvent. GraphView's private state
 * is read by reflection, so its field and method names must match the strings used here.
 */
package com.example.myapplication

import android.app.Activity
import android.view.MotionEvent
import com.example.myapplication.graph.GraphPoint
import com.example.myapplication.graph.GraphView
import com.example.myapplication.graph.GraphView_old
import com.example.myapplication.graph.GraphViewContainer
import com.example.myapplication.start.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.example.myapplication.bluetooth.ZiveBluetoothManager
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GraphScrollTest {
    /**
     * Reads a private field by name. Renaming the field in GraphView makes this throw
     * NoSuchFieldException.
     */
    private fun GraphView.state(name: String) = GraphView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Down time, event time and meta state are all 0, and x and y are in container coordinates.
     */
    private fun GraphViewContainer.touch(action: Int, x: Float, y: Float) =
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Clears any disconnect listener left on the ZiveBluetoothManager singleton so that it does
     * not reach later tests.
     */
    @After
    fun tearDown() = ZiveBluetoothManager.instance.onDisconnected(null)

    @Test
    fun aDragScrollsBackReturnToFrontAndDraggingPastTheNewestEndTheScroll() {
        val screen = Robolectric.buildActivity(ConnectedDeviceActivity::class.java).setup().get()
        val container = screen.findViewById<GraphViewContainer>(R.id.graphViewContainer)
        // Mode 1 builds one graph. The 100 ms run lets the container add and lay out its child
        // before getChildAt(0) is used.
        container.initializeForECGMode(1u)
        runUntil(100)
        val graph = container.getChildAt(0) as GraphView
        val samples = 2000
        // 2000 points 5 ms apart, with the value sin(i / 10).
        container.passGraphDataset(ArrayList((0 until samples).map { GraphPoint(sin(it / 10.0), 1000L + 5 * it) }), 0)
        // At 4 px a sample the screen shows width / 4 samples. An 800 px wide container, for
        // example, shows 200 samples, so the newest screen starts at index 1800.
        val newestScreenStart = samples - container.width / 4
        val x = container.width / 2f
        // Just above the graph's bottom edge, so the touch lands inside the graph and away from
        // its button.
        val y = graph.bottom - 10f

        // 200 px to the right is 50 samples back.
        container.touch(MotionEvent.ACTION_DOWN, x, y)
        container.touch(MotionEvent.ACTION_MOVE, x + 200, y)
        container.touch(MotionEvent.ACTION_UP, x + 200, y)
        // Dragging right moves back in time, giving index newestScreenStart - 50, and the
        // return-to-front button appears.
        assertEquals(newestScreenStart - 50, graph.state("_graphRenderFromIndex"))
        assertEquals(true, graph.state("_backToFrontButtonEnabled"))

        val button = graph.returnToFrontButtonRect
        // The button's rectangle is in graph coordinates, so graph.top is added to its centre y to
        // reach container coordinates.
        container.touch(MotionEvent.ACTION_DOWN, button.exactCenterX(), graph.top + button.exactCenterY())
        // -1 means the graph follows the newest samples.
        assertEquals(-1, graph.state("_graphRenderFromIndex"))
        assertEquals(false, graph.state("_backToFrontButtonEnabled"))

        container.touch(MotionEvent.ACTION_DOWN, x, y)
        // A leftward drag while already at the front would pass the newest sample, so the graph
        // keeps -1 and the button stays hidden.
        container.touch(MotionEvent.ACTION_MOVE, x - 40, y)
        assertEquals(-1, graph.state("_graphRenderFromIndex"))
        assertEquals(false, graph.state("_backToFrontButtonEnabled"))

        // Each call toggles between loop and continuous.
        container.switchGraphStyle()
        assertEquals(GraphView.Style.loop, graph.state("style"))
        container.switchGraphStyle()
        assertEquals(GraphView.Style.continuous, graph.state("style"))
    }

    @Test
    fun theOldGraphStartsAtTheGivenIndexAndBothGraphsScaleToWhatTheyShowEvenWhenFlat() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val old = GraphView_old(activity, "old").apply { layout(0, 0, 200, 100) }
        // A sample each 5 ms is a sample a pixel: from index 100, 200 px show up to about sample 300.
        old.updateDataset(ArrayList((0 until 1000).map { GraphPoint(if (700 == it) 50.0 else sin(it / 10.0), 1000L + 5 * it) }))
        old.setGraphRenderFromIndex(100)
        old.getGraphRenderRange().run {
            assertEquals(100, fromHorizontal)
            assertTrue(maxVertical < 2)
        }

        val flat = ArrayList((0 until 10).map { GraphPoint(0.0, 1000L + 5 * it) })
        old.updateDataset(flat)
        // -1 renders from the newest samples. With all ten values at 0, both graphs must still
        // give a range whose minimum is below its maximum.
        old.setGraphRenderFromIndex(-1)
        old.getGraphRenderRange().run { assertTrue(minVertical < maxVertical) }
        val live = GraphView(activity, "live").apply { layout(0, 0, 200, 100); updateDataset(flat) }
        // _getGraphRenderRange is private, so it is invoked by reflection.
        val range = GraphView::class.java.getDeclaredMethod("_getGraphRenderRange").apply { isAccessible = true }.invoke(live) as GraphView.GraphRenderRange
        assertTrue(range.minVertical < range.maxVertical)
    }
}
