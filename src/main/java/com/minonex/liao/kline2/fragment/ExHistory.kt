package com.minonex.liao.kline2.fragment

/**
 * Bundle key under which the history id argument is stored.
 */
private const val ARG_PARAM1 = "historyId"
