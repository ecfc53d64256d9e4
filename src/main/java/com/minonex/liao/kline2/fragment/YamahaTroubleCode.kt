package com.minonex.liao.kline2.fragment

import android.util.Log
import com.minonex.liao.module.ECUListener
import com.minonex.liao.module.checkSum

/**
 * Stored trouble codes of a Yamaha ECU (address 0x10, tester 0xF0): the Keihin screen with
 * Yamaha's frames.
 */
class YamahaTroubleCode(listener: ECUListener) : KeihinTroubleCode(0x10, listener) {

    override val mTag = "YamahaTroubleCode"

    /**
     * Frame to the ECU from the tester: header 0x80 plus the length, 0x10, 0xF0, service and data,
     * then the checksum.
     */
    override fun request(vararg body: Int): ByteArray {
        val cmd = byteArrayOf((0x80 + body.size).toByte(), 0x10, 0xf0.toByte()) + body.map { it.toByte() }
        return cmd + cmd.checkSum()
    }

    override fun update(response: String) {
        Log.d(mTag, "update $response")
        val codes = mutableListOf<String>()
        // Reply to the read: one header byte, F0 10 57 <count>, two bytes per code, checksum.
        val read = Regex("\\w{2}F01057(\\S{2})(\\S*)").find(response)
        if (read != null) {
            val count = read.groupValues[1].toInt(16)
            val rest = read.groupValues[2]
            // Not yet complete: left for the next poll.
            if (rest.length < count * 4 + 2) {
                return
            }
            codes.addAll(rest.substring(0, count * 4).chunked(4))
        } else if (!response.contains("F01054")) {
            return
        }
        show(codes)
    }
}
