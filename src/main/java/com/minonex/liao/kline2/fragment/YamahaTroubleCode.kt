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
 * Stored trouble codes of a Yamaha ECU (address 0x10, tester 0xF0). While shown, the keep-alive
 * loop polls the codes; Clear and Reset are sent once, straight to the ECU.
 */
class YamahaTroubleCode(private val listener: ECUListener) : FragmentMenu2() {

    private val mTag = "YamahaTroubleCode"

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
        // Read status of trouble codes, group FF00 (all): 83 10 F0 17 FF 00 and checksum.
        ECU.setNetCmd(request(0x17, 0xff, 0x00))
    }

    override fun onPause() {
        super.onPause()
        ECU.setNetCmd(byteArrayOf())
    }

    override fun clearTroubleCode() {
        listener.writeCMD(request(0x14, 0x00))
    }

    override fun resetAll() {
        listener.writeCMD(request(0x11, 0x01))
    }

    /**
     * Frame to the ECU from the tester: header 0x80 plus the length, 0x10, 0xF0, service and data,
     * then the checksum.
     */
    private fun request(vararg service: Int): ByteArray {
        val cmd = byteArrayOf((0x80 + service.size).toByte(), 0x10, 0xf0.toByte()) + service.map { it.toByte() }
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
