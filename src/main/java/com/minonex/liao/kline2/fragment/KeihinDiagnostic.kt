/*
 * Shows live diagnostic values. While the fragment is resumed, a request frame built from the
 * constructor's address is set on ECU. Each response string passed to update is checked for length
 * and turned into bytes. These are fed to this fragment's copies of the items from
 * getKeihinDataItem, and every item with a non-blank value is listed as a title and value row in a
 * DiagnosticAdapter.
 */
package com.minonex.liao.kline2.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import com.minonex.liao.kline2.FragmentMenu1
import com.minonex.liao.kline2.R
import com.minonex.liao.kline2.adapter.DiagnosticAdapter
import com.minonex.liao.module.AFRHistoryItem
import com.minonex.liao.module.ECU
import com.minonex.liao.module.HistoryItem
import com.minonex.liao.module.getKeihinDataItem
import com.minonex.liao.module.toByteArray
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class KeihinDiagnostic(private val address: Byte) : FragmentMenu1() {

    private val mTag = "KeihinDiagnostic"

    private val adapter by lazy {
        DiagnosticAdapter()
    }

    private val dataItems by lazy {
        val items = mutableListOf<HistoryItem>()
        getKeihinDataItem().forEach {
            // Works on copies, so setBytes here does not change the items returned by
            // getKeihinDataItem.
            items.add(it.copy())
        }
        items
    }

    override fun onResume() {
        super.onResume()
        val cmd = byteArrayOf(0x80.toByte(), address, 0xf5.toByte(), 0x02, 0x21, 0x10)
        // Appends one more byte: the low byte of the sum of all bytes, so bytes summing to 0x1A3
        // add 0xA3.
        ECU.setNetCmd(cmd + (cmd.sum() and 0xFF).toByte())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.listView.adapter = adapter
    }

    override fun onPause() {
        super.onPause()
        // An empty command replaces the request, so the request is set only between onResume and
        // onPause.
        ECU.setNetCmd(byteArrayOf())
    }

    override fun update(data: String) {
        val rxPattern = """\S*80F5(?:10|11|12)(?:1A|1B|1F|20)6110\S{50,62}\S*""".toRegex()
        if (data.matches(rxPattern)) {
            // The two hex digits of group 1, minus 2, give the expected byte count; group 2 loses
            // its last two characters. For example, "1A" expects 24 bytes, which is 48 hex
            // characters, and any other length drops the frame.
            val rx = """\S*80F5(?:10|11|12)(1A|1B|1F|20)6110(\S{50,62})\S*""".toRegex()
            val rxList = rx.findAll(data)
            val len = rxList.map { it.groupValues[1] }.joinToString("").toInt(16) - 2
            val withChecksum = rxList.map { it.groupValues[2] }.joinToString("")
            val value = withChecksum.substring(0, withChecksum.length - 2)
            if (len * 2 != value.length) {
                return
            }
            updateDate()
            Log.d(mTag, "value len: ${value.length} value: $value")
            val bytes = value.toByteArray()
            dataItems.forEach {
                it.setBytes(bytes)
            }
            val displayList = mutableListOf<Map<String, String>>()
            dataItems.filter { it.value.isNotBlank() }.forEach {
                val title = context?.getString(it.titleRes) ?: ""
                val valueString = if (it.isSwitch) {
                    // The switch wording depends on bitIndex; a value of "0" gives the first label
                    // of each pair.
                    when (it.bitIndex) {
                        6 -> {
                            getString(if (it.value == "0") R.string.switch_down else R.string.switch_up)
                        }
                        1 -> {
                            getString(if (it.value == "0") R.string.switch_ccw else R.string.switch_cw)
                        }
                        4 -> {
                            getString(if (it.value == "0") R.string.switch_short else R.string.switch_open)
                        }
                        else -> {
                            getString(if (it.value == "0") R.string.switch_off else R.string.switch_on)
                        }
                    }
                } else {
                    if (it is AFRHistoryItem && it.value == "-1") {
                        context?.getString(R.string.out_of_range_o2) ?: ""
                    } else {
                        context?.getString(it.unitRes, it.value) ?: ""
                    }
                }
                displayList.add(mapOf(
                    DiagnosticAdapter.keyTitle to title,
                    DiagnosticAdapter.keyValue to valueString,
                ))
            }
            // MainScope runs on the main thread, where the adapter and its notifyDataSetChanged
            // belong.
            MainScope().launch {
                adapter.set(displayList)
            }
        }
    }
}
