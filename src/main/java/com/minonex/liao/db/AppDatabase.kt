/*
 * Holds a single process-wide Room database named "database" with the History table. Its DAO is
 * exposed statically, so callers never handle the database instance.
 */
package com.minonex.liao.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [History::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun historyDao(): HistoryDao
    
    companion object {
        @Volatile
        private lateinit var instance: AppDatabase
        
        @JvmStatic
        val historyDao: HistoryDao by lazy { instance.historyDao() }
        
        @JvmStatic
        fun init(context: Context) {
            synchronized(this)  {
                instance = Room.databaseBuilder(
                        context,
                        AppDatabase::class.java, "database"
                    )
                    .allowMainThreadQueries()
                    .build()
            }
        }
    }
}
