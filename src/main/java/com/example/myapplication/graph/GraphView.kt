package com.example.myapplication.graph

/**
 * Formats with the default locale, so the decimal separator may be a comma.
 */
public fun Double.format(digits: Int) = String.format("%.${digits}f", this)
