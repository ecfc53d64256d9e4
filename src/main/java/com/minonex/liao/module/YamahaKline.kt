/*
 * Holds the live-data row table for YamahaKline and runs a diagnostic session shaped like
 * KeihinKline's. startCommunication clears the receive buffer, asks the listener to initialise the
 * line and arms a 5-second watchdog. checkData then tests each reply against a fixed ordered list,
 * and each ECU-info branch stores one field, posts to LiveEventBus and writes the next request.
 * The model and adapter-serial branches set isKeepAlive and start a loop that resends nextCmd or a
 * default frame, while live-data and command replies go to the listener's current fragment. The
 * watchdog and a 3-second reply timer both end the session through stopCommunication and
 * listener.noResponseAlive.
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
import com.minonex.liao.kline2.fragment.YamahaChart
import com.minonex.liao.kline2.fragment.YamahaDiagnostic
import com.minonex.liao.kline2.fragment.YamahaTroubleCode
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Trailing numbers give each row's position, and the unnumbered AFR row sits at 36. Rows sharing
 * index 21 are separate switch views told apart by bitIndex, from 0 to 5. Scale factors map a
 * raw byte range of 0 to 255 onto max. For example, 4.998 / 255 ≈ 0.0196 per step, so raw
 * 255 reads 4.998, and 0.019527897 × 255 ≈ 4.9796. Temperature and ignition rows use an offset of
 * -30, so raw 0 reads -30 and 255 reads 225. The fuel-trim rows read 0.8 × raw - 102.4, so raw 128
 * gives 0 and raw 255 gives 101.6. O2 closed-loop correction runs from -75.52 at raw 0 to 74.93 at
 * 255. The AFR row reads the same byte, 11, as o2_sensor_1 with the same scaling. The DTC code row
 * combines bytes 24 and 25 with resolution 0f.
 */
private val YamahaDataItem = listOf(
    HistoryItem(titleRes = R.string.engine_speed_title, unitRes = R.string.engine_speed_unit, byteIndex = listOf(0, 1), max = 12000f), //0
    HistoryItem(titleRes = R.string.vehicle_speed_title, unitRes = R.string.vehicle_speed_unit, byteIndex = listOf(2), max = 160f), //1
    HistoryItem(titleRes = R.string.injection_duration_title, unitRes = R.string.injection_duration_unit, byteIndex = listOf(3), max = 127.5f, resolution = 0.5f), //2
    HistoryItem(titleRes = R.string.ignition_advance_title, unitRes = R.string.ignition_advance_unit, byteIndex = listOf(4), max = 225f, min = -30f), //3
    HistoryItem(titleRes = R.string.isc_duty_cycles_title, unitRes = R.string.isc_duty_cycles_unit, byteIndex = listOf(5), resolution = 0.5f), //4
    HistoryItem(titleRes = R.string.battery_voltage_title, unitRes = R.string.battery_voltage_unit, byteIndex = listOf(6), max = 18.7f, resolution = 0.073333f), //5
    HistoryItem(titleRes = R.string.tps_voltage_title, unitRes = R.string.tps_voltage_unit, byteIndex = listOf(7), max = 4.979614f, resolution = 0.019527897f), //6
    HistoryItem(titleRes = R.string.throttle_position_title, unitRes = R.string.throttle_position_unit, byteIndex = listOf(8), max = 124.50704f, resolution = 0.48826292f), //7
    HistoryItem(titleRes = R.string.acceleration_pedal_volt_title, unitRes = R.string.acceleration_pedal_volt_unit, byteIndex = listOf(9), max = 4.979614f, resolution = 0.019527897f), //8
    HistoryItem(titleRes = R.string.acceleration_pedal_angle_title, unitRes = R.string.acceleration_pedal_angle_unit, byteIndex = listOf(10), max = 124.50704f, resolution = 0.48826292f), //9
    HistoryItem(titleRes = R.string.o2_sensor_1_title, unitRes = R.string.o2_sensor_1_unit, byteIndex = listOf(11), max = 4.998f, resolution = 4.998f / 255), //10
    HistoryItem(titleRes = R.string.o2_sensor_2_title, unitRes = R.string.o2_sensor_2_unit, byteIndex = listOf(12), max = 4.998f, resolution = 4.998f / 255), //11
    HistoryItem(titleRes = R.string.tilt_sensor_title, unitRes = R.string.tilt_sensor_unit, byteIndex = listOf(13), max = 4.98f, resolution = 4.98f / 255), //12
    HistoryItem(titleRes = R.string.engine_temperature_title, unitRes = R.string.engine_temperature_unit, byteIndex = listOf(14), max = 225f, min = -30f), //13
    HistoryItem(titleRes = R.string.intake_air_temperature_title, unitRes = R.string.intake_air_temperature_unit, byteIndex = listOf(15), max = 225f, min = -30f), //14
    HistoryItem(titleRes = R.string.manifold_air_pressure_1_title, unitRes = R.string.manifold_air_pressure_1_unit, byteIndex = listOf(16), max = 126.5005f, resolution = 126.5005f / 255), //15
    HistoryItem(titleRes = R.string.manifold_air_pressure_2_title, unitRes = R.string.manifold_air_pressure_2_unit, byteIndex = listOf(17), max = 126.5005f, resolution = 126.5005f / 255), //16
    HistoryItem(titleRes = R.string.barometric_pressure_title, unitRes = R.string.barometric_pressure_unit, byteIndex = listOf(18), max = 126.5005f, resolution = 126.5005f / 255), //17
    HistoryItem(titleRes = R.string.gear_position_title, unitRes = R.string.gear_position_unit, byteIndex = listOf(19)), //18
    HistoryItem(titleRes = R.string.mode_title, unitRes = R.string.mode_unit, byteIndex = listOf(20)), //19
    HistoryItem(titleRes = R.string.oil_switch_title, unitRes = R.string.oil_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 5), //20
    HistoryItem(titleRes = R.string.acceleration_pedal_switch_title, unitRes = R.string.acceleration_pedal_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 4), //21
    HistoryItem(titleRes = R.string.park_switch_title, unitRes = R.string.park_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 3), //22
    HistoryItem(titleRes = R.string.overtake_switch_title, unitRes = R.string.overtake_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 2), //23
    HistoryItem(titleRes = R.string.actuator_switch_title, unitRes = R.string.actuator_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 1), //24
    HistoryItem(titleRes = R.string.gear_lever_switch_title, unitRes = R.string.gear_lever_switch_unit, byteIndex = listOf(21), isSwitch = true, bitIndex = 0), //25
    HistoryItem(titleRes = R.string.o2_closed_loop_corr_title, unitRes = R.string.o2_closed_loop_corr_unit, byteIndex = listOf(22), max = 74.93f, resolution = 0.59f, min = -75.52f), //26
    HistoryItem(titleRes = R.string.dtc_number_title, unitRes = R.string.dtc_number_unit, byteIndex = listOf(23)), //27
    HistoryItem(titleRes = R.string.dtc_code_title, unitRes = R.string.dtc_code_unit, byteIndex = listOf(24, 25), resolution = 0f), //28
    HistoryItem(titleRes = R.string.fuel_system_status_title, unitRes = R.string.fuel_system_status_unit, byteIndex = listOf(26)), //29
    HistoryItem(titleRes = R.string.engine_load_title, unitRes = R.string.engine_load_unit, byteIndex = listOf(27), max = 100f, resolution = 100f / 255), //30
    HistoryItem(titleRes = R.string.secondary_air_injection_title, unitRes = R.string.secondary_air_injection_unit, byteIndex = listOf(28)), //31
    HistoryItem(titleRes = R.string.short_term_fuel_1_title, unitRes = R.string.short_term_fuel_1_unit, byteIndex = listOf(29), max = 101.6f, resolution = 0.8f, min = -102.4f), //32
    HistoryItem(titleRes = R.string.long_term_fuel_1_title, unitRes = R.string.long_term_fuel_1_unit, byteIndex = listOf(30), max = 101.6f, resolution = 0.8f, min = -102.4f), //33
    HistoryItem(titleRes = R.string.short_term_fuel_2_title, unitRes = R.string.short_term_fuel_2_unit, byteIndex = listOf(31), max = 101.6f, resolution = 0.8f, min = -102.4f), //34
    HistoryItem(titleRes = R.string.long_term_fuel_2_title, unitRes = R.string.long_term_fuel_2_unit, byteIndex = listOf(32), max = 101.6f, resolution = 0.8f, min = -102.4f), //35
    AFRHistoryItem(titleRes = R.string.air_fuel_ratio_title, unitRes = R.string.air_fuel_ratio_unit, byteIndex = listOf(11), max = 4.998f, resolution = 4.998f / 255),
)

/**
 * Returns the same list instance on every call; nothing is copied.
 */
fun getYamahaDataItem() = YamahaDataItem

/**
 * The context serves only the string resources in ECUInformation, and every frame leaves through
 * the listener.
 */
class YamahaKline(private val context: Context, private val listener: ECUListener) : ECU() {

    private val mTag = ""
    override val modifiable: Boolean
        get() = false

    /**
     * Set by the manufacturer branch of checkData and cleared by startCommunication; read through
     * hasECUInfo.
     */
    private var mECUInfo = false
    /**
     * Three IO scopes with separate Jobs, so cancelling one does not cancel the others.
     */
    private val mAliveQueue = CoroutineScope(Job() +  Dispatchers.IO)
    private val watchDogQueue = CoroutineScope(Job() +  Dispatchers.IO)
    private val waitCmdResponseQueue = CoroutineScope(Job() +  Dispatchers.IO)
    /**
     * Each Job field holds the coroutine currently running in its scope, so the matching reset
     * method can cancel it before it starts a new one.
     */
    private var waitCmdJob: Job? = null
    private var aliveQueueJob: Job? = null
    private var watchDogJob: Job? = null

    /**
     * Gate for sendKeepAlive. It is set when the model or adapter-serial reply arrives and cleared
     * by stopCommunication.
     */
    private var isKeepAlive = false
    /**
     * Backed by the manufacturer text that checkData decodes.
     */
    override val manufacturer: String
        get() = mManufacturer
    private var mManufacturer:String =""
    /**
     * Filled one per reply by checkData. startCommunication does not clear them, so a new session
     * starts with the previous values.
     */
    private var mHardwareSerialNumber = ""
    private var mVehicleIdentificationNumber = ""
    private var mECUHardwareNumber = ""
    private var mECUSoftwareNumber = ""
    private var mECUSoftwareVersion = ""
    private var mECUModel = ""
    private var mAdapterSerial = ""

    /**
     * The command set through setNextCmd; while it is non-empty, the keep-alive loop sends it in
     * place of the default frame.
     */
    private var nextCmd = byteArrayOf()

    /**
     * Unlike KeihinKline, there is one init request and no address loop. resetAliveWatchDog() uses
     * its default of true, so the session ends unless a reply cancels or restarts the watchdog
     * within 5 seconds.
     */
    override fun startCommunication() {
        clearReceiver()
        mECUInfo = false
        listener.initKline(byteArrayOf())
        resetAliveWatchDog()
    }

    /**
     * Clears isKeepAlive so that sendKeepAlive stops relaunching, then cancels the keep-alive and
     * watchdog scopes; cancelling a scope also cancels coroutines already launched in it.
     */
    override fun stopCommunication() {
        isKeepAlive = false
        if(mAliveQueue.isActive){
            mAliveQueue.cancel()
        }
        if(watchDogQueue.isActive){
            watchDogQueue.cancel()
        }
    }

    /**
     * Seven labelled lines joined with newlines; the adapter serial is not among them.
     */
    override val ECUInformation: String get() {
        val manufacturer = context.getString(R.string.manufacturer,mManufacturer)
        val hardwareSerial = context.getString(R.string.hardware_serial,mHardwareSerialNumber)
        val vin = context.getString(R.string.vin_number,mVehicleIdentificationNumber)
        val ecuHardwareNumber = context.getString(R.string.ecu_hardware_number,mECUHardwareNumber)
        val ecuSoftwareNumber = context.getString(R.string.ecu_software_number,mECUSoftwareNumber)
        val ecuSoftwareVersion = context.getString(R.string.ecu_software_version,mECUSoftwareVersion)
        val ecuModel = context.getString(R.string.ecu_model,mECUModel)
        return "$manufacturer\n$hardwareSerial\n$vin\n$ecuHardwareNumber\n$ecuSoftwareNumber\n$ecuSoftwareVersion\n$ecuModel"
    }

    /**
     * Each of these getters builds a new fragment per read, and unlike KeihinKline, none of them
     * receives an address.
     */
    override val diagnosticFragment: Fragment get() = YamahaDiagnostic()

    override val troubleCodeFragment: Fragment get() = YamahaTroubleCode(listener)

    override val chartFragment: Fragment get() = YamahaChart()

    override val hasECUInfo: Boolean get() = mECUInfo

    /**
     * The copy keeps later edits to the caller's array out of the keep-alive loop.
     */
    override fun setNextCmd(bytes: ByteArray) {
        Log.d(mTag, "setNextCmd bytes:${bytes.toHex()}")
        nextCmd = bytes.copyOf()
    }

    /**
     * Tests run from top to bottom, and only the first true branch runs, so a reply that fits
     * several tests is handled by the earliest one.
     */
    override fun checkData(data: String) {
        Log.d(mTag, "receiver $data")
        when {
            // While isKeepAlive is false, this disarms the watchdog; after keep-alive starts, it
            // re-arms it.
            data.contains("") -> {
                resetAliveWatchDog(isKeepAlive)
            }
            // This branch and the next both clear the receiver, write a request and arm the
            // 3-second timer with its default of true.
            data.contains("") -> {
                clearReceiver()
                listener.writeCMD(byteArrayOf())
                resetWaitCmdResponse()
            }
            data.contains("") -> {
                clearReceiver()
                listener.writeCMD(byteArrayOf())
                resetWaitCmdResponse()
            }
            // Manufacturer reply: it marks ECU info as present, decodes group 1 of every match
            // joined together, and cancels the 3-second timer.
            data.contains("") ->{
                mECUInfo = true
                val regex = Regex("")
                mManufacturer = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "Manufacturer: $mManufacturer")
                // Each info branch posts to LiveEventBus after storing its field, then writes the
                // request for the next field.
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())
                resetWaitCmdResponse(false)

            }
            data.contains("") -> {
                // Uses java.util.regex with find, so only the first match counts. A null group
                // becomes empty text, and no match leaves the earlier value in place.
                val matcher = Pattern.compile("").matcher(data)
                if (matcher.find()) {
                    mHardwareSerialNumber = matcher.group(1) ?: ""
                }
                Log.d(mTag, "Hardware Serial number: $mHardwareSerialNumber")
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())
            }
            data.contains("") -> {
                // Decoded through decodeHex like the manufacturer, whereas the next three fields
                // keep the captured text as it is.
                val regex = Regex("")
                mVehicleIdentificationNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "VehicleIdentificationNumber: $mVehicleIdentificationNumber")
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                // Group 1 of every match is joined without decoding, so the field holds the hex
                // characters themselves.
                mECUHardwareNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUHardwareNumber: $mECUHardwareNumber")
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUSoftwareNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUSoftwareNumber: $mECUSoftwareNumber")
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUSoftwareVersion = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUSoftwareVersion: $mECUSoftwareVersion")
                LiveEventBus.get<String>("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                // Model reply: it ends this chain by starting keep-alive, and no request is
                // written after it.
                val regex = Regex("")
                mECUModel = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "ECUModel: $mECUModel")
                LiveEventBus.get<String>("").post("")
                isKeepAlive = true
                sendKeepAlive()
            }
            data.contains("") -> {
                // Adapter-serial reply: it also cancels the 3-second timer and starts keep-alive,
                // so either this reply or the model reply can begin the loop.
                val regex = Regex("")
                mAdapterSerial = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "AdapterSerial: $mAdapterSerial")
                resetWaitCmdResponse(false)
                LiveEventBus.get<String>("").post("")
                isKeepAlive = true
                sendKeepAlive()
            }
            // Live-data reply: it restarts the watchdog once keep-alive runs, and passes the text
            // to a FragmentMenu1 or FragmentChart when one is shown.
            data.contains("") -> {
                resetAliveWatchDog(isKeepAlive)
                val fragment = listener.fragment()
                if (fragment is FragmentMenu1) {
                    fragment.update(data)
                }else if (fragment is FragmentChart) {
                    fragment.update(data)
                }
            }
            // A command reply under either test restarts the watchdog and reaches only a
            // FragmentMenu2.
            data.contains("") || data.contains("")-> {
                resetAliveWatchDog(isKeepAlive)
                val fragment = listener.fragment()
                if (fragment is FragmentMenu2) {
                    fragment.update(data)
                }
            }
        }
    }

    /**
     * Hands the listener an empty array as its new receive value.
     */
    private fun clearReceiver(){
        listener.setRxValue(byteArrayOf())
    }

    /**
     * Cancels any pending watchdog and, unless keepWatch is false, starts a 5-second timer that
     * stops the session and calls listener.noResponseAlive on a new main scope. startCommunication
     * relies on the default of true.
     */
    private fun resetAliveWatchDog(keepWatch: Boolean = true) {
        Log.d(mTag, "resetAliveWatchDog keepWatch:$keepWatch")
        watchDogJob?.cancel()
        if(!keepWatch){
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
     * Works the same way with a 3-second limit; a call with false only disarms the timer.
     */
    private fun resetWaitCmdResponse(keepWait: Boolean = true) {
        Log.d(mTag, "resetWaitCmdResponse keepWait:$keepWait")
        waitCmdJob?.cancel()
        if(!keepWait){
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

    // Sends the pending command (or the keep-alive frame when none is set) and reschedules itself.
    private fun sendKeepAlive() {
        // Cancelling first means a second call replaces the running loop instead of adding another
        // one.
        aliveQueueJob?.cancel()
        if(!isKeepAlive){
            return
        }
        aliveQueueJob = mAliveQueue.launch {
            // A per-round snapshot. nextCmd is not cleared after sending, so a set command is
            // repeated every 300 ms until setNextCmd replaces it.
            val cmdBytes = nextCmd.copyOf()
            if(cmdBytes.isEmpty()) listener.writeCMD(byteArrayOf())
            else listener.writeCMD(cmdBytes)
            // One second between default frames, and 300 ms between set commands.
            val waitTime = if (cmdBytes.isEmpty()) 1000L else 300L
            delay(waitTime)
            // Relaunches from inside the coroutine. The loop ends once isKeepAlive is false or
            // mAliveQueue is cancelled.
            sendKeepAlive()
        }
    }
}
