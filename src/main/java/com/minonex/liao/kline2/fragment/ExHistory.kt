/*
 * Loads one recorded history by id from AppDatabase and parses each record's JSON array into
 * LineChartItem objects. These are drawn as up to five line charts that zoom, pan and highlight
 * together, next to a list of the values at the selected point. onCreate reads the id and builds
 * the list adapter, onViewCreated sets up the charts and row clicks, and each onStart reloads the
 * data and header text. listKeys and listItems feed the adapter, colorMap holds the plotted titles
 * with their colors, and selectIndex, set by tapping a chart, picks the point every row shows.
 */
package com.minonex.liao.kline2.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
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
import com.minonex.liao.kline2.FragmentHistory
import com.minonex.liao.kline2.MainActivity
import com.minonex.liao.kline2.R
import com.minonex.liao.module.AFRHistoryItem
import com.minonex.liao.module.DefaultOnChartGestureListener
import com.minonex.liao.module.ECU
import com.minonex.liao.module.LineChartItem
import org.json.JSONArray
import java.util.Date

private const val ARG_HISTORY_ID = "historyId"

class ExHistory:FragmentHistory() {
    private val mTag= "ExHistory"
    private var historyId:String=""
    /**
     * Timestamp of the earliest record; chart x values are seconds after it, so an item at
     * firstMillSeconds + 2500 gets x = 2.5.
     */
    private var firstMillSeconds:Long=0 //毫秒的Timestamp
    /**
     * One color per chart slot, in the same order as chartViewIds; the title plotted in chart i
     * gets colorQueue[i].
     */
    val colorQueue=listOf(Color.RED,Color.GREEN,Color.BLUE,Color.CYAN,Color.MAGENTA)
    /**
     * Titles currently plotted, mapped to their colors; its size is what caps new selections at
     * five.
     */
    val colorMap= mutableMapOf<String,Int>()
    private var listView:ListView?=null
    /**
     * Title to that title's items in list order; selectIndex indexes into each of these lists.
     */
    val listItems= mutableMapOf<String,List<LineChartItem>>() //顯示於表格的項目
    /**
     * Also the ArrayAdapter's backing list, so it is changed in place and its order is the row
     * order.
     */
    val listKeys= mutableListOf<String>()

    private val chartViewIds=listOf(R.id.chartView0,R.id.chartView1,R.id.chartView2,R.id.chartView3,R.id.chartView4)
    val lineCharts= mutableListOf<LineChart>() //把所有圖表存在這
    companion object {
        @JvmStatic
        fun newInstance(historyId: String): ExHistory {
            return ExHistory().apply {
                val bundle = Bundle()
                bundle.putString(ARG_HISTORY_ID, historyId)
                arguments = bundle
            }
        }
    }
    /**
     * Position within a title's item list, taken from the data of the tapped chart Entry and
     * applied to every row.
     */
    var selectIndex:Int=0
    var adapter:BaseAdapter?=null //listview 表格使用

    private val mOnChartValueSelectedListener: OnChartValueSelectedListener by lazy {
        object : OnChartValueSelectedListener {
            /**
             * Entry.data holds the position stored when the entries were built; the same Highlight
             * is then applied to every visible chart so all of them mark the same x.
             */
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                (e?.data as? Int)?.let { index ->
                    selectIndex = index
                    adapter?.notifyDataSetChanged()
                    for (chart in lineCharts) {
                        if (chart.visibility == View.VISIBLE) {
                            chart.highlightValue(h)
                        }
                    }
                }
            }

            /**
             * Clears the highlight on every visible chart, not only the one touched.
             */
            override fun onNothingSelected() {
                for (chart in lineCharts) {
                    if (chart.visibility == View.VISIBLE) {
                        chart.highlightValue(null)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getString(ARG_HISTORY_ID)?.let { id -> historyId = id }
        }
        // The adapter is built only when a context is available here; it keeps listKeys as its
        // data and draws each row itself from listItems.
        context?.let { ctx->
            adapter= object:ArrayAdapter<String>(ctx, R.layout.listitem_text1line, listKeys) {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val key = listKeys[position]
                    val item = listItems[key]?.get(selectIndex) // 根據 index 拿該項的值

                    val itemView = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.listitem_text1line, parent, false)
                    val itemName = itemView.findViewById<TextView>(R.id.textListItem)
                    val itemValue = itemView.findViewById<TextView>(R.id.textValue)

                    // A title with no items gives a blank white row.
                    if (item == null) {
                        itemName.text = ""
                        itemValue.text = ""
                        itemName.setTextColor(ContextCompat.getColor(ctx, android.R.color.white))
                        return itemView
                    }

                    // 顯示標題
                    val titleId = resources.getIdentifier(item.title, "string", ctx.packageName)
                    // item.title is a string resource name looked up at runtime; 0 means no such
                    // resource, and the text is then left as it is.
                    if (titleId > 0) {
                        itemName.text = getString(titleId)
                    }

                    // 顯示數值
                    val unitId = resources.getIdentifier(item.unit, "string", ctx.packageName)
                    // item.unit names a format string resource, and the value is passed as its
                    // argument.
                    if (unitId > 0) {
                        if (item.switch) {
                            // A switch value of exactly 0 shows the off label; any other value
                            // shows the on label.
                            val stateRes = if (item.value == 0F) R.string.switch_off else R.string.switch_on
                            itemValue.text = getString(unitId, getString(stateRes))
                        }
                        else{
                            // An AFR item whose string value is "-1" shows the out-of-range text
                            // instead of a formatted value.
                            if(item.className == AFRHistoryItem::class.simpleName &&
                                item.stringValue == "-1"
                            ){
                                itemValue.text = getString(R.string.out_of_range_o2)
                            }
                            else{
                                itemValue.text = getString(unitId, item.stringValue)
                            }

                        }
                    }

                    // 顯示顏色
                    val titleColor = if (item.checked) {
                            // Checked titles take their chart color, falling back to the first
                            // color; unchecked ones are white.
                            colorMap[item.title]?: colorQueue[0]
                        } else {
                            ContextCompat.getColor(ctx, android.R.color.white)
                        }
                    itemName.setTextColor(titleColor)
                    return itemView
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listViewData)
        listView?.adapter = adapter
        // A title not yet plotted is refused once five are plotted, matching the five chart slots;
        // a plotted title can always be toggled off.
        listView?.setOnItemClickListener { _, _, position, _ ->
            val key = listKeys[position]
            if (!colorMap.containsKey(key) && colorMap.size >= 5) {
                Toast.makeText(context, getString(R.string.chartMAX), Toast.LENGTH_SHORT).show()
                return@setOnItemClickListener
            }
            toggleChecked(key)
        }
        // Charts are set up in chartViewIds order, so lineCharts[i] is the slot that colorQueue[i]
        // colors.
        chartViewIds.map { chartViewId ->
            view.findViewById<LineChart>(chartViewId).apply {
                setScaleEnabled(true)
                setDoubleTapToZoomEnabled(false)
                legend?.isEnabled = false
                description = Description().apply {
                    text = ""
                }
                setNoDataText("")
                xAxis?.apply{
                    setDrawGridLines(false) //直線
                    setDrawAxisLine(false) //軸線
                    setDrawLabels(false) //標籤
                    // x is in seconds, so this granularity is 50 ms.
                    granularity = 0.05f
                    context?.let{ textColor= ContextCompat.getColor(it, android.R.color.white)}
                    position= XAxis.XAxisPosition.BOTTOM
                    setAvoidFirstLastClipping(true)
                    // XAxis has no such method, so this call goes to the chart itself and stops
                    // vertical zoom.
                    setScaleYEnabled(false)//只允許橫向縮放
                }
                axisLeft?.apply {
                    setDrawLabels(false)
                    setDrawGridLines(false)
                    setDrawAxisLine(false)
                }
                axisRight?.apply {
                    setDrawLabels(false)
                    setDrawGridLines(false)
                    setDrawAxisLine(false)
                }
                setOnChartValueSelectedListener(mOnChartValueSelectedListener)
                // Each chart gets its own gesture listener, which is bound to that chart.
                setOnChartGestureListener(getOnChartGestureListener(this))
            }
        }.also {
            lineCharts.addAll(it)
        }
    }
    override fun onStart() {
        super.onStart()
        // Runs on every start, so data, list and charts are rebuilt each time the fragment comes
        // back.
        loadHistory()
        refreshInfo()
    }

    private fun getOnChartGestureListener(chartView:LineChart):DefaultOnChartGestureListener{
        return object : DefaultOnChartGestureListener(chartView) {
            // 讓其他顯示中的圖表跟著同步縮放與位移
            override fun onChartViewChange(chartView: LineChart) {
                // Copies the touched chart's touch matrix to every other visible chart; the id
                // check skips the chart that moved.
                for(chart in lineCharts){
                    if(chartView.id!=chart.id && chart.visibility== View.VISIBLE){
                        chart.viewPortHandler.refresh(chartView.viewPortHandler.matrixTouch,chart, true)
                    }
                }
            }
        }
    }


    private fun refreshInfo(){
        if(historyId.isBlank()) return
        // Nothing is shown if the id is blank or no history file exists for it.
        val history= AppDatabase.historyDao.fetchHistoryFile(historyId)?:return
        // The header text is the formatted time of the history file, with the manufacturer on a
        // second line.
        val result= ECU.dateFormat.format(Date(history.timestamp))+"\n"+
                history.manufacturer
        (activity as? MainActivity)?.let{ activity ->
            activity.findViewById<TextView>(R.id.textViewInfo)?.apply{
                text= result
            }
        }

    }

    private fun loadHistory() {

        if (historyId.isBlank()) return

        // Sorted by time so the first record gives the zero point for x.
        val histories = AppDatabase.historyDao.fetchById(historyId)
            .sortedBy { it.timestamp }

        histories.firstOrNull()?.let { firstMillSeconds = it.timestamp }

        // Each record's data is a JSON array, and every object in it becomes one item stamped with
        // that record's timestamp.
        val allItems = histories.flatMap { history ->
            JSONArray(history.data).let { array ->
                List(array.length()) { i ->
                    LineChartItem(
                        array.getJSONObject(i),
                        history.timestamp
                    )
                }
            }
        }

        // 刷新每一张图表
        lineCharts.forEach { it.visibility = View.GONE
            // All charts are hidden with labels off first, so only the slots filled below are
            // shown.
            it.xAxis.setDrawLabels(false)
        }

        // Only checked items are plotted; after the time sort, groupBy keeps titles in first-seen
        // order, and title i gets colorQueue[i] and chart i.
        allItems.asSequence()
            .filter { it.checked }
            .sortedBy { it.timestamp }
            .groupBy { it.title }
            .also {
                it.keys.forEachIndexed { index, key ->
                    colorMap[key] = colorQueue[index]
                    lineCharts[index].visibility = View.VISIBLE
                }
            }
            .map { entry ->
                entry.value
                    .mapIndexed { pointIndex, item ->
                        val x = (item.timestamp - firstMillSeconds).toFloat() / 1000F
                        // The Entry's data is its position in the title's time-ordered list, which
                        // selectIndex later reads. When all of a title's items share one checked
                        // flag, both lists order that title by timestamp, so the position points
                        // at the same item in listItems.
                        Entry(x, item.value, pointIndex)
                    }
                    .let { entries ->
                        LineDataSet(entries, entry.key).apply {
                            setDrawCircles(false)   // 關閉點
                            setDrawValues(false)
                            setDrawHorizontalHighlightIndicator(false)
                            color = colorMap[entry.key]?:colorQueue[0]
                        }
                    }
            }
            .let { dataSetList ->
                dataSetList.map { dataSet -> LineData(dataSet) }
            }
            .forEachIndexed { index, data ->
                lineCharts[index].data = data
                lineCharts[index].invalidate()
            }
        // Only the lowest visible chart draws x labels.
        lineCharts.lastOrNull {it.visibility== View.VISIBLE}?.let{ lineChart ->
            lineChart.xAxis.setDrawLabels(true)
        }
        // The sorts are stable, so the last one is the main key: checked first, then timestamp,
        // then index; groupBy then puts checked titles at the top of the list.
        allItems
            .sortedBy { it.index }
            .sortedBy { it.timestamp }
            .sortedByDescending { it.checked }
            .groupBy { it.title }
            .also {
                listKeys.clear()
                listKeys.addAll(it.keys)
                listItems.clear()
                listItems.putAll(it)
            }
        // Rows redraw with the new keys and the current selectIndex.
        adapter?.notifyDataSetChanged()
    }

    private fun toggleChecked(key: String) {
        // Removing a title frees a slot; a new title gets the next color here, though the rebuild
        // below assigns colors again anyway.
        if (colorMap.containsKey(key)) {
            colorMap.remove(key)
        }
        else {
            colorMap[key] = colorQueue[colorMap.size]
        }
        // Flips every item of the title, so the whole series is plotted or dropped together.
        listItems[key]?.onEach {
            it.checked=!it.checked
        }
        // 刷新每一张图表
        lineCharts.forEach { it.visibility = View.GONE
            it.xAxis.setDrawLabels(false)
        }

        // Same rebuild as loadHistory, but from listItems; colors are given again in order, so
        // unchecking the first of red A, green B and blue C makes B red and C green.
        listItems.entries.mapNotNull { item->
            item.value
        }.flatten()
            .asSequence()
            .filter { it.checked }
            .sortedBy { it.timestamp }
            .groupBy { it.title }
            .also {
                it.keys.forEachIndexed { index, key ->
                    colorMap[key] = colorQueue[index]
                    lineCharts[index].visibility = View.VISIBLE
                }
            }
            .map { entry ->
                entry.value
                    .mapIndexed { pointIndex, item ->
                        Entry((item.timestamp - firstMillSeconds).toFloat() / 1000f,
                            item.value,pointIndex)
                    }
                    .let { entries ->
                        LineDataSet(entries, entry.key).apply {
                            setDrawCircles(false)   // 關閉點
                            setDrawHorizontalHighlightIndicator(false)
                            color = colorMap[entry.key]?:colorQueue[0]
                        }
                    }
            }
            .let { dataSetList ->
                dataSetList.map { dataSet -> LineData(dataSet) }
            }
            .forEachIndexed { index, data ->
                lineCharts[index].data = data
                lineCharts[index].invalidate()
            }
        lineCharts.lastOrNull {it.visibility== View.VISIBLE}?. let{ lineChart ->
            lineChart.xAxis.setDrawLabels(true)
        }

        // The flattened list is built before listItems.clear() runs in also, so the items survive
        // the clear; the re-sort moves the toggled title among the checked or unchecked rows.
        listItems.entries.mapNotNull { item->
            item.value
        }.flatten()
            .sortedBy { it.index }
            .sortedBy { it.timestamp }
            .sortedByDescending { it.checked }
            .groupBy { it.title }
            .also {
                listKeys.clear()
                listKeys.addAll(it.keys)
                listItems.clear()
                listItems.putAll(it)
            }
        // Redraws the rows in their new order, so positions from earlier clicks no longer apply.
        adapter?.notifyDataSetChanged()
    }

}
