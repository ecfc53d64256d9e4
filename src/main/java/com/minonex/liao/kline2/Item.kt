/*
 * One row of the history list; fromDB selects which detail fragment opens.
 */
package com.minonex.liao.kline2

data class Item(val timestamp: Long, val title: String, val identifier: String, val fromDB: Boolean = true)
