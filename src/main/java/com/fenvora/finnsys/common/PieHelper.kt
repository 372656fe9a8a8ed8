package com.fenvora.finnsys.common

/**
 * One slice of a PieView: its share of the whole in percent and its colour.
 */
class PieHelper(val percent: Float, val color: Int)
