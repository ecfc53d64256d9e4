package com.minonex.liao.module

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.Fragment
import com.jeremyliao.liveeventbus.LiveEventBus
import com.minonex.liao.kline2.BuildConfig
import com.minonex.liao.kline2.FragmentChart
import com.minonex.liao.kline2.FragmentDTCSearch
import com.minonex.liao.kline2.FragmentMenu1
import com.minonex.liao.kline2.FragmentMenu2
import com.minonex.liao.kline2.FragmentMenu3
import com.minonex.liao.kline2.FragmentMenu4
import com.minonex.liao.kline2.FragmentMenu6
import com.minonex.liao.kline2.R
import com.minonex.liao.kline2.Utils
import com.minonex.liao.kline2.fragment.ContinentalChart
import com.minonex.liao.kline2.fragment.ContinentalDiagnostic
import com.minonex.liao.kline2.fragment.ContinentalTroubleCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Continental ECU at K-line address 0x11, tester 0xF1, KWP2000 frames with a 0x8N format byte.
 * The start is a fast init (StartCommunication), then identification 1A 97 (name) and 1A 9B
 * (calibration); an ECU that refuses identification is an OBD ECU, whose supported PID bitmaps
 * (01 00/20/40) are read. After that one request is in flight at a time: the screen's command
 * (getNexCmd) or else TesterPresent, sent when nextTime is due, shortly after the whole reply or
 * after its timeout.
 */
class ContinentalKline(
    private val context: Context,
    private val listener: DefaultContinentalKlineListener
) : ECU() {
    private val mTag = "ContinentalKline"
    private val prefs = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE)
    private val mainScope = MainScope()//timers on the main looper
    private var sendJob: Job? = null
    private var watchDogJob: Job? = null//五秒內沒有收到回應則會停止連線
    @Volatile
    private var running = false
    private var step = INIT
    private var lastSent = byteArrayOf()//its echo leads the buffer
    private var handled = 0//hex characters of the buffer already handed on
    private var frames = 0//frames of the current reply handed on
    private var mName = ""
    private var mCalibration = ""
    private var pidMap = ""
    private var mECUInfo = false

    override val manufacturer: String get() = mName

    override val ECUInformation: String
        get() = context.getString(R.string.name, mName) + "\n" + context.getString(R.string.calibration, mCalibration)

    // Only the QK table is read by FragmentMenu4.
    override val modifiable: Boolean get() = mName.startsWith("QK")

    override val hasECUInfo: Boolean get() = mECUInfo

    override val diagnosticFragment: Fragment get() = ContinentalDiagnostic()

    override val troubleCodeFragment: Fragment get() = ContinentalTroubleCode()

    override val chartFragment: Fragment get() = ContinentalChart()

    override fun startCommunication() {
        running = true
        step = INIT
        mECUInfo = false
        pidMap = ""
        resetAliveWatchDog()
        send()
    }

    @Synchronized
    override fun stopCommunication() {
        running = false
        sendJob?.cancel()
        watchDogJob?.cancel()
    }

    /**
     * The buffer holds every byte since the last send: the echo of the sent frame, then the ECU's
     * frames. Each whole frame from 0x11 to 0xF1 with a right checksum is handled once.
     */
    @Synchronized
    override fun checkData(data: String) {
        if (!running) return
        val echo = lastSent.toHex()
        if (echo.startsWith(data)) return
        var p = maxOf(handled, if (data.startsWith(echo)) echo.length else 0)
        fun byteAt(i: Int) = data.substring(p + i * 2, p + i * 2 + 2).toInt(16)
        while (data.length >= p + 8) {
            // A format byte without length bits is followed by target, source and a length byte.
            val head = if ((byteAt(0) and 0x3F) == 0) 4 else 3
            val end = p + (head + (if (head == 4) byteAt(3) else byteAt(0) and 0x3F) + 1) * 2
            if (data.length < end) return
            val frame = data.substring(p, end)
            handled = end
            p = end
            val bytes = frame.chunked(2).map { it.toInt(16) }
            if (bytes[1] != 0xF1 || bytes[2] != 0x11 || (bytes.dropLast(1).sum() and 0xFF) != bytes.last()) continue
            Log.d(mTag, "receiver $frame")
            received(frame, bytes[head], frame.substring(minOf((head + 2) * 2, frame.length - 2), frame.length - 2))
        }
    }

    /**
     * [data] is the frame's data after the service and local id (or PID), without the checksum.
     */
    private fun received(frame: String, service: Int, data: String) {
        resetAliveWatchDog()
        when (step) {
            INIT -> if (service == 0xC1) next(NAME)
            NAME -> if (service == 0x5A) {
                mName = data.decodeHex()
                next(CALIBRATION)
            } else if (service == 0x7F) {
                mName = "OBD_ecu"
                next(PID00)
            }
            CALIBRATION -> if (service == 0x5A || service == 0x7F) {
                mCalibration = if (service == 0x5A) data.decodeHex() else ""
                ready()
            }
            PID00, PID20, PID40 -> if (service == 0x41) {
                pidMap += data
                // The last bit tells whether the next 32 PIDs have a bitmap too.
                if (step < PID40 && data.length == 8 && (data.substring(6).toInt(16) and 1) == 1) next(step + 1) else ready()
            } else if (service == 0x7F) {
                ready()
            }
            else -> {
                frames++
                handOn(frame, service, data)
                if (service == 0x41) nextPID()
                // A QK ECU answers 21 0F with two frames.
                val expected = if (service == 0x61 && mName.startsWith("QK") && lastSent.size > 4 && lastSent[4] == 0x0F.toByte()) 2 else 1
                if (frames >= expected) schedule(if (listener.nexCmd.isEmpty()) ALIVE_GAP else GAP)
            }
        }
    }

    private fun handOn(frame: String, service: Int, data: String) {
        val fragment = listener.fragment()
        when (service) {
            0x61, 0x41 -> when (fragment) {
                is FragmentMenu1 -> fragment.update(data)
                is FragmentChart -> fragment.update(data)
                is FragmentMenu4 -> fragment.update(data)
                is FragmentMenu6 -> fragment.update(data)
            }
            0x70 -> if (fragment is FragmentMenu3) fragment.update(frame)
            else -> when (fragment) {
                is FragmentMenu2 -> fragment.update(frame)
                is FragmentDTCSearch -> fragment.update(frame)
            }
        }
    }

    /**
     * Moves the saved iPID on to the next PID of the polled list and sets its request; the chart
     * polls its chosen list once checked, the other screens the supported list.
     */
    private fun nextPID() {
        if (listener.nexCmd.isEmpty()) return
        val list = if (prefs.getBoolean("checked", false) && listener.fragment() is FragmentChart) {
            prefs.getString("myOrderedList", "").orEmpty().split(",").filter { it.isNotEmpty() }.map { it.toInt() }
        } else {
            Utils.PIDSupported(prefs.getString("OBD_state_SRV", "")).map { it.toInt(16) }
        }
        if (list.isEmpty()) return
        val iPID = (prefs.getInt("iPID", 0) + 1) % list.size
        prefs.edit().putInt("iPID", iPID).commit()
        listener.setCMD(Utils.setCMDOBD(list[iPID]))
    }

    private fun next(nextStep: Int) {
        step = nextStep
        schedule(GAP)
    }

    private fun ready() {
        val edit = prefs.edit().putString("ECU", mName).putString("Calibration", mCalibration)
        if (pidMap.isNotEmpty()) {
            edit.putString("OBD_state_SRV", pidMap)
            ECU.OBD_state_SRV = pidMap
        }
        edit.commit()
        step = READY
        mECUInfo = true
        Log.d(mTag, "ECU: $mName $mCalibration $pidMap")
        LiveEventBus.get<String>("ecu_info").post("")
        schedule(GAP)
    }

    @Synchronized
    private fun send() {
        if (!running) return
        handled = 0
        frames = 0
        val cmd = when (step) {
            INIT -> frame(0x81)
            NAME -> frame(0x1A, 0x97)
            CALIBRATION -> frame(0x1A, 0x9B)
            PID00, PID20, PID40 -> frame(0x01, (step - PID00) * 0x20)
            else -> listener.nexCmd.takeIf { it.isNotEmpty() } ?: frame(0x3E)
        }
        lastSent = cmd.copyOf()
        if (step == INIT) {
            // Fast init: the adapter's raw packet, then the frame sent after the wake-up.
            listener.setRxValue(byteArrayOf())
            listener.initKline(byteArrayOf(0x03, 0x07, 0x09, 0x01, 0x05) + cmd)
        } else {
            listener.writeCMD(cmd)
        }
        schedule(REPLY_TIMEOUT)
    }

    /**
     * Sets nextTime and sends when it is due, replacing any send already pending.
     */
    @Synchronized
    private fun schedule(ms: Long) {
        if (!running) return
        listener.nextTime = SystemClock.uptimeMillis() + ms
        sendJob?.cancel()
        sendJob = mainScope.launch {
            delay(listener.nextTime - SystemClock.uptimeMillis())
            send()
        }
    }

    private fun resetAliveWatchDog() {
        watchDogJob?.cancel()
        watchDogJob = mainScope.launch {
            delay(ALIVE_TIMEOUT)
            Log.d(mTag, "watch dog invoke after 5 secs")
            stopCommunication()
            listener.flushWriteQueue()
            listener.setNotKLine(context.getString(R.string.alive_timeout))
        }
    }

    /**
     * Request to 0x11 from 0xF1: format byte 0x80 plus length, then checksum.
     */
    private fun frame(vararg body: Int): ByteArray {
        val msg = byteArrayOf((0x80 or body.size).toByte(), 0x11, 0xF1.toByte()) + ByteArray(body.size) { body[it].toByte() }
        return msg + (msg.sum() and 0xFF).toByte()
    }

    private companion object {
        const val INIT = 0
        const val NAME = 1
        const val CALIBRATION = 2
        const val PID00 = 3
        const val PID20 = 4
        const val PID40 = 5
        const val READY = 6
        const val GAP = 100L
        const val ALIVE_GAP = 1000L
        const val REPLY_TIMEOUT = 1000L
        const val ALIVE_TIMEOUT = 5000L
    }
}
