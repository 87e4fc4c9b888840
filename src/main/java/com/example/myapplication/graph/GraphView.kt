package com.example.myapplication.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class GraphView : View {
    // -- Public data
    enum class Style {
        continuous,
        loop
    }

    // Set in init
    private var title: String               // Title to display
    private var style: Style                // Style to draw the graph

    @JvmOverloads
    constructor(context: Context, title: String, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        this.title = title
        style = Style.continuous
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        _returnToFrontButtonPaint.setARGB(255, 0, 0, 0)
        _returnToFrontButtonPaint.setTextSize(30f)
        _returnToFrontButtonPaint.setTypeface(Typeface.MONOSPACE)
        // Measuring the button text here gives getReturnToFrontButtonRect and
        // _drawBackToFrontButton their sizes; before attach, the bounds are still empty.
        _returnToFrontButtonPaint.getTextBounds(
                _returnToFrontButtonTitle,
                0,
                _returnToFrontButtonTitle.length,
                _returnToFrontButtonTitleBounds)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val paint= Paint()

        // Draw view bounds
        paint.color = Color.GRAY
        canvas.drawLine(0F, 0F, width.toFloat(), 0F, paint)
        canvas.drawLine(
                0F,
                (height - 1).toFloat(),
                width.toFloat(),
                (height - 1).toFloat(),
                paint
        )

        var drawRenderRange: GraphRenderRange? = null

        var drawMinGrid = Double.MAX_VALUE
        var drawMaxGrid = -Double.MAX_VALUE

        // Draw points
        if (dataset != null && dataset!!.size > 1) {
            drawRenderRange = _getGraphRenderRange()
            _drawGrid(canvas, drawRenderRange.minVertical, drawRenderRange.maxVertical)
            _drawGridVerticalLines(canvas, drawRenderRange)

            drawMinGrid = drawRenderRange.minVertical
            drawMaxGrid = drawRenderRange.maxVertical

            // Calculate vertical range of the view
            val grid_length = (drawRenderRange.maxVertical - drawRenderRange.minVertical).toFloat()
            val min = drawRenderRange.minVertical.toFloat()

            // Draw points
            paint.color = _graphColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f

            when(style){
                Style.continuous -> {
                    // The loop stops at size - 1 because each step draws a segment from point i to
                    // point i + 1; x advances by _horizontalScale per point relative to
                    // fromHorizontal.
                    for (i in (drawRenderRange.fromHorizontal) until min(
                        dataset!!.size - 1, (drawRenderRange.fromHorizontal + (width / _horizontalScale).toInt())
                    )) {
                        canvas.drawLine(
                            _horizontalScale * (i - drawRenderRange.fromHorizontal).toFloat(),
                            height.toFloat() - (dataset!![i].value.toFloat() - min) / grid_length * height.toFloat(),
                            _horizontalScale * (i - drawRenderRange.fromHorizontal + 1).toFloat(),
                            height.toFloat() - (dataset!![i + 1].value.toFloat() - min) / grid_length * height.toFloat(),
                            paint
                        )
                    }
                }
                Style.loop -> {
                    // No points are drawn in loop style
                }
            }
        }

        // Draw title
        if (title.isNotEmpty()) {
            val padding = 10F

            val textPaint = Paint()
            textPaint.setARGB(255, 0, 0, 0)
            textPaint.textSize = 30F
            textPaint.setTypeface(Typeface.MONOSPACE)
            val textBounds = Rect()
            textPaint.getTextBounds(title, 0, title.length, textBounds)

            val rectPaint = Paint()
            rectPaint.setARGB(223, 255, 255, 255)
            canvas.drawRect(
                    Rect(
                            (width - textBounds.width() - padding - padding / 2).toInt(),
                            (padding / 2).toInt(),
                            (width - padding / 2).toInt(),
                            (textBounds.height() + padding + padding / 2).toInt()
                    ),
                    rectPaint
            )
            canvas.drawText(title, width - textBounds.width() - padding, textBounds.height() + padding, textPaint)
        }

        // drawRenderRange is non-null only when the dataset has at least two points, so axis
        // labels and interruption lines are skipped for shorter datasets.
        if (dataset != null && drawRenderRange != null) {
            _drawGridInterruptionLines(canvas, drawRenderRange)
            _drawGridVerticalAxisLabels(canvas, drawMinGrid, drawMaxGrid)
            _drawGridHorizontalAxisLabels(canvas, drawRenderRange)

            if (_backToFrontButtonEnabled) {
                _drawBackToFrontButton(canvas)
            }
        }

        // Requesting another frame on every draw keeps the view redrawing continuously while
        // attached, so new data shows without callers invalidating.
        if (isAttachedToWindow) {
            invalidate()
        }
    }

    /**
     * Update the graph points in the view
     *
     * @param newDataset New list of points to display
     */
    fun updateDataset(newDataset: ArrayList<GraphPoint>) {
        var firstUpdate = false
        if (dataset == null) {
            firstUpdate = true
        }

        dataset = newDataset

        // This records the size of the latest list, not a running sum across updates.
        totalDataEntriesReceived = dataset!!.size.toULong()
        if (firstUpdate) {
            // In updateDataset, the signedness isn't relevant since the value
            // and the value calculated isn't more than 60.
            _initialDatasetEntrySecondIndex = ((Date().time / 1000) % 60).toUInt()
        }

        // In loop style the index advances once per update when the dataset exceeds the view
        // width, and wraps to 0 after passing width - 3.
        if (dataset != null && style == Style.loop && dataset!!.size > width) {
            loopGraphIndex++
            if (loopGraphIndex > width - 3) {
                loopGraphIndex = 0
            }
        }
    }

    /**
     * Set the style of graph to draw
     *
     * @param newStyle Style to draw the graph
     */
    fun setStyle(newStyle: Style) {
        style = newStyle
        // Switching to loop style restarts the loop position at the left edge.
        if (newStyle == Style.loop) {
            loopGraphIndex = 0
        }
    }

    /**
     * Specify where to start rendering the graph from, or -1 for latest
     */
    fun setGraphRenderFromIndex(index: Int) {
        _graphRenderFromIndex = index
    }

    /**
     * Enable the "Return to Front" button
     */
    fun enableBackToFrontButton(enable: Boolean) {
        _backToFrontButtonEnabled = enable
    }

    /**
     * This must match the rectangle drawn in _drawBackToFrontButton so that touch hit-testing
     * lines up with the drawn button.
     */
    val returnToFrontButtonRect: Rect get() {
        return Rect(
                width - 50 - _returnToFrontButtonTitleBounds.width(),
                10,
                width - 10,
                _returnToFrontButtonTitleBounds.height() + 50)
    }

    /// Scale factor to multiply the buffer width of points
    fun setHorizontalScale(scale: Float) {
        this._horizontalScale = scale
    }

    // -- Internal data
    private var dataset: ArrayList<GraphPoint>? = null
    // Total data entries received
    private var totalDataEntriesReceived: ULong = 0uL
    /**
     * -1 means auto-scroll to the latest points; any other value is used as a fixed start index.
     */
    private var _graphRenderFromIndex: Int = -1

    // Painter for the "return to front" button
    private val _returnToFrontButtonTitle = "Return to Front"
    private val _returnToFrontButtonPaint = Paint()
    private val _returnToFrontButtonTitleBounds = Rect()

    // Graph index for looping
    private var loopGraphIndex: Int = 0
    // Points the difference in X (data points) to ms
    private val _msPerPixel: Int = 5
    private var _horizontalScale: Float = 1F

    // Colors
    private val _graphColor = Color.parseColor("#a51222")
    private val _thickLineColor = Color.parseColor("#BBBBBB")
    private val _thinLineColor = Color.parseColor("#CCCCCC")

    // Vertical padding in percentage when rendering a graph
    private val _verticalPadding = 0.05

    // When is set to off, the UX disabled the "back to front button"
    private var _backToFrontButtonEnabled = false

    // Second of the minute at which the first dataset was received
    private var _initialDatasetEntrySecondIndex: UInt? = null

    /**
     * fromHorizontal is a dataset index; minVertical and maxVertical are value-space bounds that
     * already include the padding.
     */
    data class GraphRenderRange (
            val fromHorizontal: Int,
            // The values of the range is not the index of the dataset,
            // instead of the value on the view, i.e: 10.3 is the vertical coordinate,
            // should grid starts at from 4 and ends at 12 vertical, the vertical
            // coordinates are represented with floating decimals
            val minVertical: Double,
            val maxVertical: Double
    )

    private fun _getGraphRenderRange(): GraphRenderRange {
        var min = Double.MAX_VALUE
        var max = -Double.MAX_VALUE

        // Don't interrupt rendering:
        // Only calculate the horizontal intercept if the graph is not scrolled by the user
        val graphStartingOffset = max(
                (dataset!!.size - (width / _horizontalScale).toInt()),
                0
        )

        // Calculate rendering ranges when:
        // - Scrolling graph:
        //    - renderingFrom refers to a defined index.
        // - Auto scroll rendering graph mode:
        //    - renderingFrom refers to -1.
        val startingIndex = if (-1 == _graphRenderFromIndex) {
            // Auto scrolling:
            graphStartingOffset
        } else {
            // Interrupted/scrolling
            _graphRenderFromIndex

        }

        // Number of points that fit in the view, minus two
        val visibleDataIndexRange = (width / _horizontalScale).toInt() - 2

        // Set the range slice scaled to the length of the dataset, e.g:
        //  `0...length - 1`
        val endIndexOfRender = startingIndex + min(visibleDataIndexRange, dataset!!.size - 2)

        if (startingIndex <= endIndexOfRender) {
            // endIndexOfRender - startingIndex + 1 is the number of elements represented
            // in the intercept

            // Calculate vertical intercept (range)
            for (i in startingIndex..endIndexOfRender) {
                // Vertical bounds come only from indices startingIndex..endIndexOfRender; if the
                // window is empty (start past end), min stays Double.MAX_VALUE and max stays
                // -Double.MAX_VALUE, so the returned range is inverted.
                if (min > (dataset!![i].value)) {
                    min = dataset!![i].value
                }
                if (max < (dataset!![i].value)) {
                    max = dataset!![i].value
                }
            }
        }

        // Add some vertical padding to the render view; a flat window is widened to 1 so it can be
        // scaled.
        val padding = if (max == min) 0.5 else (max - min) * _verticalPadding
        min -= padding
        max += padding

        return GraphRenderRange(startingIndex, min, max)
    }

    private fun _drawGrid(canvas: Canvas, min: Double, max: Double) {
        val paint = Paint()

        // Draw grid: thin horizontal lines every 0.1 mV, thick ones every 1 mV
        val range_mv: Double = max - min
        val major_big_lines: Int = range_mv.toInt()
        // Fractional part of max, shifted into [0, 1) for negative values, e.g. max -2.3 gives
        // -0.3 + 1 = 0.7; this is the value distance from the top edge to the first whole-unit
        // line.
        var major_line_initial_pixel_offset: Double = max - max.toInt()
        if (major_line_initial_pixel_offset < 0) {
            major_line_initial_pixel_offset += 1
        }

        // Pixels per value unit, e.g. height 600 over range 8 gives 75 px between thick lines.
        val major_line_pixel_distance: Double = height / range_mv // height = vertical
        val major_line_initial_pixel_offset_in_pixels = major_line_initial_pixel_offset * major_line_pixel_distance
        // Each dot in the buffer represents 5 ms, an small cuadrant of 1mm and a 2mm square are 200 ms
        val major_horizontal_line_width = width / 200
        val major_horizontal_line_step_distance = if (style != Style.continuous) {
            // looper
            0
        } else {
            // This branch only runs once more entries have been received than the view is wide, so
            // the unsigned subtraction below cannot underflow.
            if (totalDataEntriesReceived > width.toULong()) {
                // In continuous
                val graphStartingOffset = (totalDataEntriesReceived - width.toULong())

                // Calculate rendering ranges when:
                // - Scrolling graph:
                //    - renderingFrom refers to a defined index.
                val startingIndex = if (-1 == _graphRenderFromIndex) {
                    graphStartingOffset
                } else {
                    _graphRenderFromIndex.toULong()
                }

                // Distance to the next 200 point division
                val remainderTo200 = startingIndex % 200u

                // Distance to the next multiple of 200, e.g. startingIndex 450 leaves remainder
                // 50, giving an offset of 150; an exact multiple gives 0.
                if (remainderTo200 > 0uL) { 200 - remainderTo200.toInt() } else { 0 }
            } else {
                0
            }
        }

        // Draw 0.1 mV lines
        paint.color = _thinLineColor
        paint.style = Paint.Style.FILL
        val big_line_boxes = 10
        // There are ten minor steps per unit, e.g. range 8 yields 80 minor lines.
        val minor_lines = (range_mv / (1.toDouble() / (big_line_boxes))).toInt()
        val minor_line_pixel_distance: Double = height / range_mv * (1.toDouble() / (big_line_boxes))
        var minor_line_initial_pixel_offset = max * big_line_boxes - (max * big_line_boxes).toInt()
        if (minor_line_initial_pixel_offset < 0) {
            minor_line_initial_pixel_offset += 1
        }
        // Align the 0.1 mV minor lines to the major lines
        val minor_line_vertical_skip_index = big_line_boxes - (major_line_initial_pixel_offset / (1.toDouble() / (big_line_boxes))).toInt()
        val minor_line_initial_pixel_offset_in_pixels = minor_line_initial_pixel_offset * minor_line_pixel_distance

        // Minor lines are drawn only when at least 2 px apart, which avoids a solid fill when the
        // range is large.
        if (minor_line_pixel_distance >= 2) {
            for (i in 0..minor_lines - 1) {
                if ((i + minor_line_vertical_skip_index) % big_line_boxes == 0) {
                    continue
                }
                canvas.drawLine(
                        0F,
                        (minor_line_initial_pixel_offset_in_pixels + i * minor_line_pixel_distance).toFloat(),
                        width.toFloat(),
                        (minor_line_initial_pixel_offset_in_pixels + i * minor_line_pixel_distance).toFloat(),
                        paint
                )
            }
        }

        // Horizontal placement of the 20 point minor divisions (not drawn)
        val width_pixel_distance = width / 20
        val minor_horizontal_line_step_distance = 20
        val minor_horizontal_line_skip_index = big_line_boxes - major_horizontal_line_step_distance / minor_horizontal_line_step_distance
        if (totalDataEntriesReceived > width.toULong()) {
            val graphStartingOffset = totalDataEntriesReceived - width.toULong()
            val startingIndex = if (-1 == _graphRenderFromIndex) {
                graphStartingOffset
            } else {
                _graphRenderFromIndex.toULong()
            }
            val remainderTo20 = (startingIndex % 20u).toInt()
            if (remainderTo20 > 0) {
                val minor_horizontal_line_initial_offset = minor_horizontal_line_step_distance - remainderTo20
            }
        }

        // Draw thick lines
        paint.color =  _thickLineColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2F
        // The loop runs over 0..major_big_lines inclusive, so there is one extra line to cover the
        // partial unit left by the fractional offset.
        for (i in 0..major_big_lines) {
            canvas.drawLine(
                    0F,
                    (major_line_initial_pixel_offset_in_pixels + i * major_line_pixel_distance).toFloat(),
                    width.toFloat(),
                    (major_line_initial_pixel_offset_in_pixels + i * major_line_pixel_distance).toFloat(),
                    paint
            );
        }
    }

    private fun _drawGridVerticalLines(canvas: Canvas, range: GraphRenderRange) {
        val paintDark = Paint()
        paintDark.color = _thickLineColor
        paintDark.style = Paint.Style.STROKE
        paintDark.strokeWidth = 2F

        val paintBright = Paint()
        paintBright.color = _thinLineColor
        paintBright.style = Paint.Style.FILL

        // The loop starts at index 1 or higher because each step compares point i with point i -
        // 1.
        for (i in max(range.fromHorizontal - 1, 1) until min(
            dataset!!.size - 1,
            range.fromHorizontal + (width / this._horizontalScale).toInt()
        )) {
            // Timestamps are treated as milliseconds; a line is drawn when the tenth of a second
            // changes, e.g. 1299 to 1300 moves from 12 to 13.
            val offset = dataset!![i - 1].timestamp / 100 != dataset!![i].timestamp / 100
            if (offset) {
                // Show a line whenever the tenth of a second changes
                // between timestamps.
                val offsetX = (i - range.fromHorizontal) * this._horizontalScale
                // Show a thicker line on each full second
                val tenthsOfSecond = dataset!![i].timestamp / 100
                // A tenth-count divisible by 10 marks a whole second, e.g. timestamp 2000 gives
                // 20, so that line is drawn dark.
                if (tenthsOfSecond % 10L == 0L) {
                    canvas.drawLine(
                        offsetX,
                        0f,
                        offsetX,
                        height.toFloat(),
                        paintDark
                    );
                } else {
                    canvas.drawLine(
                        offsetX,
                        0f,
                        offsetX,
                        height.toFloat(),
                        paintBright
                    );
                }
            }
        }
    }

    private fun _drawGridInterruptionLines(canvas: Canvas, range: GraphRenderRange) {
        // Draw a red interruption line if there is at least one second of interruption
        // between data points
        val paintRed = Paint()
        paintRed.color = Color.RED
        paintRed.style = Paint.Style.STROKE
        paintRed.strokeWidth = 2F

        for (i in max(range.fromHorizontal - 1, 1) until min(
            dataset!!.size - 1,
            range.fromHorizontal + (width / this._horizontalScale).toInt()
        )) {
            val data = dataset!![i]

            // Wait until there is data,
            // do not draw at index [0..1].
            val previous = dataset!![i - 1]
            // A red line is drawn only when more than one whole second is skipped, e.g. previous
            // 3.9 s and current 5.0 s compare 3 < 4.
            if (previous.timestamp / 1000 < data.timestamp / 1000 - 1) {
                val offsetX = (i - range.fromHorizontal) * this._horizontalScale
                canvas.drawLine(
                        offsetX,
                        0F,
                        (offsetX),
                        height.toFloat(),
                        paintRed);
            }
        }
    }

    private fun _drawGridVerticalAxisLabels(canvas: Canvas, min: Double, max: Double) {
        // One label per major line
        val range_mv: Double = max - min
        val major_big_lines: Int = range_mv.toInt() + 1
        var major_line_initial_pixel_offset: Double = max - max.toInt()
        val major_line_pixel_distance: Double = height / range_mv // height = vertical
        // This is the integer value of the topmost thick line; for negative fractions it is
        // lowered along with the offset fix below, e.g. max -2.3 gives label -3 at 0.7 units down.
        var int_major_line_initial_pixel_offset: Int = max.toInt()
        if (major_line_initial_pixel_offset < 0) {
            major_line_initial_pixel_offset += 1
            int_major_line_initial_pixel_offset -= 1
        }

        var initial_pixel = major_line_initial_pixel_offset * major_line_pixel_distance

        val textPaint= Paint()
        textPaint.setARGB(255, 0, 0, 0)
        textPaint.textSize = 30F
        textPaint.setTypeface(Typeface.MONOSPACE)

        // Initial background paint
        val bgPaint= Paint()
        bgPaint.setARGB(223, 255, 255, 255)

        var lastLineTopOffsetPixel = 0F
        var totalLabels = 0F
        for (i in 0..major_big_lines - 1) {
            // for each line calculate the value text label representing the millivolts
            val referenceText = (int_major_line_initial_pixel_offset - i).toString() + "mV"
            val textBounds = Rect()
            textPaint.getTextBounds(referenceText, 0, referenceText.length, textBounds)

            val lineTopOffsetPixel = ((initial_pixel + i * major_line_pixel_distance).toFloat())
            val currentLineDistance = lineTopOffsetPixel - lastLineTopOffsetPixel
            // A label is placed only when its line is more than two text heights below the last
            // labelled line, which prevents overlapping labels.
            if (currentLineDistance > textBounds.height() * 2) {
                lastLineTopOffsetPixel = lineTopOffsetPixel
                val labelTopOffsetPixel = ((initial_pixel.toFloat() - textBounds.height() + i * major_line_pixel_distance)).toInt()

                // Do not draw partially labels: Do not draw labels that offsets
                // the scene frame, i.e: negative or larger than the frame height.
                if (labelTopOffsetPixel + textBounds.height() < 0 || labelTopOffsetPixel >= height) {
                    continue
                }
                totalLabels+=1F

                canvas.drawRect(
                        Rect(0,
                                (initial_pixel.toFloat() - textBounds.height() + i * major_line_pixel_distance).toInt(),
                                (textBounds.width()),
                                ((initial_pixel + i * major_line_pixel_distance)).toInt()),
                        bgPaint
                )

                canvas.drawText(
                        referenceText,
                        0F,
                        lineTopOffsetPixel,
                        // Draw the label above the line, not inside nor below the line.
                        textPaint
                )
            }
        }

        // If before rendering more than one label, no line was big enought to fit
        // a label for it, render the maximum and the minimum always before exiting
        // with at least two labels
        if (totalLabels < 2) {
            var referenceText = max.format(5) + "mV"
            var textBounds = Rect()
            textPaint.getTextBounds(referenceText, 0, referenceText.length, textBounds)
            canvas.drawRect(
                    Rect(0, 0, textBounds.width(), textBounds.height()),
                    bgPaint
            )
            canvas.drawText(referenceText, 0F, textBounds.height().toFloat(), textPaint)

            referenceText = min.format(5) + "mV"
            textBounds = Rect()
            textPaint.getTextBounds(referenceText, 0, referenceText.length, textBounds)
            canvas.drawRect(
                    Rect(0, height - textBounds.height(), textBounds.width(), height),
                    bgPaint
            )
            canvas.drawText(referenceText, 0F, height.toFloat(), textPaint)
        }
    }

    private fun _drawGridHorizontalAxisLabels(canvas: Canvas, range: GraphRenderRange) {
        val bgPaint = Paint()
        bgPaint.setARGB(223, 255, 255, 255)
        val textPaint= Paint()
        textPaint.setARGB(255, 0, 0, 0)
        textPaint.textSize = 30F
        textPaint.setTypeface(Typeface.MONOSPACE)

        // Draw a text label for each new second
        for (i in max(range.fromHorizontal - 1, 1) until min(
            dataset!!.size - 1,
            range.fromHorizontal + (width / this._horizontalScale).toInt()
        )) {
            val data = dataset!![i]

            // Wait until there is data,
            // do not draw at index [0...1].
            val previous = dataset!![i - 1]
            // Labels are drawn only where the whole second increases by exactly one; gaps, and
            // points within the same second, get no label.
            if (previous.timestamp / 1000 != data.timestamp / 1000 - 1) {
                continue
            }

            // Label with the second, or with the hour and minute on each full minute
            val second = (data.timestamp % 60000) / 1000
            val referenceTextTimestamp = if (0L != second) {
                second.toString()
            } else {
                // SimpleDateFormat with no time zone set formats in the device's default time
                // zone.
                val df = SimpleDateFormat("HH")
                val dh = df.format(data.timestamp)
                val dm = SimpleDateFormat("mm").format(data.timestamp)
                "" +dh +"h" +  dm + "m"
            }

            var textBounds = Rect()
            textPaint.getTextBounds(
                referenceTextTimestamp,
                0,
                referenceTextTimestamp.length,
                textBounds
            )

            val offset = ((i - range.fromHorizontal) * this._horizontalScale).toInt()

            canvas.drawRect(
                    Rect(offset,
                            (height - textBounds.height()),
                            textBounds.width() + offset,
                            (height)),
                    bgPaint
            )

            canvas.drawText(
                    referenceTextTimestamp,
                    offset.toFloat(),
                    height.toFloat(),
                    textPaint
            )
        }
    }

    private fun _drawBackToFrontButton(canvas: Canvas) {
        var paint = Paint()
        paint.setARGB(223, 255, 255, 255)
        canvas.drawRect(
                Rect(
                        width - 50 - _returnToFrontButtonTitleBounds.width(),
                        10,
                        width - 10,
                        _returnToFrontButtonTitleBounds.height() + 50),
                paint
        );
        canvas.drawText(
                _returnToFrontButtonTitle,
                width - 30 - _returnToFrontButtonTitleBounds.width().toFloat(),
                30 + _returnToFrontButtonTitleBounds.height().toFloat(),
                _returnToFrontButtonPaint
        );
    }
}


/**
 * Formats with the default locale, so the decimal separator may be a comma.
 */
public fun Double.format(digits: Int) = String.format("%.${digits}f", this)
