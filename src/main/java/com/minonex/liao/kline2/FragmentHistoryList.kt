/*
 * Lists saved histories from two sources, the Room database and a string set in shared
 * preferences, with the newest first, and opens the chosen one in a detail fragment. Each onResume
 * clears the histories list and refills it, database rows first and preference entries second,
 * then notifies the adapter. The adapter is built over that same list object, so refilling it in
 * place is what updates the screen. A tap builds a detail fragment, stores it in switchView's tag
 * and hands that view to MainActivity.switchFragment.
 */
package com.minonex.liao.kline2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import com.minonex.liao.db.AppDatabase
import com.minonex.liao.kline2.fragment.ContinentalHistory
import com.minonex.liao.kline2.fragment.ExHistory
import com.minonex.liao.module.ECU
import java.util.Date
import java.util.HashSet

class FragmentHistoryList : FragmentHistory() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_history_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This view carries the fragment to open in its tag when an item is tapped.
        switchView = view.findViewById<View>(R.id.view)
        listView = view.findViewById<ListView>(R.id.listViewData)

        if (context != null) {
            // ArrayAdapter keeps a reference to histories, not a copy, so the clear and addAll in
            // reloadHistory show up after notifyDataSetChanged. This step is skipped when there is
            // no context, which leaves the list with no adapter.
            listView?.adapter = object : ArrayAdapter<Item>(requireContext(), R.layout.listitem_error, histories) {

                @RequiresApi(Build.VERSION_CODES.N)
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                    val item = histories[position]

                    // Reuses the recycled row when one is offered, otherwise inflates
                    // listitem_error. Only the title text is set.
                    @SuppressLint("ViewHolder", "InflateParams") val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.listitem_error, parent, false)

                    view.findViewById<TextView>(R.id.textListItem).text = item.title

                    return view
                }
            }

            listView?.onItemClickListener = object: AdapterView.OnItemClickListener {
                override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {

                    val item = histories[i]

                    switchView?.apply {
                        // Database entries open by historyId through ExHistory. Preference entries
                        // pass their stored string as the filename argument of ContinentalHistory.
                        if (item.fromDB) {
                            tag = ExHistory.newInstance(item.identifier)
                        } else {
                            tag = ContinentalHistory().apply {
                                arguments = Bundle().apply {
                                    putString("filename", item.identifier)
                                }
                            }
                        }
                        (activity as? MainActivity)?.switchFragment(this)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        reloadHistory()
    }

    private fun reloadHistory() {

        // Clearing first stops entries from doubling on every resume.
        histories.clear()

        getDBHistory()
        getSharedPreferencesHistory()

        (listView?.adapter as? BaseAdapter)?.notifyDataSetChanged()
    }

    private fun getDBHistory() {
        histories.addAll(AppDatabase.historyDao.listHistory().map {
            // The title is the formatted earliest timestamp of the group: a history with rows at
            // 100 and 200 shows the date for 100.
            Item(it.timestamp, ECU.dateFormat.format(Date(it.timestamp)), it.historyId)
        })

        if (histories.size > 1) {
            histories.sortByDescending { it.timestamp }
        }
    }

    private fun getSharedPreferencesHistory() {
        // A missing key or missing SharedPreferences gives an empty set, so nothing is added.
        val hist = appData?.getStringSet("History", HashSet()) ?: emptySet()
        histories.addAll(hist.map {

            val d = ECU.dateFormat.parse(it)
            // The stored string serves as both title and identifier. A null parse result becomes
            // timestamp 0, which sorts to the end.
            Item(d?.time?:0L, it, it, false)
        })

        // newest entries first
        if (histories.size > 1) {
            // This sort covers the merged list, so preference and database entries are interleaved
            // by time.
            histories.sortByDescending { it.timestamp }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so it only intercepts back presses
        // while the fragment is started.
        activity?.onBackPressedDispatcher?.addCallback(
                this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        // back presses are swallowed on this screen
                    }
                }
        )
    }

    val histories: MutableList<Item> = mutableListOf()

    /**
     * Resolved once only: if there is no context at first use, it stays null and preference
     * entries are never loaded.
     */
    private val appData: SharedPreferences? by lazy { // lazy init when used
        context?.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE)
    }

    private var listView: ListView? = null
    private var switchView: View? = null
}
