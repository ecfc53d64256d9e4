/*
 * Records and live-plots values read from an ECU at the fragment's address: the user checks up to
 * five items, starts a session, and each matching frame passed to update is decoded into every
 * item and written as a History row. onResume sets the periodic request command and onPause clears
 * it. The OK button starts a session; it gets a new id, shared items are copied into
 * historySelected and one LineChart is claimed per item. observeChartData then watches that id's
 * rows and appends only new rows to the charts. A second press hands the id to the history screen
 * and clears it.
 */
package com.minonex.liao.kline2.fragment

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.minonex.liao.db.AppDatabase
import com.minonex.liao.db.History
import com.minonex.liao.kline2.FragmentChart
import com.minonex.liao.kline2.MainActivity
import com.minonex.liao.kline2.R
import com.minonex.liao.module.AFRHistoryItem
import com.minonex.liao.module.DefaultOnChartGestureListener
import com.minonex.liao.module.ECU
import com.minonex.liao.module.HistoryItem
import com.minonex.liao.module.LineChartItem
import com.minonex.liao.module.getKeihinDataItem
import com.minonex.liao.module.toByteArray
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.Date
import java.util.Locale
import java.util.UUID

class KeihinChart(private val address: Byte) : FragmentChart() {

    private val mTag = "KeihinChart"

    /**
     * Empty means no session is running; the OK handler and observeChartData branch on it, and
     * every row in a session is stored under it.
     */
    private var historyId = ""

    /**
     * Timestamp of the session's first stored row, used as x = 0; zero means not yet known.
     */
    private var firstMillSeconds: Long = 0

    /**
     * Count of rows already plotted, so each LiveData emission, which carries the full list, is
     * plotted only from this index on.
     */
    private var dataIndex = 0

    private var listViewSelect: ListView? = null

    private var listViewData: ListView? = null

    private var btnOK: Button? = null

    private val chartViewIds: List<Int> = listOf(
        R.id.chartView0,
        R.id.chartView1,
        R.id.chartView2,
        R.id.chartView3,
        R.id.chartView4
    )

    /**
     * Charts claimed for the session, keyed by the item title's resource entry name, which is also
     * the title carried by each LineChartItem when grouping.
     */
    internal val lineCharts = mutableMapOf<String, LineChart>()

    /**
     * These are copies, so the check marks and bytes set here do not change the shared
     * KeihinDataItem list.
     */
    internal val historyItems by lazy {
        getKeihinDataItem().map { it.copy() }
    }

    /**
     * Items checked when a session starts or a frame arrives; it backs the live value list and
     * sets each item's colour slot.
     */
    internal val historySelected = mutableListOf<HistoryItem>()

    /**
     * Five colours, one per chart slot, matching the five chart views and the limit of five
     * checked items.
     */
    internal val colorQueue = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA)

    /**
     * Keyed by resource entry name, like lineCharts; a missing key falls back to colorQueue[0].
     */
    internal val colorMap = mutableMapOf<String, Int>()

    private val mOnChartValueSelectedListener by lazy {
        object : OnChartValueSelectedListener {
            /**
             * Highlighting on one chart is copied to every visible chart so all show the same x
             * position.
             */
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                lineCharts.forEach {
                    if (it.value.visibility == View.VISIBLE) {
                        it.value.highlightValue(h)
                    }
                }
            }

            override fun onNothingSelected() {
                lineCharts.forEach {
                    if (it.value.visibility == View.VISIBLE) {
                        it.value.highlightValue(null)
                    }
                }
            }
        }
    }

    /**
     * Wraps the gesture listener so panning or zooming one chart copies its touch matrix to every
     * other visible chart, keeping their x windows in step.
     */
    private fun getOnChartGestureListener(chartView: LineChart) = object : DefaultOnChartGestureListener(chartView) {
        override fun onChartViewChange(chartView: LineChart) {
            lineCharts.forEach {
                if (chartView.id != it.value.id && it.value.visibility == View.VISIBLE) {
                    it.value.viewPortHandler.refresh(chartView.viewPortHandler.matrixTouch, it.value, true)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.layout_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listViewSelect = view.findViewById(R.id.listViewSelect)
        listViewData = view.findViewById(R.id.listViewData)
        btnOK = view.findViewById(R.id.btnOK)

        context?.let { context ->
            listViewSelect?.adapter = object : ArrayAdapter<HistoryItem>(
                context,
                R.layout.listitem_checkbox,
                historyItems
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = historyItems[position]
                    val view = convertView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.listitem_checkbox, parent, false)
                    view.findViewById<TextView>(R.id.textListItem).run {
                        text = getString(item.titleRes)
                    }
                    view.findViewById<ImageView>(R.id.checkbox).run {
                        setImageResource(if (item.isCheck) R.drawable.ic_checkbox_check else R.drawable.ic_checkbox_normal)
                    }
                    return view
                }
            }
            // Toggles first, then counts, so the new state is included. With five checked, a sixth
            // tap gives a count of 6, which is undone with a toast. The button is enabled only
            // while at least one item is checked.
            listViewSelect?.setOnItemClickListener { _, _, position, _ ->
                val item = historyItems[position]
                item.isCheck = !item.isCheck
                val size = historyItems.count { it.isCheck }
                if (size > 5) {
                    item.isCheck = false
                    Toast.makeText(context, getString(R.string.chartMAX), Toast.LENGTH_SHORT).show()
                    return@setOnItemClickListener
                } else {
                    btnOK?.isEnabled = size > 0
                    this@KeihinChart.context?.let { context ->
                        btnOK?.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                if (size > 0) R.color.gray else android.R.color.transparent
                            )
                        )
                    }
                    btnOK?.text = if (size > 0) "OK" else getString(R.string.chartMSG)
                }
                (listViewSelect?.adapter as BaseAdapter).notifyDataSetChanged()
            }

            listViewData?.adapter = object : ArrayAdapter<HistoryItem>(
                context,
                R.layout.listitem_text1line,
                historySelected
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = historySelected[position]
                    val view = convertView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.listitem_text1line, parent, false)
                    view.findViewById<TextView>(R.id.textListItem).run {
                        text = getString(item.titleRes)
                        setTextColor(colorMap[resources.getResourceEntryName(item.titleRes)] ?: colorQueue[0])
                    }
                    view.findViewById<TextView>(R.id.textValue).run {
                        // Switch items pick the on/off wording from bitIndex, with "0" meaning the
                        // first word of each pair. Bit 6 reads down/up, bit 4 short/open and bit 1
                        // ccw/cw; any other bit reads off/on.
                        text = if (item.isSwitch) {
                            getString(
                                item.unitRes, getString(
                                    when (item.bitIndex) {
                                        6 -> if (item.value == "0") R.string.switch_down else R.string.switch_up
                                        4 -> if (item.value == "0") R.string.switch_short else R.string.switch_open
                                        1 -> if (item.value == "0") R.string.switch_ccw else R.string.switch_cw
                                        else -> if (item.value == "0") R.string.switch_off else R.string.switch_on
                                    }
                                )
                            )
                        } else {

                            if (item is AFRHistoryItem) {
                                // For AFR items, "-1" means out of range and is shown as text
                                // instead of a number.
                                if (item.value == "-1") {
                                    getString(R.string.out_of_range_o2)
                                } else {
                                    getString(item.unitRes, item.value)
                                }
                            } else {
                                getString(item.unitRes, item.value)
                            }
                        }
                    }
                    return view
                }
            }
        }

        // Stays disabled until at least one item is checked.
        btnOK?.isEnabled = false

        btnOK?.setOnClickListener {
            // An empty id starts a session; otherwise the press stops it. The id is a random UUID
            // in upper case without dashes, 32 characters. The button is disabled until the first
            // frame arrives, so it cannot stop an empty session.
            if (historyId.isEmpty()) {
                historyId = UUID.randomUUID().toString().uppercase(Locale.ROOT).replace("-", "")
                btnOK?.text = getString(R.string.chartSTOP)
                btnOK?.isEnabled = false

                historySelected.run {
                    clear()
                    addAll(historyItems.filter { it.isCheck })
                    (listViewData?.adapter as? BaseAdapter)?.notifyDataSetChanged()
                }
                listViewSelect?.visibility = View.GONE
                listViewData?.visibility = View.VISIBLE

                // Claims one chart per selected item in list order. Only the last chart draws x
                // labels, because setupLineChart turns labels off on every chart. If no chart is
                // free, that item gets no chart and is not plotted.
                historySelected.forEachIndexed { index, item ->
                    setupLineChart()?.let { lineChart ->
                        val key = resources.getResourceEntryName(item.titleRes)
                        lineCharts[key] = lineChart
                        if (historySelected.lastIndex == index) {
                            lineChart.xAxis.setDrawLabels(true)
                        }
                    }
                }

                // Started after the charts are claimed, because the observer looks up each chart
                // by title key.
                observeChartData()
            } else {
                //show history page
                val tmp = historyId
                // Clearing the id first means the next press starts a new session; the old id goes
                // to the history screen through the button's tag.
                historyId = ""
                btnOK?.tag = ExHistory.newInstance(tmp)
                (activity as? MainActivity)?.switchFragment(btnOK as View)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // The last byte is a checksum: the low eight bits of the sum of the other bytes. Masking
        // with 0xFF gives the same byte whether the signed sum is negative or positive.
        val cmd = byteArrayOf(0x80.toByte(), address, 0xF5.toByte(), 0x02, 0x21, 0x10)
        ECU.setNetCmd(cmd + cmd.sum().and(0xFF).toByte())
    }

    override fun onPause() {
        super.onPause()
        // An empty command stops the periodic request while this screen is not in the foreground,
        // and onResume restores it.
        ECU.setNetCmd(byteArrayOf())
    }

    override fun update(data: String) {
        // The whole string must be non-whitespace and contain the frame marker with one of four
        // length bytes, followed by 50 to 62 characters.
        val pattern = Regex("""\S*80F5(?:10|11|12)(?:1A|1B|1F|20)6110\S{50,62}\S*""")
        if (data.matches(pattern)) {

            val valuePattern = Regex("""\S*80F5(?:10|11|12)(1A|1B|1F|20)6110(\S{50,62})\S*""")
            val frames = valuePattern.findAll(data)
            // The captured length byte is read as hex, less 2. For example, "1B" is 27 and gives
            // 25 bytes, so the payload must be 50 hex characters. The payload is the captured
            // value without its last two characters. Frames whose lengths disagree are dropped.
            val valueLen = frames.map { it.groupValues[1] }.joinToString("").toInt(16) - 2
            val value = frames.map { it.groupValues[2] }.joinToString("")
            val payload = value.substring(0, value.length - 2)
            if (valueLen * 2 != payload.length) {
                return
            }

            // The first valid frame of a recording re-enables the button, which now acts as Stop
            // and was disabled when recording started.
            if (historyId.isNotEmpty()) btnOK?.isEnabled = true

            Log.d(mTag, "value len: ${payload.length} value: $payload")
            // Rebuilding historySelected from historyItems here means colours follow the current
            // check marks. The index stays within colorQueue because at most five items can be
            // checked.
            val bytes = payload.toByteArray()
            val jsonArray = JSONArray()
            historySelected.run {
                clear()
                addAll(historyItems.filter { it.isCheck })
                forEachIndexed { index, item ->
                    colorMap[resources.getResourceEntryName(item.titleRes)] = colorQueue[index]
                }

                //notify selected history adapter
                MainScope().launch {
                    (listViewData?.adapter as? BaseAdapter)?.notifyDataSetChanged()
                }

                // Every item, checked or not, is loaded with the frame's bytes; items whose
                // toJSONObject returns null are left out of the array.
                context?.let { context ->
                    historyItems.forEach { item ->
                        item.setBytes(bytes)
                        item.toJSONObject(context)?.let { jsonArray.put(it) }
                    }
                }
            }

            // One row per valid frame, stamped with the current time and the current historyId.
            val history = History(
                Date().time,
                historyId,
                ECU.manufacturer(),
                jsonArray.toString()
            )

            AppDatabase.historyDao.insert(history)
        }
    }

    /**
     * isActivated marks a chart view as taken. The first untaken view among the five ids is set up
     * and returned, and null means all are in use. Y-axis scaling is off, so zoom acts only on x.
     */
    private fun setupLineChart(): LineChart? {
        for (chartViewId in chartViewIds) {
            val chartView = view?.findViewById<LineChart>(chartViewId) ?: continue
            if (chartView.isActivated) {
                continue
            }
            chartView.isActivated = true
            chartView.visibility = View.VISIBLE
            chartView.isScaleEnabled = true
            chartView.isDoubleTapToZoomEnabled = false
            chartView.legend?.isEnabled = false
            chartView.description = Description().apply { text = "" }
            chartView.noDataText = ""

            chartView.xAxis?.run {
                setDrawGridLines(false)
                setDrawAxisLine(false)
                setDrawLabels(false)
                granularity = 0.05f
                chartView.context?.let { context ->
                    textColor = ContextCompat.getColor(context, android.R.color.white)
                }
                position = XAxis.XAxisPosition.BOTTOM
                setAvoidFirstLastClipping(true)
                chartView.isScaleYEnabled = false
            }

            chartView.axisLeft?.run {
                setDrawLabels(false)
                setDrawGridLines(false)
                setDrawAxisLine(false)
            }
            chartView.axisRight?.run {
                setDrawLabels(false)
                setDrawGridLines(false)
                setDrawAxisLine(false)
            }

            chartView.setOnChartValueSelectedListener(mOnChartValueSelectedListener)
            chartView.onChartGestureListener = getOnChartGestureListener(chartView)

            return chartView
        }
        return null
    }

    private fun observeChartData() {
        // A new session plots its rows from the first, on its own x origin.
        dataIndex = 0
        firstMillSeconds = 0
        // LiveData emits the whole list for the id each time rows are added. dataIndex and
        // firstMillSeconds carry state between emissions.
        val liveData = AppDatabase.historyDao.loadAllById(historyId)
        liveData.observe(viewLifecycleOwner) { histories ->

            if (firstMillSeconds == 0L) {
                firstMillSeconds = histories.firstOrNull()?.timestamp ?: 0L
            }
            val chartItems = mutableListOf<LineChartItem?>()
            // Only rows not yet plotted are parsed. Each JSON object becomes a LineChartItem
            // stamped with its row's timestamp.
            histories.subList(dataIndex, histories.size).forEach { history ->
                chartItems.addAll(JSONArray(history.data).let { jsonArray ->
                    mutableListOf<LineChartItem?>().apply {
                        for (i in 0 until jsonArray.length()) {
                            add(jsonArray.getJSONObject(i).let {
                                LineChartItem(it, history.timestamp)
                            })
                        }
                    }
                })
            }

            // Only checked items are plotted, sorted by time and grouped by title so each group
            // feeds the chart with the same key.
            chartItems.asSequence().filter { it?.checked == true }
                .sortedBy { it?.timestamp }.groupBy { it?.title }.forEach {
                    // A chart with no data gets a new data set and a 6-second window. Later
                    // emissions append to data set 0, widen the window to 65 seconds and scroll to
                    // the newest point.
                    if (lineCharts[it.key]?.data == null) {
                        val entries = it.value.mapIndexed { index, item ->
                            item?.run {
                                // x is seconds since the first row; a row 2500 ms after it plots
                                // at 2.5.
                                val xValue = (timestamp - firstMillSeconds) / 1000f
                                Entry(xValue, value, index)
                            }
                        }
                        val lineDataSet = LineDataSet(entries, it.key)
                        lineDataSet.setDrawCircles(false)
                        lineDataSet.setDrawValues(false)
                        lineDataSet.isHighlightEnabled = false
                        lineDataSet.color = colorMap[it.key] ?: colorQueue[0]
                        lineCharts[it.key]?.data = LineData(lineDataSet)
                        lineCharts[it.key]?.setVisibleXRange(0f, 6f)
                    } else {
                        it.value.map { item ->
                            val xValue = item?.let { (item.timestamp - firstMillSeconds) / 1000f }
                            val yValue = item?.let { item.value }
                            (xValue to yValue)
                        }.forEachIndexed { index, pair ->
                            val entry = Entry(pair.first?.toFloat() ?: 0f, pair.second ?: 0f, index)
                            lineCharts[it.key]?.data?.addEntry(entry, 0)
                        }
                        lineCharts[it.key]?.notifyDataSetChanged()
                        lineCharts[it.key]?.setVisibleXRange(0f, 65f)
                        // The view moves to the newest entry's x value, in seconds.
                        lineCharts[it.key]?.moveViewToX(it.value.lastOrNull()?.let { item -> (item.timestamp - firstMillSeconds) / 1000f } ?: 0f)
                    }
                }
            // Marks every row in this emission as plotted, so the next emission starts after them.
            dataIndex = histories.size
        }
    }

}
