/*
 * Identifies one saved history record by time, id and manufacturer.
 */
package com.minonex.liao.module

data class HistoryFile(val timestamp: Long, val historyId: String, val manufacturer: String)
