package com.cytabex.fastresult.bating.data

/** The server's answer to a digits request. */
data class SpDpTpDigits(val status: Boolean?, val msg: String?, val combinations: List<String>?)
