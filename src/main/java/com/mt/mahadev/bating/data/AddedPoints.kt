package com.mt.mahadev.bating.data

/** One bid row: a combination, its points, its session and the game type. */
data class AddedPoints(val digits: String, val points: String?, val type: String, val gameType: String?)
