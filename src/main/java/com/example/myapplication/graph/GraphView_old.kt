/*
 * Draws a time series of GraphPoint values as a custom View that redraws itself on every frame
 * while it is attached to a window. Callers push a whole list through updateDataset. onDraw then
 * asks getGraphRenderRange for the start index and vertical span, and both rely on
 * _getFromMillisecondOffset to place a window of width × _msPerPixel ms, which either ends at the
 * newest point or starts where setGraphRenderFromIndex puts it. A point's x is its timestamp
 * distance from the window start divided by _msPerPixel, and its y scales its value between the
 * range's min and max onto the height. Private helpers draw grid lines, mV and second labels and a
 * "Return to Front" box from the same width, height, entry count and render index state.
 */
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
import java.util.ArrayList
import java.util.Date
import kotlin.math.max

class GraphView_old: View {
	/**
	 * fromHorizontal is the dataset index where drawing starts; minVertical and maxVertical give
	 * the value span that is stretched over the full view height.
	 */
	data class GraphRenderRange(val fromHorizontal: Int, val minVertical: Double, val maxVertical: Double )

	//constructors
	constructor (context: Context, title: String, ) : super(context, null, 0, 0) {
		this.title = title
	}
	constructor (context: Context, title: String, attrs: AttributeSet?): super(context, attrs, 0, 0) {
		this.title = title
	}
	constructor(context: Context, title: String, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr, 0) {
		this.title = title
	}
	constructor(context: Context, title: String, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
		this.title = title
	}

	//enums
	enum class Style {
		/**
		 * continuous draws the timestamp-scaled line in onDraw; loop only moves loopGraphIndex
		 * forward in updateDataset.
		 */
		continuous,
		loop
	}

	//vars
	private var dataset: ArrayList<GraphPoint>? = null
	private var title = ""
	/**
	 * Holds the size of the latest list, not a running sum. The grid and label helpers compare it
	 * with width to tell whether the data has run past one screen at one entry per pixel.
	 */
	private var totalDataEntriesReceived : ULong = 0u
	private var style : Style = Style.continuous
	/**
	 * Goes up by one on each update once the list is longer than width, and wraps to 0 after width
	 * - 3.
	 */
	private var loopGraphIndex = 0
	/**
	 * -1 means the view follows the newest data. Any other value is a start index that replaces
	 * the automatic window.
	 */
	private var _graphRenderFromIndex: Long = -1
	/**
	 * Wall-clock second of the minute (0..59) when the first dataset arrived. The horizontal
	 * labels add it so their second numbers line up with real time.
	 */
	private var _initialDatasetEntrySecondIndex : UInt? = null
	private val _returnToFrontButtonTitle = "Return to Front"
	/**
	 * Set up in onAttachedToWindow. The bounds measured there size the box in
	 * _drawBackToFrontButton, so that box needs an attach to have happened first.
	 */
	private val _returnToFrontButtonPaint = Paint()
	private val _returnToFrontButtonTitleBounds = Rect()



	//overrode methods
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		_returnToFrontButtonPaint.setARGB(255, 0, 0, 0)
		_returnToFrontButtonPaint.textSize = 30f
		_returnToFrontButtonPaint.typeface = Typeface.MONOSPACE
		// The title is measured once per attach rather than on every frame.
		_returnToFrontButtonPaint.getTextBounds(_returnToFrontButtonTitle, 0, _returnToFrontButtonTitle.length, _returnToFrontButtonTitleBounds)
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		val paint = Paint()

		// background y axis baselines
		paint.color = Color.GRAY
		// The top and bottom edges are drawn whether or not there is data.
		canvas.drawLine(0f, 0f, width.toFloat(), 0f, paint)
		canvas.drawLine(0f, (height - 1).toFloat(), width.toFloat(), (height - 1).toFloat(), paint)

		// These starting values are replaced by the render range only when there are at least two
		// points.
		var _v_max = Double.MAX_VALUE
		var _v_min = -Double.MAX_VALUE

		// One point cannot form a segment. getGraphRenderRange also reads it[0], so the list must
		// not be empty.
		if (dataset != null && dataset!!.size > 1) {
			var renderRange = getGraphRenderRange()

			_v_min = renderRange.minVertical
			_v_max = renderRange.maxVertical

			// When the window is flat, getGraphRenderRange has already widened it to 1, so the y
			// division below never divides by zero. Example: a range of 2..4 gives an amplitude of
			// 2, and a value of 3 maps to height - 0.5 × height, the middle of the view.
			val maxAmplitude = (renderRange.maxVertical - renderRange.minVertical).toFloat()
			val minimum = _v_min.toFloat()

			paint.color = Color.BLACK
			paint.style = Paint.Style.STROKE
			paint.strokeWidth = 2f

			if (style == Style.continuous) {
				val initialTimestamp = dataset!![0].timestamp
				// Absolute timestamp of the window's left edge: the first point's time plus the
				// window offset.
				val fromTimestampOffset = initialTimestamp + _getFromMillisecondOffset()

				// The loop stops at size - 2 because each step draws a segment to point i + 1.
				for (i in renderRange.fromHorizontal..<(dataset!!.size - 1)) {

					// Stops once a segment would start past the right edge. With width 1000 that
					// edge is 1000 × 5 = 5000 ms after the window start.
					if (dataset!![i].timestamp - fromTimestampOffset > width * _msPerPixel) {
						break
					}

					// Example: a point 2500 ms after the window start lands at x = 500. The point
					// before the start gets a negative x and the canvas clips it.
					val logicalFromX = (dataset!![i].timestamp - fromTimestampOffset).toFloat() / _msPerPixel
					val logicalToX = (dataset!![i + 1].timestamp - fromTimestampOffset).toFloat() / _msPerPixel

					canvas.drawLine(
						logicalFromX,
						height - (dataset!![i].value.toFloat() - minimum) / maxAmplitude * height,
						logicalToX,
						height - (dataset!![i + 1].value.toFloat() - minimum) / maxAmplitude * height,
						paint
					)
				}
			}
		}

		// only schedule next frame while attached to a window
		if (isAttachedToWindow) {
			// invalidate() asks for another onDraw, so the view keeps redrawing itself without
			// being told.
			invalidate()
		}
	}


	//methods
	// replace the dataset; onDraw() picks it up on its next frame
	fun updateDataset(newDataset: ArrayList<GraphPoint>) {
		// Example: a wall clock of 12:00:47.300 gives 47. This is set only when no dataset was
		// held before.
		if (dataset == null) _initialDatasetEntrySecondIndex = ((Date().time / 1_000) % 60).toUInt()
		dataset = newDataset
		totalDataEntriesReceived = newDataset.size.toULong()

		if (dataset != null) {
			if (style == Style.loop) {
				// In loop style the index only moves once the list holds more entries than there
				// are pixels across.
				if (dataset!!.size > width) {
					loopGraphIndex++
					if (loopGraphIndex > (width - 3)) {
						loopGraphIndex = 0
					}
				}
			}
		}
	}

	// use new style; loop style restarts from index 0
	fun setStyle(newStyle: Style) {
		this.style = newStyle
		if (newStyle == Style.loop) {
			loopGraphIndex = 0
		}
	}

	/**
	 * Passing -1 returns the view to following the newest data.
	 */
	fun setGraphRenderFromIndex(index: Long) {
		_graphRenderFromIndex = index
	}



	//compute methods
	private val _msPerPixel = 5
	/**
	 * Returns the window start in ms after the first point and needs a non-empty dataset. By
	 * default the window ends at the last point: a span of 8000 ms with width 1000 gives 8000 -
	 * 5000 = 3000. A span shorter than the window gives 0, so the data is drawn from the left
	 * edge.
	 */
	private fun _getFromMillisecondOffset(): Long {
		val initialTimestamp = dataset!![0].timestamp
		val latestTimestamp = dataset!!.last().timestamp

		var fromTimestampOffset = max((latestTimestamp - initialTimestamp) - ((width) * _msPerPixel), 0)

		// Any value other than -1 set through setGraphRenderFromIndex is an index; at one entry per
		// pixel it starts the window _msPerPixel ms per entry in, as the grid and labels count it.
		if (-1L != _graphRenderFromIndex) {
			fromTimestampOffset = _graphRenderFromIndex * _msPerPixel
		}

		return fromTimestampOffset
	}

	/**
	 * Finds the first point whose time after the first point is greater than the offset, then
	 * starts one index earlier so the segment crossing the left edge is drawn. Example: with
	 * points every 10 ms and an offset of 3000, index 301 is the first one past the offset, so
	 * fromHorizontal is 300.
	 */
	fun getGraphRenderRange() : GraphRenderRange {
		var _min = Double.MAX_VALUE
		var _max = -Double.MAX_VALUE
		var fromHorizontal: Int = 0
		val fromMillisecondOffset = _getFromMillisecondOffset()

		dataset!!.let {
			val initialTimestamp = it[0].timestamp
			for (i in it.indices) {
				val datum = it[i]

				if ((datum.timestamp - initialTimestamp) > fromMillisecondOffset) {
					fromHorizontal = i - 1
					for (j in fromHorizontal..<it.size) {
						val queriedDatum = it[j]

						if (_min > queriedDatum.value) {
							_min = queriedDatum.value
						}

						if (_max < queriedDatum.value) {
							_max = queriedDatum.value
						}

						// The min/max scan ends after the first point past the visible window,
						// offset + width * _msPerPixel ms. That point is still included in the range.
						if ((queriedDatum.timestamp - initialTimestamp) > (fromMillisecondOffset + (width * _msPerPixel))) { break }
					}

					break
				}
			}
		}

		// If no point lies past the offset, fromHorizontal stays 0 and min/max keep their
		// ±Double.MAX_VALUE starting values. A flat window is widened to 1 so it can be scaled.
		if (_min == _max) { _min -= 0.5; _max += 0.5 }
		return GraphRenderRange(fromHorizontal, _min, _max)
	}


	/**
	 * Draws horizontal lines at every whole value and lighter ones every 0.1, plus vertical lines
	 * every 200 px and lighter ones every 20 px. The vertical lines shift with the render index so
	 * they move along with the data.
	 */
	private fun _drawGrid(canvas: Canvas, min: Double, max: Double) {
		val paint = Paint()

		//major vertical lines
		val maxAmplitude = max - min

		val majorLines = maxAmplitude.toInt()
		// This is the distance from the top down to the first whole value. max 3.4 gives 0.4
		// units, so the first major line sits at value 3. max -0.3 gives -0.3, which the next step
		// turns into 0.7, the line at value -1.
		var majorLineInitialOriginOffset = max - max.toInt()

		if (majorLineInitialOriginOffset < 0) {
			majorLineInitialOriginOffset += 1.0
		}

		// Pixels per value unit.
		val majorLineOffset = height / (maxAmplitude)
		val majorLineInitialOriginOffsetInPixels = majorLineInitialOriginOffset * majorLineOffset

		val majorHorizontalLines = width / 200
		val majorHorizontalLineOffset = 200
		var majorHorizontalInitialOriginOffset = 0

		if (style == Style.continuous) {
			if (totalDataEntriesReceived > width.toUInt()) {
				val offsetForHorizontalGridCount = totalDataEntriesReceived - width.toUInt()
				var offsetForHorizontalGridIndex = offsetForHorizontalGridCount
				if (-1L != _graphRenderFromIndex) {
					offsetForHorizontalGridIndex = _graphRenderFromIndex.toULong()
				}

				// Example: an index of 250 gives 250 % 200 = 50, so the first vertical line sits
				// at 200 - 50 = 150 px.
				majorHorizontalInitialOriginOffset = (offsetForHorizontalGridIndex % 200u).toInt()
                if (majorHorizontalInitialOriginOffset > 0) {
                    majorHorizontalInitialOriginOffset = majorHorizontalLineOffset - majorHorizontalInitialOriginOffset
                }
			}
		}

		//draw minor vertical lines
		paint.color = Color.LTGRAY
		paint.style = Paint.Style.FILL
		val minorLines = (maxAmplitude / 0.1).toInt()
		val minorLineOffset = height / maxAmplitude * 0.1
		var minorLineInitialOriginOffset = (max * 10) - (max * 10).toInt()

		if (minorLineInitialOriginOffset < 0) {
			minorLineInitialOriginOffset += 1.0
		}

		// Leaves out the minor lines that fall on major ones. Example: a fraction of 0.4 gives 6,
		// and i = 4 makes (6 + 4) % 10 == 0, which is the 0.4-unit line that is also the major
		// line at value 3.
		val minorVerticalSkipIndex = (10 - (majorLineInitialOriginOffset / 0.1).toInt())
		val minorLineInitialOriginOffsetInPixels = minorLineInitialOriginOffset * minorLineOffset

		// Minor horizontal lines are left out when they would be less than 2 px apart.
		if (minorLineOffset >= 2) {
			for (i in 0..(minorLines - 1)) {
				if ((minorVerticalSkipIndex + i) % 10 != 0) {
					canvas.drawLine(0f, (minorLineInitialOriginOffsetInPixels + (i * minorLineOffset)).toFloat(), width.toFloat(), (minorLineInitialOriginOffsetInPixels + (i * minorLineOffset)).toFloat(), paint)
				}
			}
		}

		// horizontal 20px lines
		val minorHorizontalLines = width / 20
		val minorHorizontalLineOffset = 20
		var minorHorizontalInitialOriginOffset = 0
		// Same skip for the 20 px lines. A major offset of 150 gives 10 - 7 = 3. With index 250
		// the minor offset is 20 - 10 = 10, so i = 7 lands on 150 px and is skipped.
		val minorHorizontalSkipIndex = (10 - ((majorHorizontalInitialOriginOffset) / minorHorizontalLineOffset))

		// Unlike the 200 px shift, this shift applies in either style.
		if (totalDataEntriesReceived > width.toUInt()) {
			val offsetForHorizontalGridCount = totalDataEntriesReceived - width.toUInt()
			var offsetForHorizontalGridIndex: ULong = offsetForHorizontalGridCount
			if (-1L != _graphRenderFromIndex) {
				offsetForHorizontalGridIndex = _graphRenderFromIndex.toULong()
			}

			minorHorizontalInitialOriginOffset = (offsetForHorizontalGridIndex % 20u).toInt()

			if (minorHorizontalInitialOriginOffset > 0) {
				minorHorizontalInitialOriginOffset = minorHorizontalLineOffset - minorHorizontalInitialOriginOffset
			}
		}

		for (i in 0..(minorHorizontalLines - 1)) {
			if ((minorHorizontalSkipIndex + i) % 10 != 0) {
				canvas.drawLine((i * minorHorizontalLineOffset + minorHorizontalInitialOriginOffset).toFloat(), 0f, (i * minorHorizontalLineOffset + minorHorizontalInitialOriginOffset).toFloat(), height.toFloat(), paint)
			}
		}

		//draw major lines
		paint.color = Color.GRAY
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = 2f

		// The range is inclusive, so a partial unit at the bottom still gets its line.
		for (i in 0..majorLines) {
			canvas.drawLine(0f, (majorLineInitialOriginOffsetInPixels + (i * majorLineOffset)).toFloat(), width.toFloat(), (majorLineInitialOriginOffsetInPixels + (i * majorLineOffset)).toFloat(), paint)
		}

		for (i in 0..majorHorizontalLines) {
			canvas.drawLine((majorHorizontalInitialOriginOffset + (i * majorHorizontalLineOffset)).toFloat(), 0f, (majorHorizontalInitialOriginOffset + (i * majorHorizontalLineOffset)).toFloat(), height.toFloat(), paint)
		}
	}

	/**
	 * Labels each whole value line with its value in mV. A label is skipped when it lies within
	 * two text heights of the previous drawn one. If fewer than two labels are drawn, the exact
	 * max goes at the top and the exact min at the bottom instead.
	 */
	private fun _drawGridVerticalAxisLabels(canvas: Canvas, min: Double, max: Double) {
		//major vertical label positions
		val maxAmplitude = max - min

		val majorLines = maxAmplitude.toInt()  + 1
		var majorLineInitialOriginOffset = max - max.toInt()
		val majorLineOffset = height / (maxAmplitude)

		var majorLineInitialAxisLabelIndex = max.toInt()

		if (majorLineInitialOriginOffset < 0) {
			majorLineInitialOriginOffset += 1.0
			// For max -0.3, toInt() gives 0. The wrapped fraction puts the first line at -1, so
			// the label index drops to match.
			majorLineInitialAxisLabelIndex -= 1
		}

		val majorLineInitialOriginOffsetInPixels = majorLineInitialOriginOffset * majorLineOffset
		val textPaint = Paint()

		textPaint.setARGB(255, 0, 0, 0)
		textPaint.textSize = 30f
		textPaint.typeface = Typeface.MONOSPACE

		val rectPaint = Paint()
		rectPaint.setARGB(223, 255, 255, 255)

		var labelsDrawn = 0
		var lastLabelHeightOffset = 0f

		var textBounds = Rect()

		for (i in 0..(majorLines - 1)) {
			val label = "${(majorLineInitialAxisLabelIndex - i)}mV"
			textPaint.getTextBounds(label, 0, label.length, textBounds)

			val labelHeightOffset = (majorLineInitialOriginOffsetInPixels + (i * majorLineOffset)).toFloat()

			// lastLabelHeightOffset starts at 0, so a label closer than two text heights to the
			// top edge is not drawn.
			if ((labelHeightOffset - lastLabelHeightOffset) > (2 * textBounds.height())) {
				lastLabelHeightOffset = labelHeightOffset

				// The backing box spans one text height above the label baseline.
				val topBoundsRect = (majorLineInitialOriginOffsetInPixels.toFloat() - textBounds.height() + (i * majorLineOffset)).toInt()
				val bottomBoundsRect = topBoundsRect + textBounds.height()

				// Labels that are fully off-screen are skipped before they are counted.
				if (bottomBoundsRect < 0 || topBoundsRect >= height) {
					continue
				}

				labelsDrawn++
				canvas.drawRect(Rect(0, (majorLineInitialOriginOffsetInPixels.toFloat() - textBounds.height() + (i * majorLineOffset)).toInt(), textBounds.width(), (majorLineInitialOriginOffsetInPixels + (i * majorLineOffset)).toInt()), rectPaint)
				canvas.drawText(label, 0f, labelHeightOffset, textPaint)
			}
		}

		if (labelsDrawn < 2) {
				val maxLabel = "${max.format(5)}mV"
				textPaint.getTextBounds(maxLabel, 0, maxLabel.length, textBounds)
				canvas.drawRect(
					Rect(
						0,
						0,
						textBounds.width(),
						textBounds.height()
					), rectPaint
				)
				canvas.drawText(maxLabel, 0f, textBounds.height().toFloat(), textPaint)

				val minLabel = "${min.format(5)}mV"
				textPaint.getTextBounds(minLabel, 0, minLabel.length, textBounds)
				canvas.drawRect(
					Rect(
						0,
						height - textBounds.height(),
						textBounds.width(),
						height
					), rectPaint
				)
				canvas.drawText(minLabel, 0f, height.toFloat(), textPaint)
		}
	}

	/**
	 * Every 200 px, which is 1000 ms at 5 ms per pixel, gets a label with a second count.
	 * horizontalAxisSequentialIndexOffset counts the 200-entry blocks that have scrolled past.
	 * Example: a total of 1450 with width 1000 gives 450 / 200 + 1 = 3, and the first label sits
	 * at 200 - 50 = 150 px.
	 */
	private fun _drawGridHorizontalAxisLabels(canvas: Canvas, min: Double, max: Double) {
		val majorHorizontalLines = width / 200
		val majorHorizontalLineOffset = 200
		var majorHorizontalInitialOriginOffset = 0
		var horizontalAxisSequentialIndexOffset: ULong = 0u

		if (totalDataEntriesReceived > width.toUInt()) {
			horizontalAxisSequentialIndexOffset = (totalDataEntriesReceived - width.toULong()) / 200u + 1u
		}

		if (style == Style.continuous) {
			if (totalDataEntriesReceived > width.toUInt()) {
				val offsetForHorizontalGridCount = totalDataEntriesReceived - width.toUInt()
				var offsetForHorizontalGridIndex = offsetForHorizontalGridCount
				if (-1L != _graphRenderFromIndex) {
					offsetForHorizontalGridIndex = _graphRenderFromIndex.toULong()
					horizontalAxisSequentialIndexOffset = (offsetForHorizontalGridIndex / 200u + 1u)
				}

				majorHorizontalInitialOriginOffset = (offsetForHorizontalGridIndex % 200u).toInt()
				if (majorHorizontalInitialOriginOffset > 0) {
					majorHorizontalInitialOriginOffset = majorHorizontalLineOffset - majorHorizontalInitialOriginOffset
				}

				if (0 == majorHorizontalInitialOriginOffset) {
					// When the offset is exactly zero the first line sits at x = 0 and belongs to
					// the earlier block. Example: a total of 1400 gives 3, which drops to 2.
					horizontalAxisSequentialIndexOffset -= 1u
				}
			}
		}


		val textPaint = Paint()
		textPaint.setARGB(255, 0, 0, 0)
		textPaint.textSize = 30f
		textPaint.typeface = Typeface.MONOSPACE

		val rectPaint = Paint()
		rectPaint.setARGB(223, 255, 255, 255)

		for (i in 0..majorHorizontalLines) {
			// Needs _initialDatasetEntrySecondIndex, which is set by the first updateDataset call.
			// The sum wraps into 0..59.
			val secondIndex = (i.toULong() + horizontalAxisSequentialIndexOffset + _initialDatasetEntrySecondIndex!!) % 60u
			var label = "${(secondIndex)}sec"

			// At second 0 the label shows hour and minute instead. That time is the current clock
			// stepped back one second for each label from the right.
			if (secondIndex == 0uL) {
				//new minute; draw hour and minutes
				var epochTimeMilliSeconds = (Date().time - ((majorHorizontalLines - i - 1) * 1000))

				if (-1L != _graphRenderFromIndex) {
					// When viewing from a set index, the time is shifted back further by 5 ms for
					// each entry that index lies behind the newest one.
					epochTimeMilliSeconds -= ((totalDataEntriesReceived - _graphRenderFromIndex.toULong()) * _msPerPixel.toUInt()).toInt()
				}

				val dateHr = SimpleDateFormat("HH").format(epochTimeMilliSeconds)
				val dateMin = SimpleDateFormat("mm").format(epochTimeMilliSeconds)

				label = "${(dateHr)}h${(dateMin)}m"
			}

			val bounds = Rect()

			textPaint.getTextBounds(label, 0, label.length, bounds)
			canvas.drawRect(Rect((i * majorHorizontalLineOffset) + majorHorizontalInitialOriginOffset, height - bounds.height(), (i * majorHorizontalLineOffset) + majorHorizontalInitialOriginOffset + bounds.width(), height), rectPaint)
			canvas.drawText(label, (i * majorHorizontalLineOffset + majorHorizontalInitialOriginOffset).toFloat(), height.toFloat(), textPaint)
		}
	}

	private fun _drawBackToFrontButton(canvas: Canvas) {
		val rectPaint = Paint()
		rectPaint.setARGB(223, 255, 255, 255)

		// The box sits in the top-right corner, 10 px in from the right edge and 10 px down from
		// the top. Its size is the measured title plus 40 px of padding in each direction.
		canvas.drawRect(Rect(width - 50 - _returnToFrontButtonTitleBounds.width(), 10, width - 10, _returnToFrontButtonTitleBounds.height() + 50), rectPaint)
		canvas.drawText(_returnToFrontButtonTitle, (width - 30 - _returnToFrontButtonTitleBounds.width()).toFloat(), (_returnToFrontButtonTitleBounds.height() + 30).toFloat(), _returnToFrontButtonPaint)
	}
}
