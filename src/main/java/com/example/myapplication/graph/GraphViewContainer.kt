/*
 * Hosts one or three GraphView children, lays them out, and turns horizontal drags into a render
 * start index shared by every graph. initializeForECGMode creates the children, and
 * passGraphDataset feeds each graph and stores the latest dataset size used for scroll limits.
 * Every touch is handled here. Returning to the newest data sends -1 to all graphs, while a drag
 * sends the base index minus the drag offset in points.
 */
package com.example.myapplication.graph

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.min

class GraphViewContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : ViewGroup(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Kept in creation order, so list indices match the child indices from addView.
     */
    private var graphViews = ArrayList<GraphView>()
    private var currentGraphStyle = GraphView.Style.continuous

    private var _lastDatasetSize = 0
    /**
     * Pixels per data point; it is given to each child and used to turn pixel widths and drag
     * distances into point counts.
     */
    private val _horizontalScale = 4.0f

    /**
     * Graph whose Return to Front button is checked and toggled; it is 1 in three-graph mode, the
     * graph titled I.
     */
    private var _primaryGraphIndex = 0
    // Pozice prvního merknutého pixelu
    private var _scrollTouchEventInitialPoint: Float = 0.0F
    // Offset scrollingu
    private var _scrollHorizontalOffset = 0
    // Offset scrollingu v okamziku stisknuti
    private var _scrollHorizontalOffsetOnTouch = 0
    // Index, od ktereho se vykresluje pri scrollingu
    private var _lastGraphRenderRangeFrom = 0

    private var _lastDatasetTimestamp = 0L

    /**
     * True only while a drag that started a scroll lasts; while it is true, each event resends the
     * render index.
     */
    private var _scrollHorizontalInProgress: Boolean = false
    public fun initializeForECGMode(ecgMode: UInt) {
        if (0u == ecgMode || 1u == ecgMode) {
            _addGraphView("")
        } else if (3u == ecgMode) {
            _addGraphView("II")
            _addGraphView("I")
            _addGraphView("III")
            _primaryGraphIndex = 1
        }
    }

    /**
     * Subset indices without a graph are ignored. The list must be non-empty, since its last
     * timestamp is read, and the stored size comes from whichever subset arrived last.
     */
    public fun passGraphDataset(dataset: ArrayList<GraphPoint>, subset: Int) {
        if (subset >= graphViews.count()) return
        graphViews[subset].updateDataset(dataset)
        _lastDatasetSize = dataset.count()
        _lastDatasetTimestamp = dataset[dataset.count() - 1].timestamp
    }

    public fun switchGraphStyle() {
        if (currentGraphStyle == GraphView.Style.continuous) {
            currentGraphStyle = GraphView.Style.loop
        } else {
            currentGraphStyle = GraphView.Style.continuous
        }
        graphViews.forEach {
            it.setStyle(currentGraphStyle)
        }
    }

    private fun _addGraphView(title: String) {
        val newGraphView = GraphView(context, title)
        newGraphView.setHorizontalScale(_horizontalScale)
        addView(newGraphView)
        graphViews.add(newGraphView)
    }

    override fun shouldDelayChildPressedState() = false

    /**
     * One child fills a landscape container. In portrait it gets a vertically centred band as tall
     * as the container is wide. Three children each take a third of the height, ordered child 1,
     * 0, 2 from the top, so the titles read I, II, III.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (1 == childCount) {
            if (width > height) {
                getChildAt(0).layout(0, 0, width, height)
            } else {
                val centerY = height / 2
                val graphHeight = width / 2
                getChildAt(0).layout(0, centerY - graphHeight, width + l, centerY + graphHeight)
            }
        } else if (3 == childCount) {
            val height = height / 3
            val layoutOrder = intArrayOf(1, 0, 2)
            for (i in 0..2) {
                getChildAt(layoutOrder[i]).layout(0, height * i, width, height * (i + 1))
            }
        }
    }

    /**
     * Children never receive touches; all of them go to onTouchEvent here.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // TODO: zrusit BackToFront button pri scrollingu
                val buttonRect = Rect(
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.left,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.top + graphViews[_primaryGraphIndex].top,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.right,
                    graphViews[_primaryGraphIndex].returnToFrontButtonRect.bottom  + graphViews[_primaryGraphIndex].top
                )
                // Pokud uzivatel stisknul Back to front tlacitko
                if (buttonRect.contains(event.getX(0).toInt(), event.getY(0).toInt())) {
                    // The button rect is shifted by the primary graph's top into container
                    // coordinates; a hit clears the scroll state and follows the newest data.
                    _lastGraphRenderRangeFrom = 0
                    _scrollHorizontalOffset = 0
                    graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                    _setRenderFromIndexToAllGraphs(-1)
                    return true
                } else {
                    // A scroll starts only when the stored dataset has more points than the
                    // container's pixel width.
                    if (_lastDatasetSize > width) { // Pokud se data nevejdou do celeho zobrazeni
                        /**
                        * TODO: zkontrolvat ze se to scrolluje plynule
                        **/
                        _scrollHorizontalInProgress = true // Scrolling zacal
                        _scrollTouchEventInitialPoint = event.getX(0) // UlOzeni pozice "first" touch
                        _scrollHorizontalOffsetOnTouch = _scrollHorizontalOffset
                        // The base index is fixed only on the first drag after a return to the
                        // newest data: the point count minus the points that fit. A width of 1080
                        // at scale 4 fits 270 points, so 2000 points give a base of 1730.
                        if (_scrollHorizontalOffsetOnTouch == 0) { // Pokud hodnota scrollingu zatim nebyla nastavena
                            // Nastaveni range scrollingu
                            // TODO: tady se vypocitava zpatecni velikost "durationu v pixelech" a zase sem, asi jsem zapomnel udelat div/mult u horizontalScale, nebo jsem to nekde ztratil??
                            _lastGraphRenderRangeFrom = _lastDatasetSize - (width / _horizontalScale).toInt()
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(true) // Enable "back to front" button
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (_scrollHorizontalInProgress) { // Pokud scrollovani zacalo
                    // Dragging right gives a positive offset and older data; 400 pixels at scale 4
                    // is 100 points, so the index becomes 1630.
                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + ((event.getX(0) - _scrollTouchEventInitialPoint) / _horizontalScale).toInt()
                    // Kontrola zda neni range scrolovani vetsi, nez maximum na horni hranici "lastDatasetSize zobrazeni"
                    if (_lastDatasetSize != 0) { // Dataset se scrollovat vubec nemusi
                        // Reaching or passing the newest window returns to following; for example,
                        // an offset of -5 gives 1735 against a base of 1730. The offset check
                        // stops a drag with zero offset from resetting at once.
                        if ((_lastGraphRenderRangeFrom - _scrollHorizontalOffset) >= (_lastDatasetSize - (width / _horizontalScale).toInt())) { // Pokud uzivatel pretahl scrolovani
                            if (_scrollHorizontalOffset != 0) {
                                _scrollHorizontalOffset = -(_lastDatasetSize - (width / _horizontalScale).toInt() - _lastGraphRenderRangeFrom - 1)
                                _scrollHorizontalInProgress = false // Scroll byl ukoncen
                                _scrollHorizontalOffset = 0
                                _lastGraphRenderRangeFrom = 0
                                graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                                _setRenderFromIndexToAllGraphs(-1)
                                return true
                            }
                        }
                        // Caps the offset at the base, so the render index never goes below 0.
                        _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                if (_scrollHorizontalInProgress) { // Pokud scrollovani zacalo
                    _scrollHorizontalInProgress = false // Scrolling konec
                    // The flag is cleared first, so this offset is not resent below, and the
                    // graphs keep the index from the last move.
                    _scrollHorizontalOffset = _scrollHorizontalOffsetOnTouch + ((event.getX(0) - _scrollTouchEventInitialPoint) / _horizontalScale).toInt()
                    if (_lastDatasetSize != 0) { // Dataset se scrollovat vubec nemusi
                        // Unlike on move, a zero offset is not exempt here, so releasing without
                        // net movement can return to following.
                        if ((_lastGraphRenderRangeFrom - _scrollHorizontalOffset) >= (_lastDatasetSize - (width / _horizontalScale).toInt())) { // Pokud uzivatel pretahl scrolovani
                            _scrollHorizontalOffset = 0
                            _lastGraphRenderRangeFrom = 0
                            graphViews[_primaryGraphIndex].enableBackToFrontButton(false)
                            _setRenderFromIndexToAllGraphs(-1)
                            return true
                        }
                        _scrollHorizontalOffset = min(_scrollHorizontalOffset, _lastGraphRenderRangeFrom)
                    }
                }
            }
        }
        if (_scrollHorizontalInProgress) {
            _setRenderFromIndexToAllGraphs(_lastGraphRenderRangeFrom - _scrollHorizontalOffset)
        }
        return true // True = event byl zpracovan
    }

    private fun _setRenderFromIndexToAllGraphs(scrollOffset: Int) {
        graphViews.forEach {
            it.setGraphRenderFromIndex(scrollOffset)
        }
    }
}
