/*
 * Lets the user pick up to five readings from a checklist, then records each accepted reply passed
 * to update as a timestamped History row under a session id and plots those rows on stacked,
 * synchronized line charts. The first button press starts a session: it copies the checked items
 * into historySelected, claims one chart view per item through setupLineChart (keyed by resource
 * entry name) and starts observeChartData. update turns the reply hex into bytes, feeds them to
 * every item and inserts a row, which the LiveData observer then appends to the charts. A second
 * press ends the session and passes its id to ExHistory. Highlights and pan or zoom on one visible
 * chart are copied to the others.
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
import androidx.lifecycle.LiveData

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
import com.minonex.liao.module.toByteArray
import com.minonex.liao.module.getYamahaDataItem

import java.util.Date
import java.util.UUID

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONArray

class YamahaChart: FragmentChart() {

    private val mTag = "YamahaChart"

    /**
     * Empty means no session is running; update ignores data while it is empty, and the button
     * click uses it to choose between start and stop.
     */
    private var historyId = ""
    /**
     * setupLineChart hands these five views out in this order, so no more than five charts can be
     * in use.
     */
    private val chartViewIds = listOf(
        R.id.chartView0,
        R.id.chartView1,
        R.id.chartView2,
        R.id.chartView3,
        R.id.chartView4
    )

    private var listViewSelect: ListView? = null
    private var listViewData: ListView? = null
    private var btnOK: Button? = null
    /**
     * Keyed by the resource entry name of an item's title. colorMap uses the same key, and
     * observeChartData matches it against LineChartItem.title.
     */
    val lineCharts = mutableMapOf<String, LineChart>()

    /**
     * Number of History rows already plotted; the observer converts only rows from this index
     * onward.
     */
    private var dataIndex = 0
    /**
     * Timestamp of the session's first row. Chart x values are seconds measured from it.
     */
    private var firstMillSeconds = 0L

    /**
     * Built on first access by calling copy on each item from getYamahaDataItem; the isCheck
     * toggles and setBytes calls below act on this list.
     */
    private val historyItems: List<HistoryItem> by lazy { getYamahaDataItem().map { it.copy() } }
    val historySelected = mutableListOf<HistoryItem>()
    /**
     * Colors are assigned by position in historySelected, so the first selected item is red; five
     * colors match the five-item limit.
     */
    val colorQueue = intArrayOf(Color.RED,Color.GREEN,Color.BLUE,Color.CYAN,Color.MAGENTA)
    val colorMap = mutableMapOf<String, Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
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
                // Reuses convertView when given and shows the title with a checkbox image chosen
                // from isCheck.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = historyItems[position]
                    val view = convertView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.listitem_checkbox, parent, false)
                    val textListItem = view.findViewById<TextView>(R.id.textListItem)
                    val checkBox = view.findViewById<ImageView>(R.id.checkbox)
                    textListItem.text = getString(item.titleRes)
                    checkBox.setImageResource(if (item.isCheck) R.drawable.ic_checkbox_check else R.drawable.ic_checkbox_normal)
                    return view
                }
            }

            // The item is toggled first and the checked items counted afterwards. With five
            // checked, tapping a sixth makes the count 6, so that toggle is undone and a toast
            // shown. While at least one item is checked, the button is enabled with a gray
            // background and reads OK.
            listViewSelect?.setOnItemClickListener { _, _, position, _ ->
                val item = historyItems[position]
                item.isCheck = !item.isCheck

                val countCheck = historyItems.count { it.isCheck }
                if (countCheck > 5) {
                    item.isCheck = false
                    Toast.makeText(context, getString(R.string.chartMAX), Toast.LENGTH_SHORT).show()
                    return@setOnItemClickListener
                }
                btnOK?.isEnabled = countCheck > 0
                context?.let {
                    val buttonColor = ContextCompat.getColor(it, if (countCheck > 0) R.color.gray else android.R.color.transparent)
                    btnOK?.setBackgroundColor(buttonColor)
                }
                btnOK?.text = if (countCheck > 0) "OK" else getString(R.string.chartMSG)
                (listViewSelect?.adapter as BaseAdapter).notifyDataSetChanged()
            }

            // Backed by historySelected, so once a session starts it lists the chosen items with
            // their latest values.
            listViewData?.adapter = object : ArrayAdapter<HistoryItem>(
                context,
                R.layout.listitem_text1line,
                historySelected
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = historySelected[position]
                    val view = convertView ?: LayoutInflater.from(parent.context)
                        .inflate(R.layout.listitem_text1line, parent, false)
                    val textListItem = view.findViewById<TextView>(R.id.textListItem)
                    val textValue = view.findViewById<TextView>(R.id.textValue)
                    textListItem.text = getString(item.titleRes)
                    // colorMap is filled only by update, so before the first accepted reply every
                    // row falls back to the first color.
                    textListItem.setTextColor(colorMap[resources.getResourceEntryName(item.titleRes)] ?: colorQueue[0])
                    // For switch items, value "0" shows the off text and any other value the on
                    // text, formatted into the unit string.
                    textValue.text = if (item.isSwitch) {
                        val textSwitch = if (item.value == "0") R.string.switch_off
                        else R.string.switch_on
                        getString(item.unitRes, getString(textSwitch))
                    } else if (item is AFRHistoryItem && item.value == "-1") getString(R.string.out_of_range_o2) /// 讓外寬O2顯示OUT OF RANGE
                    else getString(item.unitRes, item.value)
                    return view
                }
            }
        }

        // Stays disabled until the select list's click handler finds at least one item checked.
        btnOK?.isEnabled = false
        btnOK?.setOnClickListener {
            // Start branch. The id is a random UUID in upper case with hyphens removed, which
            // gives 32 hex characters. The button stays disabled until update accepts a reply.
            if (historyId.isEmpty()) {
                historyId = UUID.randomUUID().toString().uppercase().replace("-","")
                btnOK?.text = getString(R.string.chartSTOP)
                btnOK?.isEnabled = false

                // clear
                historySelected.clear()
                historySelected.addAll(historyItems.filter { it.isCheck })
                (listViewData?.adapter as? BaseAdapter)?.notifyDataSetChanged()

                listViewSelect?.visibility = View.GONE
                listViewData?.visibility = View.VISIBLE

                // Once all five views are taken, setupLineChart returns null and the remaining
                // items get no chart.
                for (idx in historySelected.indices) {
                    val createdLineChart = setupLineChart() ?: continue
                    val item = historySelected[idx]

                    val tag = resources.getResourceEntryName(item.titleRes)
                    lineCharts[tag] = createdLineChart
                    // 最後一個顯示Label
                    if (historySelected.lastIndex == idx) createdLineChart.xAxis.setDrawLabels(true)
                }

                // Called after lineCharts is filled, so arriving rows find a chart for each tag.
                observeChartData()

            } else {
                // Stop branch. The id is cleared before the switch so that update stops recording,
                // and the ExHistory fragment for the finished session is carried to switchFragment
                // on the button's tag.
                val id = historyId
                historyId = ""
                btnOK?.tag = ExHistory.newInstance(id)

                (activity as? MainActivity)?.switchFragment(btnOK)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Sets a fixed command on ECU while the fragment is resumed; onPause replaces it with an
        // empty one.
        ECU.setNetCmd(byteArrayOf(0x82.toByte(), 0x10, 0xF0.toByte(), 0x21, 0x01, 0xA4.toByte()))
    }

    override fun onPause() {
        super.onPause()
        ECU.setNetCmd(byteArrayOf())
    }

    /**
     * A reply is accepted only if it contains F01061, a session is running and it starts with the
     * command echo. The echo is removed, and the rest is split wherever two word characters
     * precede F01061. Each chunk loses its last two characters, the chunks are joined and the
     * first two characters are dropped. For example, the remainder "09F01061AABBCCDD" splits to
     * "AABBCCDD", becomes "AABBCC", and the value is "BBCC".
     */
    override fun update(data: String) {
        if (!data.contains("F01061")) return
        if (historyId.isBlank()) return
        if (!data.startsWith("8210F02101A4")) return

        val reply = data.replace("8210F02101A4", "")
        val payloadHex = reply.split(Regex("\\w{2}F01061"))
            .filter { it.isNotBlank() }
            .map { it.dropLast(2) }
            .joinToString("")
        val value = payloadHex.drop(2)
        // Values shorter than 66 hex characters are dropped without recording anything.
        if (value.length < 66) return

        // The first accepted reply enables the button, which now acts as stop.
        btnOK?.isEnabled = true
        Log.d(mTag, "value len: ${value.length} value: $value")
        val bytes = value.toByteArray()
        val jsonArray = JSONArray()
        // Rebuilt from isCheck on each reply, with colors reassigned by position to match.
        historySelected.clear()
        historySelected.addAll(historyItems.filter { it.isCheck })

        historySelected.forEachIndexed { idx, historyItem ->
            colorMap[resources.getResourceEntryName(historyItem.titleRes)] = colorQueue[idx]
        }
        // The adapter refresh is launched on the main scope.
        MainScope().launch {
            (listViewData?.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }

        // Every item, checked or not, receives the bytes and adds its JSON when toJSONObject
        // returns non-null; the observer filters on checked later.
        context?.let { context ->
            historyItems.forEach { item ->
                item.setBytes(bytes)
                item.toJSONObject(context)?.let {
                    jsonArray.put(it)
                }
            }
        }
        // One row per accepted reply, stamped with the current time in milliseconds and stored
        // under the session id; the observer on loadAllById then picks it up.
        AppDatabase.historyDao.insert(History(Date().time, historyId, ECU.manufacturer(), jsonArray.toString()))
    }

    /**
     * Shared by all charts, so a highlight on one is applied to every visible chart and cleared
     * from them all together.
     */
    private val mOnChartValueSelectedListener = object : OnChartValueSelectedListener {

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

    /**
     * On a viewport change, copies the touched chart's touch matrix to each other visible chart,
     * compared by view id, so they pan and zoom together.
     */
    private fun getOnChartGestureListener(chartView: LineChart): DefaultOnChartGestureListener {
        return object : DefaultOnChartGestureListener(chartView) {
            override fun onChartViewChange(chartView: LineChart) {
                lineCharts.forEach {
                    if (chartView.id != it.value.id && it.value.visibility == View.VISIBLE) {
                        it.value.viewPortHandler.refresh(chartView.viewPortHandler.matrixTouch, it.value, true)
                    }
                }
            }
        }
    }

    /**
     * Returns the first chart view not yet activated, after marking it activated and configuring
     * it: no legend, description, grid, axis lines or labels, and horizontal zoom only. Returns
     * null when all five views are taken or the fragment has no view.
     */
    private fun setupLineChart(): LineChart? {
        chartViewIds.forEach { id ->
            val createdLineChart = view?.findViewById<LineChart>(id) ?: return@forEach

            // 已使用圖表跳過
            if (createdLineChart.isActivated) return@forEach
            createdLineChart.isActivated = true
            createdLineChart.visibility = View.VISIBLE
            createdLineChart.setScaleEnabled(true)
            createdLineChart.setDoubleTapToZoomEnabled(false)

            createdLineChart.legend?.let { legend ->
                legend.isEnabled = false
            }
            createdLineChart.description = Description().apply { text = "" }
            createdLineChart.noDataText = ""

            //X軸設置
            createdLineChart.xAxis?.apply {
                setDrawGridLines(false)
                setDrawAxisLine(false)
                setDrawLabels(false)
                // Smallest x step between axis labels, in seconds.
                granularity = 0.05f // interval
                createdLineChart.context?.let {
                    textColor = ContextCompat.getColor(it, android.R.color.white)
                }

                position = XAxis.XAxisPosition.BOTTOM
                setAvoidFirstLastClipping(true)
                //寬高縮放
                createdLineChart.setScaleYEnabled(false)
            }

            //左Y軸設置
            createdLineChart.axisLeft?.apply {
                setDrawLabels(false)
                setDrawGridLines(false)
                setDrawAxisLine(false)
            }

            //右Y軸
            createdLineChart.axisRight?.apply {
                setDrawLabels(false)
                setDrawGridLines(false)
                setDrawAxisLine(false)
            }

            createdLineChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener)

            createdLineChart.onChartGestureListener = getOnChartGestureListener(createdLineChart)
            return createdLineChart
        }
        return null
    }

    private fun observeChartData() {
        // A new session plots its rows from the first, on its own x origin.
        dataIndex = 0
        firstMillSeconds = 0L
        val queryLiveData: LiveData<List<History>> = AppDatabase.historyDao.loadAllById(historyId)
        // Each emission carries every row of the session, not just new ones.
        queryLiveData.observe(viewLifecycleOwner) { listHistory ->

            if (firstMillSeconds == 0L) firstMillSeconds = listHistory.firstOrNull()?.timestamp ?: 0L

            // Only rows from dataIndex on are converted. With 3 rows already plotted and 5 now
            // present, rows 3 and 4 are read. Their unchecked items are dropped and the rest
            // sorted by time, then grouped by title.
            val chartDataItems = listHistory.subList(dataIndex, listHistory.size)
                .flatMap { history ->
                    val jsonArray = JSONArray(history.data)
                    mutableListOf<LineChartItem>().apply {
                        for (idx in 0 until jsonArray.length()) {
                            jsonArray.getJSONObject(idx).let { jsonItem ->
                                add(LineChartItem(jsonItem, history.timestamp))
                            }
                        }
                    }
                }
                .filter { it.checked }
                .sortedBy { it.timestamp }
                .groupBy { it.title }
                .toMutableMap()

            chartDataItems.forEach { (tag, items) ->
                val lineChartData = lineCharts[tag]?.data
                // The first batch for a tag creates its data set. A row stamped 2500 ms after the
                // first gives x = 2.5, and the entry's data is its index within the batch. The
                // visible range starts at 6 seconds.
                if (lineChartData == null) {
                    val entries = items.mapIndexed { idx, item ->
                        val mills = item.timestamp - firstMillSeconds
                        Entry(mills / 1000f, item.value, idx)
                    }

                    val dataSet = LineDataSet(entries, tag).apply {
                        setDrawCircles(false)
                        setDrawValues(false)
                        setHighlightEnabled(false)
                        color = colorMap[tag] ?: colorQueue[0]
                    }

                    lineCharts[tag]?.data = LineData(dataSet)
                    lineCharts[tag]?.setVisibleXRange(0f, 6f)
                } else {
                    // Later batches are appended to data set 0 and the visible range widens to 65
                    // seconds.
                    items.forEachIndexed { idx, item ->
                        val mills = item.timestamp - firstMillSeconds
                        val entry = Entry(mills / 1000f, item.value, idx)
                        lineCharts[tag]?.data?.addEntry(entry, 0)
                    }
                    lineCharts[tag]?.notifyDataSetChanged()
                    lineCharts[tag]?.setVisibleXRange(0f, 65f)
                    // The view moves to the newest entry's x value, in seconds.
                    lineCharts[tag]?.moveViewToX((items.last().timestamp - firstMillSeconds) / 1000f)
                }
            }
            // Marks every row in this emission as plotted, so the next emission starts after it.
            dataIndex = listHistory.size
        }
    }
}
