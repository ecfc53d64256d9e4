/*
 * Holds one monitored value and the rule for decoding it from a raw response frame. setBytes must
 * run before value means anything. It picks bytes by byteIndex, joins them big-endian and may mask
 * one bit. It then scales by resolution, offsets by min, clamps to the bounds and stores the text
 * in value. copy gives an item with the same setup and an empty value, and toJSONObject serialises
 * a decoded item.
 */
package com.minonex.liao.module

import android.content.Context
import org.json.JSONObject
import kotlin.experimental.and

open class HistoryItem(var isCheck: Boolean = false, val titleRes: Int, val unitRes: Int,
                  val byteIndex: List<Int>, val bitIndex: Int = 0, val isSwitch: Boolean = false,
                  val min: Float = 0f, val max: Float = 0xff.toFloat(), val resolution: Float = 1.0f) {

    /**
     * Written only within the module; empty until setBytes runs.
     */
    var value: String = ""
        internal set

    open fun copy(): HistoryItem {
        return HistoryItem(isCheck, titleRes, unitRes, byteIndex, bitIndex, isSwitch, min, max, resolution)
    }

    open fun setBytes(bytes: ByteArray) {
        // byteIndex must be non-empty, since max() throws otherwise. A frame too short for the
        // highest index yields "0" rather than an index error.
        if (bytes.size <= byteIndex.max()) {
            value = "0"
            return
        }
        // Zero resolution means raw digits: each byte's unsigned decimal value is padded to two
        // characters, so bytes 5 and 120 give "P05120".
        if (resolution == 0f) {
            value = "P" + byteIndex.joinToString(separator = "") { b ->
                "${bytes[b].toInt() and 0xFF}".padStart(2, '0')
            }
            return
        }
        // After sorting in descending order, the lowest index becomes the most significant byte.
        // For indexes [3, 4] holding 0x01 and 0x2C, the result is 0x012C = 300.
        val raw = byteIndex.sortedDescending().mapIndexed { index, i ->
            (bytes[i].toInt() and 0xFF) shl (8 * index)
        }.or().let {
            if (bitIndex == 0 && !isSwitch) {
                it
            } else {
                // Keeps only that bit of the low byte (a switch's bit 0 too), so the result is 0
                // when the bit is clear.
                it.toByte().and((1 shl bitIndex).toByte()).toInt()
            }
        }
        if (isSwitch) {
            value = if (raw != 0) "1" else "0"
        } else {
            // A negative resolution counts down from min, so min is the upper bound and max the
            // lower. For example, min 100, max 0, resolution -0.5 and raw 40 give "80.00".
            if (resolution < 0) {
                val v = raw * resolution + min
                value = when {
                    v in max..min -> {
                        String.format(decimalFormat, v)
                    }
                    // Results past either bound are written as that bound through Float's
                    // toString, such as "100.0".
                    v > min -> {
                        "$min"
                    }
                    else -> {
                        "$max"
                    }
                }
            } else {
                // For example, raw 300, resolution 0.1, min -40 and max 215 give "-10.00"; a
                // result above 215 gives "215.0".
                val v = raw * resolution + min
                value = when {
                    v in min..max -> {
                        String.format(decimalFormat, v)
                    }
                    v > max -> {
                        "$max"
                    }
                    else -> {
                        "$min"
                    }
                }
            }
        }
    }

    /**
     * Returns null until setBytes has stored a value. Title and unit are written as resource entry
     * names rather than numeric ids.
     */
    fun toJSONObject(context: Context): JSONObject? {
        return if (value.isBlank()) {
           null
        } else {
            JSONObject().apply {
                put("title", context.resources.getResourceEntryName(this@HistoryItem.titleRes))
                put("unit", context.resources.getResourceEntryName(this@HistoryItem.unitRes))
                put("value", this@HistoryItem.value)
                put("checked", this@HistoryItem.isCheck)
                // Only the highest byte index is stored, not the full list.
                put("index", this@HistoryItem.byteIndex.max())
                put("switch", this@HistoryItem.isSwitch)
                put("class", this@HistoryItem::class.simpleName)
            }
        }
    }

}

/**
 * Two decimal places; String.format applies the default locale, so the decimal separator follows
 * the device settings.
 */
const val decimalFormat = "%.2f"
