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

class YamahaKline(private val context: Context, private val listener: ECUListener) : ECU() {

    private val mTag = ""
    override val modifiable: Boolean
        get() = false

    private var mECUInfo = false
    private val mAliveQueue = CoroutineScope(Job() +  Dispatchers.IO)
    private val watchDogQueue = CoroutineScope(Job() +  Dispatchers.IO)
    private val waitCmdResponseQueue = CoroutineScope(Job() +  Dispatchers.IO)
    private var waitCmdJob: Job? = null
    private var aliveQueueJob: Job? = null
    private var watchDogJob: Job? = null

    private var isKeepAlive = false
    override val manufacturer: String
        get() = mManufacturer
    private var mManufacturer:String =""
    private var mHardwareSerialNumber = ""
    private var mVehicleIdentificationNumber = ""
    private var mECUHardwareNumber = ""
    private var mECUSoftwareNumber = ""
    private var mECUSoftwareVersion = ""
    private var mECUModel = ""
    private var mAdapterSerial = ""

    private var nextCmd = byteArrayOf()

    override fun startCommunication() {
        clearReceiver()
        mECUInfo = false
        listener.initKline(byteArrayOf())
        resetAliveWatchDog()
    }

    override fun stopCommunication() {
        isKeepAlive = false
        if(mAliveQueue.isActive){
            mAliveQueue.cancel()
        }
        if(watchDogQueue.isActive){
            watchDogQueue.cancel()
        }
    }

    override fun getECUInformation(): String {
        val manufacturer = context.getString(R.string.manufacturer,mManufacturer)
        val hardwareSerial = context.getString(R.string.hardware_serial,mHardwareSerialNumber)
        val vin = context.getString(R.string.vin_number,mVehicleIdentificationNumber)
        val ecuHardwareNumber = context.getString(R.string.ecu_hardware_number,mECUHardwareNumber)
        val ecuSoftwareNumber = context.getString(R.string.ecu_software_number,mECUSoftwareNumber)
        val ecuSoftwareVersion = context.getString(R.string.ecu_software_version,mECUSoftwareVersion)
        val ecuModel = context.getString(R.string.ecu_model,mECUModel)
        return "$manufacturer\n$hardwareSerial\n$vin\n$ecuHardwareNumber\n$ecuSoftwareNumber\n$ecuSoftwareVersion\n$ecuModel"
    }

    override fun getDiagnosticFragment(): Fragment = YamahaDiagnostic()

    override fun getTroubleCodeFragment(): Fragment = YamahaTroubleCode(listener)

    override fun getChartFragment(): Fragment = YamahaChart()

    override fun getHasECUInfo(): Boolean = mECUInfo

    override fun setNextCmd(bytes: ByteArray) {
        Log.d(mTag, "setNextCmd bytes:${bytes.toHex()}")
        nextCmd = bytes.copyOf()
    }

    override fun checkData(data: String) {
        Log.d(mTag, "receiver $data")
        when {
            data.contains("") -> {
                resetAliveWatchDog(isKeepAlive)
            }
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
            data.contains("") ->{
                mECUInfo = true
                val regex = Regex("")
                mManufacturer = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "Manufacturer: $mManufacturer")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())
                resetWaitCmdResponse(false)

            }
            data.contains("") -> {
                val matcher = Pattern.compile("").matcher(data)
                if (matcher.find()) {
                    mHardwareSerialNumber = matcher.group(1) ?: ""
                }
                Log.d(mTag, "Hardware Serial number: $mHardwareSerialNumber")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())
            }
            data.contains("") -> {
                val regex = Regex("")
                mVehicleIdentificationNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "VehicleIdentificationNumber: $mVehicleIdentificationNumber")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUHardwareNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUHardwareNumber: $mECUHardwareNumber")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUSoftwareNumber = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUSoftwareNumber: $mECUSoftwareNumber")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUSoftwareVersion = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "ECUSoftwareVersion: $mECUSoftwareVersion")
                LiveEventBus.get("").post("")
                listener.writeCMD(byteArrayOf())

            }
            data.contains("") -> {
                val regex = Regex("")
                mECUModel = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("").decodeHex()
                Log.d(mTag, "ECUModel: $mECUModel")
                LiveEventBus.get("").post("")
                isKeepAlive = true
                sentKeepAlive()
            }
            data.contains("") -> {
                val regex = Regex("")
                mAdapterSerial = regex.findAll(data).map {
                    it.groupValues[1]
                }.joinToString("")
                Log.d(mTag, "AdapterSerial: $mAdapterSerial")
                resetWaitCmdResponse(false)
                LiveEventBus.get("").post("")
                isKeepAlive = true
                sentKeepAlive()
            }
            data.contains("") -> {
                resetAliveWatchDog(isKeepAlive)
                val fragment = listener.fragment()
                if (fragment is FragmentMenu1) {
                    fragment.update(data)
                }else if (fragment is FragmentChart) {
                    fragment.update(data)
                }
            }
            data.contains("") || data.contains("")-> {
                resetAliveWatchDog(isKeepAlive)
                val fragment = listener.fragment()
                if (fragment is FragmentMenu2) {
                    fragment.update(data)
                }
            }
        }
    }

    private fun clearReceiver(){
        listener.setRxValue(byteArrayOf())
    }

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
    private fun sentKeepAlive() {
        aliveQueueJob?.cancel()
        if(!isKeepAlive){
            return
        }
        aliveQueueJob = mAliveQueue.launch {
            val cmdBytes = nextCmd.copyOf()
            if(cmdBytes.isEmpty()) listener.writeCMD(byteArrayOf())
            else listener.writeCMD(cmdBytes)
            val waitTime = if (cmdBytes.isEmpty()) 1000L else 300L
            delay(waitTime)
            sentKeepAlive()
        }
    }
}
