/*
 * Callbacks for an ECU-side component: sending commands, feeding received bytes, starting the
 * K-line, showing messages and supplying its fragment.
 */
package com.minonex.liao.module

import androidx.fragment.app.Fragment

interface ECUListener {

    fun fragment(): Fragment

    fun writeCMD(byteArray: ByteArray)

    fun showMessage(message: String)

    fun setRxValue(bytes: ByteArray)

    fun initKline(bytes: ByteArray)

    fun noResponseAlive()
}
