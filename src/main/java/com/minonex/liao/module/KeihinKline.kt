/*
 * Runs a diagnostic session with an ECU through an ECUListener, and exposes the table of live-data
 * rows that the chart screens read. startCommunication sends init frames to addresses 0x10, 0x11
 * and 0x12 in turn. checkData then parses each hex reply and walks a fixed chain: the IG-on reply
 * leads to requests for the diagnosis number, software version, diagnosis version, type and name,
 * and each reply triggers the next request. After the name reply, a keep-alive loop repeats either
 * a default frame or the command set by setNextCmd, and live-data and command replies go to the
 * listener's current fragment. A 5-second watchdog and a 3-second reply timer end the session
 * through stopCommunication and listener.noResponseAlive when they expire.
 */
package com.minonex.liao.module

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import com.jeremyliao.liveeventbus.LiveEventBus
import com.minonex.liao.kline2.FragmentChart
import com.minonex.liao.kline2.FragmentMenu1
import com.minonex.liao.kline2.FragmentMenu2
import com.minonex.liao.kline2.R
import com.minonex.liao.kline2.fragment.KeihinChart
import com.minonex.liao.kline2.fragment.KeihinDiagnostic
import com.minonex.liao.kline2.fragment.KeihinTroubleCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each row's trailing number is its position in this list, and several rows with identical indexes
 * differ only by bitIndex. Inserting or reordering rows shifts every later position. Two-entry
 * indexes combine two bytes, so engine speed can reach 65535 × 5 = 327675, matching its max.
 * Likewise 255 × 0.5 gives 127.5, and 255 - 40 gives 215 for the temperature rows. Lambda
 * correction uses 0.00195 per step with a -63.75 offset.
 */
private val KeihinDataItem = listOf(
    HistoryItem(titleRes = R.string.engine_speed_title, unitRes = R.string.engine_speed_unit, byteIndex = listOf(1, 2), max = 327675f, resolution = 5f), //0
    HistoryItem(titleRes = R.string.dtc_number_title, unitRes = R.string.dtc_number_unit, byteIndex = listOf(0)), //1
    HistoryItem(titleRes = R.string.battery_voltage_title, unitRes = R.string.battery_voltage_unit, byteIndex = listOf(14), max = 25.5f, resolution = 0.1f), //2
    HistoryItem(titleRes = R.string.manifold_air_pressure_1_title, unitRes = R.string.manifold_air_pressure_1_unit, byteIndex = listOf(6), max = 127.5f, resolution = 0.5f), //3
    HistoryItem(titleRes = R.string.throttle_position_title, unitRes = R.string.throttle_position_unit, byteIndex = listOf(3), max = 127.5f, resolution = 0.5f), //4
    HistoryItem(titleRes = R.string.tps_voltage_title, unitRes = R.string.tps_voltage_unit, byteIndex = listOf(4, 5), max = 655.35f, resolution = 0.01f), //5
    HistoryItem(titleRes = R.string.o2_sensor_1_title, unitRes = R.string.o2_sensor_1_unit, byteIndex = listOf(15, 16), max = 655.35f, resolution = 0.01f), //6
    AFRHistoryItem(titleRes = R.string.air_fuel_ratio_title, unitRes = R.string.air_fuel_ratio_unit, byteIndex = listOf(15, 16), max = 655.35f, resolution = 0.01f), //7
    HistoryItem(titleRes = R.string.engine_temperature_title_liquid_cooled, unitRes = R.string.engine_temperature_unit, byteIndex = listOf(7), max = 215f, min = -40f), //8
    HistoryItem(titleRes = R.string.engine_temperature_title_air_cooled, unitRes = R.string.engine_temperature_unit, byteIndex = listOf(8), max = 215f, min = -40f), //9
    HistoryItem(titleRes = R.string.barometric_pressure_title, unitRes = R.string.barometric_pressure_unit, byteIndex = listOf(9), max = 127.5f, resolution = 0.5f), //10
    HistoryItem(titleRes = R.string.intake_air_temperature_title, unitRes = R.string.intake_air_temperature_unit, byteIndex = listOf(10), max = 215f, min = -40f), //11
    HistoryItem(titleRes = R.string.injection_duration_title, unitRes = R.string.injection_duration_unit, byteIndex = listOf(12), max = 63.75f, resolution = 0.25f), //12
    HistoryItem(titleRes = R.string.ignition_advance_title, unitRes = R.string.ignition_advance_unit, byteIndex = listOf(13), max = 97.5f, resolution = 0.5f, min = -30f), //13
    HistoryItem(titleRes = R.string.stepper_motor_title, unitRes = R.string.stepper_motor_unit, byteIndex = listOf(17), isSwitch = true, bitIndex = 2), //14
    HistoryItem(titleRes = R.string.rotation_title, unitRes = R.string.rotation_unit, byteIndex = listOf(17), isSwitch = true, bitIndex = 1), //15
    HistoryItem(titleRes = R.string.tester_pin_title, unitRes = R.string.tester_pin_unit, byteIndex = listOf(17), isSwitch = true, bitIndex = 4), //16
    HistoryItem(titleRes = R.string.fuel_pump_status_title, unitRes = R.string.fuel_pump_status_unit, byteIndex = listOf(17), isSwitch = true, bitIndex = 0), //17
    HistoryItem(titleRes = R.string.tilt_status_title, unitRes = R.string.tilt_status_unit, byteIndex = listOf(17), isSwitch = true, bitIndex = 6), //18
    HistoryItem(titleRes = R.string.target_idle_rpm_title, unitRes = R.string.target_idle_rpm_unit, byteIndex = listOf(18, 19), max = 327675f, resolution = 5f), //19
    HistoryItem(titleRes = R.string.isc_duty_cycles_title, unitRes = R.string.isc_duty_cycles_unit, byteIndex = listOf(21), max = 100f, resolution = 0.5f), //20
    HistoryItem(titleRes = R.string.isc_adaptation_title, unitRes = R.string.isc_adaptation_unit, byteIndex = listOf(23), resolution = 0.5f), //21
    HistoryItem(titleRes = R.string.lamd_corr_title, unitRes = R.string.lamd_corr_unit, byteIndex = listOf(26, 27), max = 63.75f, resolution = 0.00195f, min = -63.75f), //22
    HistoryItem(titleRes = R.string.tilt_sensor_title, unitRes = R.string.tilt_sensor_unit, byteIndex = listOf(28), max = 5f, resolution = 0.01961f), //23
)

/**
 * Returns the same list instance on every call; nothing is copied.
 */
fun getKeihinDataItem() = KeihinDataItem

/**
 * The context is used only for the string resources in ECUInformation, and every frame leaves
 * through listener.initKline or listener.writeCMD.
 */
class KeihinKline(
    private val context: Context,
    private val listener: ECUListener
) : ECU() {
    private val mTag = "KeihinKline"
    private val mAliveQueue = CoroutineScope(Job() + Dispatchers.IO)//用于init後的keepAlive
    /**
     * Keeps the running keep-alive coroutine so that sendKeepAlive can cancel it before it
     * launches the next round.
     */
    private var aliveQueueJob: Job? = null
    private val watchDogQueue = CoroutineScope(Job() + Dispatchers.IO)//五秒內沒有收到回應則會停止連線並通知listener
    /**
     * Runs the 3-second timer that resetWaitCmdResponse arms after the first ECU-info request.
     */
    private val waitCmdResponseQueue = CoroutineScope(Job() + Dispatchers.IO)
    private var waitCmdJob: Job? = null
    /**
     * Holds the pending 5-second timer. Each resetAliveWatchDog call cancels it first, so it fires
     * only after 5 seconds with no restart.
     */
    private var watchDogJob: Job? = null
    private var isKeepAlive = false //init已經ok,與ECU已經完成連線
    private var tryInit = false//嘗試init中，收到ECU回應後會更改為false
    /**
     * Starts as 0x10 and is replaced by the address echoed in the IG-on reply. Every request
     * frame, and each fragment the getters build, uses the value current at that moment.
     */
    private var mAddress = 0x10.toByte()
    /**
     * Filled from the ECU-info replies in checkData. startCommunication does not clear them, so a
     * second session starts with the previous values.
     */
    private var mDiagnosisNumber = ""
    private var mSoftwareVersion = ""
    private var mDiagnosisVersion = ""
    private var mType = ""
    private var mName = ""
    private var nextCmd = byteArrayOf()//由setNextCmd設定的cmd，keepAlive時若不為空則取代alive送出

    /**
     * Reports the diagnosis-number text, which is kept as the raw hex characters captured from the
     * reply.
     */
    override val manufacturer: String get() {
        return mDiagnosisNumber
    }

    override fun startCommunication() {
        clearReceiver()
        mECUInfo = false
        // tryInit lets the address loop below stop once checkData sees the IG-on reply or
        // stopCommunication runs.
        tryInit = true
        // The loop runs on the main thread without blocking this call, so the watchdog below is
        // armed right away.
        MainScope().launch {
            val addrSet = byteArrayOf(0x10, 0x11, 0x12)
            for (addr in addrSet) {
                if (!tryInit) {
                    break
                }
                // The last byte is the low 8 bits of the sum of the four bytes before it. For
                // address 0x10, 0x81 + 0x10 + 0xF5 + 0x81 = 0x207, which gives 0x07.
                listener.initKline(byteArrayOf(0x03, 0x07, 0x09, 0x01, 0x05, 0x81.toByte(), addr, 0xf5.toByte(), 0x81.toByte(), (0x81 + addr + 0xf5 + 0x81).toByte()))
                // One second per attempt, so all three addresses take about 3 seconds, inside the
                // 5-second watchdog window.
                delay(1000)
            }
        }
        // Armed with true. If no init or IG-on reply cancels it within 5 seconds, the session
        // stops and listener.noResponseAlive runs.
        resetAliveWatchDog(true)
    }

    /**
     * Clears both flags so that sendKeepAlive returns and the address loop exits at its next
     * check, then cancels the keep-alive and watchdog scopes.
     */
    override fun stopCommunication() {
        isKeepAlive = false
        tryInit = false
        // Cancelling a scope cancels its Job, so coroutines already launched in it stop as well.
        if (mAliveQueue.isActive) {
            mAliveQueue.cancel()
        }
        if (watchDogQueue.isActive) {
            watchDogQueue.cancel()
        }
    }

    /**
     * Builds five lines, one per ECU-info field, each formatted through a string resource. Fields
     * not yet received show as empty text.
     */
    override val ECUInformation: String get() {
        return context.getString(R.string.diagnosis_number, mDiagnosisNumber) + "\n" +
                context.getString(R.string.software_version, mSoftwareVersion) + "\n" +
                context.getString(R.string.diagnosis_version, mDiagnosisVersion) + "\n" +
                context.getString(R.string.type, mType) + "\n" +
                context.getString(R.string.name, mName)
    }

    /**
     * Each read builds a new fragment with the address current at that moment; the trouble-code
     * and chart getters do the same.
     */
    override val diagnosticFragment: Fragment get() {
        return KeihinDiagnostic(mAddress)
    }

    /**
     * This fragment also receives the listener, besides the address.
     */
    override val troubleCodeFragment: Fragment get() {
        return KeihinTroubleCode(mAddress, listener)
    }

    override val modifiable: Boolean get() {
        return false
    }

    /**
     * Set when the diagnosis-number reply arrives and reset by startCommunication; hasECUInfo
     * exposes it.
     */
    private var mECUInfo = false

    override val hasECUInfo: Boolean get() = mECUInfo

    override val chartFragment: Fragment get() {
        return KeihinChart(mAddress)
    }

    /**
     * The copy keeps later edits to the caller's array out of the keep-alive loop. Passing an
     * empty array returns the loop to its default frame.
     */
    override fun setNextCmd(bytes: ByteArray) {
        Log.d(mTag, "setNextCmd bytes:${bytes.toHex()}")
        nextCmd = bytes.copyOf()
    }

    /**
     * Branches are tried in order, and only the first whose pattern matches runs. matches() must
     * cover the whole string, and the \S* at both ends means that data containing whitespace
     * matches no branch.
     */
    override fun checkData(data: String) {
        Log.d(mTag, "receiver $data")
        // Init reply from any of the three addresses. While isKeepAlive is still false, this call
        // cancels the startup watchdog rather than restarting it.
        if (data.matches(Regex("\\S*80F5(?:10|11|12)017E(?:04|05|06)\\S*"))) {//initial ok
            resetAliveWatchDog(isKeepAlive)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)03C1DA8F(?:B2|B3|B4)\\S*"))) {//cmd:IG on
            // Stops the address loop in startCommunication from sending further init frames.
            tryInit = false
            resetAliveWatchDog(isKeepAlive)
            // Clears the listener's receive buffer before the first ECU-info request goes out.
            clearReceiver()
            // Takes the two hex digits after 80F5. A reply carrying 80F511 gives "11", which is
            // 17, so mAddress becomes 0x11.
            mAddress = Regex("\\S*80F5(10|11|12)03C1DA8F(?:B2|B3|B4)\\S*").findAll(data).map { it.groupValues[1] }.joinToString("").toInt(16).toByte()
            val message = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x02, 0x1a, 0x81.toByte())
            // ByteArray.sum adds signed bytes, but keeping the low 8 bits gives the same result as
            // an unsigned sum. For address 0x10, 0x80 + 0x10 + 0xF5 + 0x02 + 0x1A + 0x81 = 0x222,
            // so the checksum is 0x22.
            val checksum = (message.sum() and 0xff).toByte()
            listener.writeCMD(message + checksum)
            // Arms the 3-second timer; the diagnosis-number reply cancels it.
            resetWaitCmdResponse(true)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)0A5A81\\S{0,18}\\S*"))) {//diagnosis Number ok
            mECUInfo = true
            // Keeps up to 16 hex characters as text, without decodeHex, unlike the fields that
            // follow.
            mDiagnosisNumber = Regex("\\S*80F5(?:10|11|12)0A5A81(\\S{0,16})\\S*").findAll(data).map { it.groupValues[1] }.joinToString("")
            Log.d(mTag, "Diagnosis Number: $mDiagnosisNumber")
            // Each ECU-info branch posts to the ecu_info channel after storing its field, then
            // writes the request for the next field.
            LiveEventBus.get<String>("ecu_info").post("")
            val message = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x02, 0x1a, 0x84.toByte())
            val checksum = (message.sum() and 0xff).toByte()
            listener.writeCMD(message + checksum)
            // Cancels the timer armed at the IG-on reply; the later requests in this chain arm no
            // timer.
            resetWaitCmdResponse(false)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)055A84\\S{8}\\S*"))) {//software version ok
            // The guard needs 8 characters after 055A84, and the capture takes up to 8 of them for
            // decodeHex.
            mSoftwareVersion = Regex("\\S*80F5(?:10|11|12)055A84(.{0,8})").findAll(data).map { it.groupValues[1] }.joinToString("").decodeHex()
            Log.d(mTag, "Software Version: $mSoftwareVersion")
            LiveEventBus.get<String>("ecu_info").post("")
            val message = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x02, 0x1a, 0x85.toByte())
            val checksum = (message.sum() and 0xff).toByte()
            listener.writeCMD(message + checksum)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)045A\\S{8}\\S*"))) {//diagnosis version ok
            // The guard needs 8 characters after 045A, while the capture keeps only the first 6
            // for decodeHex.
            mDiagnosisVersion = Regex("\\S*80F5(?:10|11|12)045A(\\S{6})\\S*").findAll(data).map { it.groupValues[1] }.joinToString("").decodeHex()
            Log.d(mTag, "Diagnosis Version: $mDiagnosisVersion")
            LiveEventBus.get<String>("ecu_info").post("")
            val message = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x02, 0x1a, 0x86.toByte())
            val checksum = (message.sum() and 0xff).toByte()
            listener.writeCMD(message + checksum)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)125A86\\S{34}\\S*"))) {//type ok
            // The type and name replies share the 125A prefix and differ in the byte after it.
            // Each keeps 32 hex characters (16 bytes) out of a 34-character guard.
            mType = Regex("\\S*80F5(?:10|11|12)125A86(\\S{32})\\S*").findAll(data).map { it.groupValues[1] }.joinToString("").decodeHex()
            Log.d(mTag, "Type: $mType")
            LiveEventBus.get<String>("ecu_info").post("")
            val message = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x02, 0x1a, 0x87.toByte())
            val checksum = (message.sum() and 0xff).toByte()
            listener.writeCMD(message + checksum)
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)125A87\\S{34}\\S*"))) {//name ok
            mName = Regex("\\S*80F5(?:10|11|12)125A87(\\S{32})\\S*").findAll(data).map { it.groupValues[1] }.joinToString("").decodeHex()
            Log.d(mTag, "Name: $mName")
            LiveEventBus.get<String>("ecu_info").post("")
            // The name reply ends the info chain. Keep-alive starts here, and from now on matching
            // replies re-arm the 5-second watchdog.
            isKeepAlive = true
            sendKeepAlive()
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)(?:1A|1B|1F|20)6110\\S{50,62}\\S*"))) {//rx chart data ok
            // Once keep-alive runs, each chart reply re-arms the watchdog, so it fires only after
            // 5 seconds without matching replies.
            resetAliveWatchDog(isKeepAlive)
            // The data goes to the fragment the listener currently returns, when that is a
            // FragmentMenu1 or a FragmentChart; any other fragment gets nothing.
            when (val fragment = listener.fragment()) {
                is FragmentMenu1 -> {
                    fragment.update(data)
                    return
                }

                is FragmentChart -> {
                    fragment.update(data)
                    return
                }

                else -> {
                }
            }
        } else if (data.matches(Regex("\\S*80F5(?:10|11|12)\\S{2}57\\S{4}\\S*"))//command ok
            || data.matches(Regex("\\S*80F5(?:10|11|12)025400(?:DB|DC|DD)\\S*"))
        ) {
            resetAliveWatchDog(isKeepAlive)
            // Command replies reach only a FragmentMenu2.
            when (val fragment = listener.fragment()) {
                is FragmentMenu2 -> {
                    fragment.update(data)
                    return
                }
                else -> {
                }
            }
        }
    }

    /**
     * Hands the listener an empty array as its new receive value.
     */
    private fun clearReceiver() {
        listener.setRxValue(byteArrayOf())
    }

    /**
     * Cancels any pending watchdog. With keepWatch true, it starts a new 5-second timer that stops
     * the session and calls listener.noResponseAlive on the main thread; with false, it only
     * disarms the watchdog.
     */
    private fun resetAliveWatchDog(keepWatch: Boolean) {
        Log.d(mTag, "resetAliveWatchDog keepWatch:$keepWatch")
        watchDogJob?.cancel()
        if (!keepWatch) {
            return
        }
        watchDogJob = watchDogQueue.launch {
            delay(5000)
            Log.d(mTag, "watch dog invoke after 5 secs")
            stopCommunication()
            MainScope().launch {
                listener.noResponseAlive()
            }
        }
    }

    /**
     * Works the same way with a 3-second limit, and is used for the reply to the first ECU-info
     * request.
     */
    private fun resetWaitCmdResponse(keepWait: Boolean) {
        Log.d(mTag, "resetWaitCmdResponse keepWait:$keepWait")
        waitCmdJob?.cancel()
        if (!keepWait) {
            return
        }
        waitCmdJob = waitCmdResponseQueue.launch {
            delay(3000)
            Log.d(mTag, "wait cmd invoke after 3 secs")
            stopCommunication()
            MainScope().launch {
                listener.noResponseAlive()
            }
        }
    }

    /**
     * Cancels the previous round and returns when isKeepAlive is false. Otherwise it sends one
     * frame and calls itself again after the wait, so the loop runs until stopCommunication clears
     * the flag.
     */
    private fun sendKeepAlive() {
        aliveQueueJob?.cancel()
        if (!isKeepAlive) {
            return
        }
        aliveQueueJob = mAliveQueue.launch {
            // A per-round snapshot, so a setNextCmd during the round does not change what is sent.
            // nextCmd is not cleared here, so a set command repeats every 300 ms until it is
            // replaced.
            val cmdBytes = nextCmd.copyOf()
            if (cmdBytes.isEmpty()) {
                val msg = byteArrayOf(0x80.toByte(), mAddress, 0xf5.toByte(), 0x01, 0x3e)
                // Same checksum rule. For address 0x10, 0x80 + 0x10 + 0xF5 + 0x01 + 0x3E = 0x1C4,
                // which gives 0xC4.
                val checksum = (msg.sum() and 0xff).toByte()
                listener.writeCMD(msg + checksum)
            } else {
                listener.writeCMD(cmdBytes)
            }
            // Default frames go out every second, and set commands every 300 ms.
            val interval = if (cmdBytes.isEmpty()) {
                1000L
            } else {
                300L
            }
            delay(interval)
            sendKeepAlive()
        }
    }
}
