/*
 * One sampled value with its epoch-millisecond time, defaulting to the time of creation.
 */
package com.example.myapplication.graph

import java.util.Date

data class GraphPoint(val value: Double, val timestamp: Long = Date().time)
