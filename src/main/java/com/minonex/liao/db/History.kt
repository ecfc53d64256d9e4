/*
 * Room entity for one stored history row, keyed by its timestamp.
 */
package com.minonex.liao.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class History(
        @PrimaryKey val timestamp: Long,
        val historyId: String,
        val manufacturer: String,
        val data : String
)
