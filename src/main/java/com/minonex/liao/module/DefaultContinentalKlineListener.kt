/*
 * Gives listeners an empty noResponseAlive, so subclasses need not implement it.
 */
package com.minonex.liao.module

abstract class DefaultContinentalKlineListener : ContinentalKlineListener, ECUListener {
    override fun noResponseAlive() {
    }

}
