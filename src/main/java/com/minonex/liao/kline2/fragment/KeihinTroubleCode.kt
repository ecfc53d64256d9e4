package com.minonex.liao.kline2.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.TextView
import com.minonex.liao.kline2.FragmentMenu2
import com.minonex.liao.kline2.R
import com.minonex.liao.module.ECU
import com.minonex.liao.module.ECUListener
import com.minonex.liao.module.checkSum
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Stored trouble codes of a Keihin ECU. While shown, the keep-alive loop polls the codes; Clear and
 * Reset are sent once, straight to the ECU.
 */
open class KeihinTroubleCode(private val address: Byte, private val listener: ECUListener) : FragmentMenu2() {

    protected open val mTag = "KeihinTroubleCode"

    private val listError = mutableListOf<String>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.adapter = object : ArrayAdapter<String>(view.context, 0, listError) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.listitem_error, parent, false)
                v.findViewById<TextView>(R.id.textListItem).text = getItem(position)
                return v
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Read status of trouble codes, group FF00 (all): 80 <address> F5 03 17 FF 00 and checksum.
        // The keep-alive loop sends it every 300 ms in place of the alive frame.
        ECU.setNetCmd(request(0x17, 0xff, 0x00))
    }

    override fun onPause() {
        super.onPause()
        // Back to the alive frame while the screen is hidden.
        ECU.setNetCmd(byteArrayOf())
    }

    override fun clearTroubleCode() {
        // Clear diagnostic information; the ECU answers 54 00.
        listener.writeCMD(request(0x14, 0x00))
    }

    override fun resetAll() {
        // ECU reset, power on.
        listener.writeCMD(request(0x11, 0x01))
    }

    /**
     * Frame to this ECU from the tester: header 0x80, address, 0xF5, length, service and data, then
     * the checksum.
     */
    protected open fun request(vararg body: Int): ByteArray {
        val cmd = byteArrayOf(0x80.toByte(), address, 0xf5.toByte(), body.size.toByte()) +
                body.map { it.toByte() }
        return cmd + cmd.checkSum()
    }

    override fun update(response: String) {
        Log.d(mTag, "update $response")
        val codes = mutableListOf<String>()
        // Reply to the read: 80 F5 <address> <length> 57 <count>, two bytes per code, checksum.
        val read = Regex("80F5(?:10|11|12)(\\S{2})57(\\S{2})(\\S*)").find(response)
        if (read != null) {
            val length = read.groupValues[1].toInt(16)
            val count = read.groupValues[2].toInt(16)
            val rest = read.groupValues[3]
            // A reply whose length disagrees with its count, or not yet complete, is left for the
            // next poll.
            if (length != 2 + count * 2 || rest.length < count * 4 + 2) {
                return
            }
            codes.addAll(rest.substring(0, count * 4).chunked(4))
        } else if (!response.contains(Regex("80F5(?:10|11|12)025400"))) {
            return
        }
        show(codes)
    }

    /**
     * Lists the codes, or none (also after the clear reply), with the time of the update.
     */
    protected fun show(codes: MutableList<String>) {
        if (codes.isEmpty()) {
            codes.add(context?.getString(R.string.none) ?: return)
        }
        MainScope().launch {
            listError.clear()
            listError.addAll(codes)
            (listView?.adapter as? BaseAdapter)?.notifyDataSetChanged()
            txtMessage?.text = sdf.format(Date())
        }
    }
}
