/*
 * Shows live diagnostic values. While the fragment is resumed, a fixed request is set on ECU. Each
 * response string passed to update is stripped of its framing and joined into one hex payload. The
 * payload is fed as bytes to this fragment's copies of the items from getYamahaDataItem, and every
 * item with a non-blank value is listed as a title and value row in a DiagnosticAdapter.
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
import com.minonex.liao.module.getYamahaDataItem
import com.minonex.liao.module.toByteArray
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class YamahaDiagnostic : FragmentMenu1() {

    private val mTag = "YamahaDiagnostic"

    private val adapter by lazy {
        DiagnosticAdapter()
    }

    private val dataItems by lazy {
        val items = mutableListOf<HistoryItem>()
        getYamahaDataItem().forEach {
            items.add(it.copy())
        }
        items
    }

    override fun onResume() {
        super.onResume()
        // Fixed request set while resumed; onPause replaces it with an empty one.
        ECU.setNetCmd(byteArrayOf(0x82.toByte(), 0x10, 0xf0.toByte(), 0x21, 0x01, 0xa4.toByte()))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.listView.adapter = adapter
    }

    override fun onPause() {
        super.onPause()
        ECU.setNetCmd(byteArrayOf())
    }

    override fun update(data: String) {
        // 8210F021 01 A4 0500 F0106146 466B3E29 2A15 78C3 01C4 55 03 323702E39E01E50AA500010000001C 791A
        if (data.contains("F01061")) {
            // Only strings that begin with the hex of the request set in onResume are parsed.
            if (!data.startsWith("8210F02101A4")) {
                return
            }
            // Every copy of the prefix is removed, and the rest is split at each two characters
            // followed by F01061. Each piece loses its last two characters, and the joined result
            // loses its first two, so pieces "AABB01" and "CCDD02" become "BBCCDD".
            val value = data.replace("8210F02101A4", "") // 移除帧起始标志
                .split(Regex("\\w{2}F01061")) // 根据正则取出子集
                .filter { it.isNotBlank() }
                .map {
                    it.dropLast(2) // 移除末尾的校验和
                }.joinToString("")
                .drop(2) // 移除开头的两个字符
            // Payloads under 66 characters, which is 33 bytes, are ignored.
            if (value.length < 66) {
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
                    // Every switch here uses plain off and on wording: "0" is off, anything else
                    // is on.
                    getString(if (it.value == "0") R.string.switch_off else R.string.switch_on)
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
