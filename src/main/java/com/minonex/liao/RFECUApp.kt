/*
 * Initializes the Room database in Application.onCreate, which runs before any screen can query
 * it.
 */
package com.minonex.liao

import android.app.Application
import com.minonex.liao.db.AppDatabase

class RFECUApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppDatabase.init(applicationContext)
    }
}
