/*
 * Runs the base decoding first, then turns the numeric value into a fifth-degree polynomial
 * result. Readings above 0.98 become "-1" instead.
 */
package com.minonex.liao.module

import kotlin.math.pow

class AFRHistoryItem(isCheck: Boolean = false, titleRes: Int, unitRes: Int, byteIndex: List<Int>,
                     bitIndex: Int = 0, isSwitch: Boolean = false, min: Float = 0f, max: Float = 255f, resolution: Float = 1f):
    HistoryItem(isCheck, titleRes, unitRes, byteIndex, bitIndex, isSwitch, min, max, resolution) {

    override fun copy(): HistoryItem {
        return AFRHistoryItem(isCheck, titleRes, unitRes, byteIndex, bitIndex, isSwitch, min, max, resolution)
    }

    override fun setBytes(bytes: ByteArray) {
        super.setBytes(bytes)
        // Output that is not a number, such as a P-prefixed digit string, falls back to 0, which
        // gives 17.69.
        val v = value.toFloatOrNull() ?: 0f
        if (v > 0.98f) {
            value = "-1"
        } else {
            value = String.format(decimalFormat, 3.3441 * v.pow(5) - 7.6553 * v.pow(4) +
                    4.9529 * v.pow(3) - 0.4664 * v.pow(2) - 5.936 * v + 17.693)
        }
    }
}
