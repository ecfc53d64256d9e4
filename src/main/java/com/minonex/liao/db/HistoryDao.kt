/*
 * Declares the Room queries and the insert for the History table, including queries that group
 * rows into HistoryFile summaries.
 */
package com.minonex.liao.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.minonex.liao.module.HistoryFile

@Dao
interface HistoryDao {

    @Query("SELECT * FROM History WHERE historyId == :historyId")
    fun loadAllById(historyId : String): LiveData<List<History>>

    @Query("SELECT * FROM History WHERE historyId == :historyId")
    fun fetchById(historyId: String): List<History>

    /**
     * Returns one summary per historyId and manufacturer pair, with its earliest timestamp and its
     * row count. For example, rows at 100, 200 and 300 under id A give timestamp 100 and count 3.
     */
    @Query("SELECT historyId, manufacturer, min(timestamp) AS timestamp, count(historyId) AS count FROM History GROUP BY historyId, manufacturer")
    fun listHistory(): List<HistoryFile>

    @Query("SELECT historyId, manufacturer, min(timestamp) AS timestamp, count(historyId) AS count FROM History WHERE historyId == :historyId GROUP BY historyId ")
    fun fetchHistoryFile(historyId: String): HistoryFile

    /**
     * timestamp is the primary key, so inserting a row whose timestamp already exists replaces the
     * old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(value: History)

}
