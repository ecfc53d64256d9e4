package com.minonex.liao.module

/**
 * Printf-style pattern that keeps two digits after the decimal point, so 12.3456 renders as
 * "12.35".
 */
const val decimalFormat = "%.2f"
