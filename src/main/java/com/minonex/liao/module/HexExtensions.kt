/*
 * Converts between byte arrays and hex strings, OR-combines ints, and computes a one-byte additive
 * checksum.
 */
package com.minonex.liao.module

fun ByteArray.toHex(): String {
    return joinToString(separator = "") { h -> String.format("%02X", h) }
}

/**
 * Gives 0 for an empty iterable, otherwise all elements OR-ed together; for example, [0x100, 0x2A]
 * gives 0x12A.
 */
fun Iterable<Int>.or(): Int {
    var sum = 0
    forEachIndexed { index, i ->
        sum = if (index == 0) {
            i
        } else {
            sum.or(i)
        }
    }
    return sum
}

fun String.toByteArray(): ByteArray {
    return chunked(2).map { s -> s.toInt(16).toByte() }.toByteArray()
}

fun ByteArray.checkSum(): Byte {
    var sum = 0
    map { a ->
        a.toInt()
    }.forEach { i ->
        sum += i
    }
    // toByte keeps the low eight bits, so the result matches the sum modulo 256 even when the
    // signed total is negative.
    return (sum % 256).toByte()
}

fun String.decodeHex(): String {
    if (this.length % 2 != 0) {
        return ""
    }
    val bytes = this.chunked(2).map { s -> s.toInt(16).toByte() }
    // Keeps only ASCII letters and digits, so "412D42" gives "AB"; odd-length input gives "".
    return String(bytes.filter { b ->
        b.toInt() in 0x30..0x39 || b.toInt() in 0x41..0x5A || b.toInt() in 0x61..0x7A
    }.toByteArray(), Charsets.ISO_8859_1)
}

fun List<Int>.toHex(): String {
    return joinToString("") { s ->
        String.format("%02x", s)
    }
}
