/*
 * Holds one chart sample read from a JSONObject plus its timestamp. A missing title, unit, value,
 * checked or index throws JSONException, while non-numeric value text yields 0f.
 */
package com.minonex.liao.module

import org.json.JSONObject

class LineChartItem(jsonObject: JSONObject,val timestamp: Long) {
    val title = jsonObject.getString("title")
    val unit = jsonObject.getString("unit")
    val switch = jsonObject.optBoolean("switch",false)
    val value = jsonObject.optDouble("value",0.0).toFloat()
    val stringValue = jsonObject.getString("value")
    var checked:Boolean = jsonObject.getBoolean("checked")
    val index = jsonObject.getInt("index")
    val className = jsonObject.optString("class","")
}
