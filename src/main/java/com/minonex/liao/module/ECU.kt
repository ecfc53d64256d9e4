/*
 * Defines the contract each engine-control-unit implementation fills, plus a process-wide holder
 * for the active one. Callers, including Java through the @JvmStatic functions, go through the
 * companion, which forwards to whatever is stored in ecu. With none set, commands are dropped and
 * queries return empty strings or false. The fragment getters instead fall back to new Continental
 * screens, so the UI always gets a fragment. ecu must be assigned before communication or check
 * calls have any effect.
 */
package com.minonex.liao.module

import android.util.Log
import androidx.fragment.app.Fragment
import com.minonex.liao.kline2.fragment.ContinentalChart
import com.minonex.liao.kline2.fragment.ContinentalDiagnostic
import com.minonex.liao.kline2.fragment.ContinentalTroubleCode
import java.text.SimpleDateFormat
import java.util.Locale

abstract class ECU {

    /**
     * Empty by default; manufacturer() also returns empty when no ECU is set.
     */
    open val manufacturer: String = ""

    abstract val ECUInformation: String?

    abstract val modifiable: Boolean

    abstract val hasECUInfo: Boolean

    abstract val diagnosticFragment: Fragment?

    abstract val troubleCodeFragment: Fragment?

    abstract val chartFragment: Fragment?

    open fun setNextCmd(bytes: ByteArray) {

    }

    /**
     * 停止通信
     */
    abstract fun stopCommunication()

    /**
     * 开始通信
     */
    abstract fun startCommunication()

    /**
     * 发送校验
     */
    abstract fun checkData(data: String)

    companion object {
        // Volatile, so an assignment made on one thread is seen by readers on another. Each
        // companion function reads it once through ?. before using it.
        @JvmField
        @Volatile
        var ecu: ECU? = null

        @JvmStatic
        fun setCheckData(data: String) {
            ecu?.checkData(data)
        }

        @JvmStatic
        fun communication() {
            ecu?.startCommunication()
        }

        @JvmStatic
        fun disCommunication() {
            ecu?.stopCommunication()
        }

        @JvmStatic
        fun getECUInfo(): String {
            return ecu?.ECUInformation ?: ""
        }

        @JvmStatic
        fun isModifiable(): Boolean {
            return ecu?.modifiable ?: false
        }

        @JvmStatic
        fun loadedECUInfo(): Boolean {
            return ecu?.hasECUInfo ?: false
        }

        @JvmStatic
        fun diagnosticFragment(): Fragment {
            // When there is no ECU or it offers no fragment, a new Continental fragment is built
            // on every call, so callers get a fresh instance each time.
            return (ecu?.diagnosticFragment ?: ContinentalDiagnostic()).also { Log.d("ECU", it.toString()) }
        }

        @JvmStatic
        fun troubleCodeFragment(): Fragment {
            return (ecu?.troubleCodeFragment ?: ContinentalTroubleCode()).also { Log.d("ECU", it.toString()) }
        }

        @JvmStatic
        fun chartFragment(): Fragment {
            return (ecu?.chartFragment ?: ContinentalChart()).also { Log.d("ECU", it.toString()) }
        }

        @JvmStatic
        fun setNetCmd(bytes: ByteArray) {
            ecu?.setNextCmd(bytes)
        }

        @JvmStatic
        fun manufacturer(): String {
            return ecu?.manufacturer ?: ""
        }

        // Built on first use with the device locale current at that moment and shared by all
        // callers; an underscore separates the date and time parts.
        val dateFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault()) }

        @JvmField
        var OBD_state_SRV: String = ""

    }
}
