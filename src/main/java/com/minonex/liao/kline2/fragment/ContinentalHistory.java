/*
 * Shows a saved ECU log as a scrollable chart with a movable cursor. With no filename, the list
 * shows saved log names and a tap loads one. With a filename, showChart parses the stored text
 * into parameter definitions, colours the plotted parameters and calls drawLines. drawLines
 * decodes each sample into normalised series and splits the plot into viewport-wide ViewChart
 * pages, while tapping a list row toggles a parameter's colour and redraws. When the cursor is
 * released or scrolling settles, the shared handler runs update, which snaps the cursor to the
 * nearest sample and lets decodeData fill in the list's values for that sample.
 */
package com.minonex.liao.kline2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minonex.liao.kline2.BuildConfig;
import com.minonex.liao.kline2.FragmentHistory;
import com.minonex.liao.kline2.R;
import com.minonex.liao.kline2.ViewChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * onAttach must run before onCreateView, because initLayout reads filename and AppData, which
 * onAttach sets.
 */
public class ContinentalHistory extends FragmentHistory {
    private Activity ctx;
    private ListView listView;
    private HorizontalScrollView scrollView;
    /**
     * anchor is the draggable cursor handle and anchorLine a one-pixel-wide marker kept at the
     * handle's horizontal centre; viewLoading is shown while a chart is being built.
     */
    private View anchor, anchorLine, viewLoading;
    /**
     * One row per plotted parameter and one column per sample holding raw value divided by range;
     * the extra last column holds the parameter number while decoding and the line colour
     * afterwards.
     */
    private float[][] data;
    /**
     * X position of each sample as recorded time divided by 40; multiplied by zoom it gives the
     * pixel offset in the scrolled content.
     */
    private float[] pointX;
    /**
     * Parameter definitions indexed by parameter number; each map holds size, location, range,
     * mul, div, sub, title, unit, the current raw value text and the line colour, white meaning
     * not plotted.
     */
    private List<Map<String, Object>> ecuData = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this class; removeCallbacksAndMessages(null) on
     * it drops every pending update post.
     */
    private static Handler handler = new Handler();
    private Runnable update;
    /**
     * Record lines per sample, 2 for QK logs and 1 for QS/QP, used as the stride in ECUtype *
     * index + 2.
     */
    private int ECUtype;
    /**
     * Key in AppData under which the log text is stored; null means the list of saved log names is
     * shown.
     */
    private String filename;
    private List<String> record = new ArrayList<>(); // 載入的記錄資料
    /**
     * Parameter numbers as strings in list display order, plotted ones first in the order they
     * were coloured.
     */
    private List<String> myOrderedList = new ArrayList<>();
    /**
     * Colours still free for plotting; there are five in all, so 5 - size() is the number of
     * plotted parameters.
     */
    private List<Integer> colorQueue;
    private String[] originalOrder; //原始順序(順序不能變動)
    private SharedPreferences AppData;
    /**
     * Screen density, converting pointX units to pixels.
     */
    private float zoom;

    public ContinentalHistory() {
        colorQueue = new ArrayList<>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA));
        update = new Runnable() {
            @Override
            public void run() {
                // The rounding step reads pointX[index + 1], so at least two samples are needed.
                if (pointX == null || pointX.length < 2) return;
                int anchorLeft = anchor.getLeft();
                int scrollX = scrollView.getScrollX();
                // Cursor position in the scrolled content, scaled by 40 so that X / zoom is in the
                // same units as the recorded times (pointX * 40).
                int X = (anchorLeft + scrollX) * 40;

                // Walks back from the last sample to the latest one whose time is not after the
                // cursor, stopping at 0; since --index runs before each test, index ends between 0
                // and length - 2. E.g. times 0, 400, 800 and a cursor at 500 stop at index 1.
                int index = pointX.length - 1;
                while (index > 0 && X / zoom < pointX[--index] * 40) ;
                // Round to the nearer of the two neighbouring samples, in the same zoom-free units
                // as the search. For X / zoom = 420 with neighbours at 400 and 440, the distances
                // are 20 and 20, so the earlier sample is kept.
                index += (int) pointX[index + 1] * 40 - X / zoom < X / zoom - (int) pointX[index] * 40 ? 1 : 0;

                // Pixel offset of the chosen sample inside the viewport: pointX * zoom minus the
                // scroll.
                int l = (int) ((int) pointX[index] * 40 * zoom / 40) - scrollX;
                // A sample left of the visible area moves the cursor to the next sample instead.
                if (l < 0) {
                    index += 1;
                    l = (int) ((int) pointX[index] * 40 * zoom / 40) - scrollX;
                } else {
                    // A sample beyond the content width steps back one sample and pins the cursor
                    // at the content's right end.
                    int maxX = scrollView.getChildAt(0).getWidth();
                    if (maxX < (int) ((int) pointX[index] * 40 * zoom / 40)) {
                        index -= 1;
                        l = maxX - scrollX;
                    }
                }
                // Places the handle's left edge at l and the marker at the handle's centre.
                int w = anchor.getWidth();
                anchor.layout(l, anchor.getTop(), l + w, anchor.getBottom());
                anchorLine.layout(l + w / 2, anchorLine.getTop(), l + w / 2 + 1, anchorLine.getBottom());

                // Sample index's values are on record line ECUtype * index + 2; decodeData writes
                // raw text into ecuData and the adapter formats it on notify. QK samples continue
                // on the following line.
                decodeData(record.get(ECUtype * index + 2));

                if (ECUtype == 2) decodeData(record.get(ECUtype * index + 3));
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Clearing selection stops onScrollChanged from posting update again until the
                // next touch release or drawLines.
                scrollView.setSelected(false);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = getActivity();
        // The same preferences hold the History name set and one log text per name.
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
        zoom = ctx.getResources().getDisplayMetrics().density;
        // Without arguments filename stays null, so initLayout shows the saved log list.
        Bundle args = getArguments();
        if (args != null && !args.isEmpty()) {
            filename = args.getString("filename");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_continental_history, container, false);
        // Setting a click listener makes the root clickable, so taps on its empty area are
        // consumed here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        listView = view.findViewById(R.id.listViewData);
        viewLoading = view.findViewById(R.id.ProgressLayout);

        // Needs listView and viewLoading, found just above; the chart itself is built later, from
        // a layout callback.
        initLayout(view);    //載入記錄見列表

        anchorLine = view.findViewById(R.id.anchorLine);
        anchor = view.findViewById(R.id.anchor);
        anchor.setOnTouchListener(new View.OnTouchListener() {
            float x;
            float maxMove;
            int newLeft;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Stores the grab offset inside the handle and the largest left position that
                    // keeps it inside its parent.
                    case MotionEvent.ACTION_DOWN:
                        x = event.getX();
                        maxMove = ((View) view.getParent()).getWidth() - view.getWidth();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The left edge follows the finger's raw screen X minus the grab offset;
                        // moves outside 0 to maxMove are ignored rather than clamped.
                        newLeft = (int) (event.getRawX() - x);
                        if (newLeft >= 0 && newLeft < maxMove) {
                            int width = view.getWidth();
                            view.layout(newLeft, 0, newLeft + width, view.getHeight());
                            anchorLine.layout(newLeft + width / 2, anchorLine.getTop(), newLeft + width / 2 + 1, anchorLine.getBottom());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Cancels any delayed update and runs one at once to snap the released
                        // handle to a sample.
                        handler.removeCallbacksAndMessages(null);
                        handler.post(update);
                        break;
                }
                return true;
            }
        });

        scrollView = view.findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Each scroll change restarts the 500 ms delay, so update runs once scrolling has
                // been quiet that long, and only while the view is selected.
                handler.removeCallbacksAndMessages(null);
                if (scrollView.isSelected()) handler.postDelayed(update, 500);
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While the finger is down, scrolling must not schedule update.
                        scrollView.setSelected(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        // After release, scroll changes from a fling may keep rescheduling update.
                        scrollView.setSelected(true);
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(update, 500);
                        break;
                }
                // Returns false so the scroll view still performs its own scrolling.
                return false;
            }
        });
        return view;
    }

    /**
     * Chooses between the saved-log list and chart mode by filename; a picked name reruns it on
     * the same root to switch modes.
     */
    public void initLayout(final View rootView) {
        if (filename == null) {
            // TreeSet sorts names ascending and the reverse below puts the greatest name first.
            TreeSet<String> treeSet = new TreeSet<>();
            treeSet.addAll(AppData.getStringSet("History", new HashSet<String>()));
            List<String> listData = new ArrayList<>(treeSet);
            Collections.reverse(listData);
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, listData) {
                @Override
                public View getView(int pos, View view, ViewGroup viewGroup) {
                    if (view == null)
                        view = getActivity().getLayoutInflater().inflate(R.layout.listitem_error, null);
                    ((TextView) view.findViewById(R.id.textListItem)).setText(getItem(pos));
                    return view;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                    filename = ((TextView) view.findViewById(R.id.textListItem)).getText().toString();
                    initLayout(rootView);
                }
            });
        } else {
            // Five empty rows give the list a height before the data arrives.
            listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, new String[]{"", "", "", "", ""}) {
                @Override
                public View getView(int i, View view, ViewGroup viewGroup) {
                    if (view == null)
                        view = getActivity().getLayoutInflater().inflate(R.layout.listitem_text1line, null);
                    ((TextView) view.findViewById(R.id.textValue)).setText("");
                    return view;
                }
            });
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once: fixes the list's height to what it measured with five rows, so
                    // later adapter changes keep that height, then draws.
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
                    params.height = listView.getMeasuredHeight();
                    listView.setLayoutParams(params);
                    viewLoading.setVisibility(View.VISIBLE);
                    // Called here because drawLines divides by the scroll view's measured width.
                    showChart();
                }
            });
            rootView.findViewById(R.id.chartView).setVisibility(View.VISIBLE);
        }
    }

    public void showChart() {
        String history = AppData.getString(filename, "");
        // With no log stored under filename nothing is drawn and the loading view stays visible.
        if (history.isEmpty()) return;
        // record[0] is a tab-separated header, record[1] the plotted parameter numbers, then the
        // sample lines, ECUtype per sample, and a comma-separated time line that drawLines finds.
        record = Arrays.asList(history.split("\n"));

        String[] header = record.get(0).split("\t");
        TextView textInfo = listView.getRootView().findViewById(R.id.textViewInfo);
        if (textInfo != null) textInfo.setText(filename + "\n" + header[0]);
        // QK logs use 67 definitions from string resources QK00 to QK66; QS or QP logs use 59 from
        // QS00 to QS58.
        if (header[0].contains("QK")) {
            ECUtype = 2;    //增加 ECU參數 QK
            for (int i = 0; i < 67; i++) {
                String resName = String.format(Locale.ROOT, "QK%02d", i);
                int id = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
                // Each definition is comma-separated: size, location, range in hex, mul, div, sub,
                // title and an optional unit; a multi-line title shows its second line.
                String[] fields = ctx.getString(id).split(",");
                String[] title = fields[6].split("\n");
                HashMap<String, Object> map = new HashMap<>();
                // The whole part of size is the byte count, read as two hex characters each, and
                // its tenths digit the decimals shown, e.g. 2.1 reads four characters with one
                // decimal; below 1, e.g. 0.3, one byte is read and bit 2 kept.
                map.put("size", Double.valueOf(fields[0]));
                map.put("location", Integer.valueOf(fields[1]));
                map.put("range", Integer.valueOf(fields[2], 16));
                map.put("mul", Double.valueOf(fields[3]));
                map.put("div", Double.valueOf(fields[4]));
                map.put("sub", Double.valueOf(fields[5]));
                map.put("title", title.length > 1 ? title[1] : title[0]);
                map.put("unit", fields.length > 7 ? fields[7] : "");
                map.put("value", "0");
                map.put("color", Color.WHITE);
                ecuData.add(map);
            }
        } else if (header[0].contains("QS") || header[0].contains("QP")) {
            ECUtype = 1;    //ECU參數 QS,QP
            for (int i = 0; i < 59; i++) {
                String resName = String.format(Locale.ROOT, "QS%02d", i);
                int id = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
                String[] fields = ctx.getString(id).split(",");
                String[] title = fields[6].split("\n");
                HashMap<String, Object> map = new HashMap<>();
                map.put("size", Double.valueOf(fields[0]));
                map.put("location", Integer.valueOf(fields[1]));
                map.put("range", Integer.valueOf(fields[2], 16));
                map.put("mul", Double.valueOf(fields[3]));
                map.put("div", Double.valueOf(fields[4]));
                map.put("sub", Double.valueOf(fields[5]));
                map.put("title", title.length > 1 ? title[1] : title[0]);
                map.put("unit", fields.length > 7 ? fields[7] : "");
                map.put("value", "0");
                map.put("color", Color.WHITE);
                ecuData.add(map);
            }
        }
        // Each listed number takes the next colour from the queue, so at most five may be listed.
        List<String> selectedPID = Arrays.asList(record.get(1).split(","));
        originalOrder = header[2].split(","); //原始順序(順序不能變動)
        for (String p : selectedPID) {
            int pos = Integer.valueOf(p);
            Map<String, Object> map = ecuData.get(pos); // 設定線條顏色
            map.put("color", colorQueue.get(0));
            colorQueue.remove(0);
            ecuData.set(pos, map);
        }
        // E.g. originalOrder 3,7,1,9 with selected 9,1 gives 9,1,3,7.
        myOrderedList = new ArrayList<>(Arrays.asList(originalOrder));  // 初始順序, 已選項目移到最前
        myOrderedList.removeAll(selectedPID);
        myOrderedList.addAll(0, selectedPID);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, myOrderedList) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null)
                    view = getActivity().getLayoutInflater().inflate(R.layout.listitem_text1line, null);
                int pos = Integer.parseInt(getItem(i));
                Map<String, Object> map = ecuData.get(pos);
                ((TextView) view.findViewById(R.id.textListItem)).setText((String) map.get("title"));
                int c = (int) map.get("color");
                ((TextView) view.findViewById(R.id.textListItem)).setTextColor(c);
                // Before any cursor update the value is "0", so rows show the reading for a zero
                // raw value.
                String text = (String) map.get("value");
                if (!text.isEmpty()) {
                    int value = Integer.valueOf(text, 16);
                    text = (String) map.get("unit");
                    double d = (double) map.get("size");
                    // Bit fields pick a label from the slash-separated unit by value, e.g. unit
                    // Off/On with value 1 shows On.
                    if (d < 1) {
                        text = text.split("/")[value];
                    } else {
                        double multiplier = (double) map.get("mul");
                        double divisor = (double) map.get("div");
                        double subtractor = (double) map.get("sub");
                        // Builds a format such as "%.1f %s" from the tenths digit of size; e.g.
                        // size 2.1, raw 0190 = 400, mul 1, div 10, sub -40 gives 0.0 followed by
                        // the unit.
                        String format = String.format(Locale.ROOT, "%%.%df %%s", (int) (d * 10) % 10);
                        text = String.format(format, (value * multiplier / divisor) + subtractor, text);
                    }
                }
                ((TextView) view.findViewById(R.id.textValue)).setText(text);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos indexes the current display order, not the parameter number.
                String key = myOrderedList.get(pos);
                // Plotted parameters sit at the front of myOrderedList, so its first usedSize
                // entries are the plotted set.
                int usedSize = 5 - colorQueue.size();
                List<String> target = new ArrayList<>();
                if (usedSize > 0) {
                    target.addAll(myOrderedList.subList(0, usedSize));
                }
                int i = Integer.valueOf(key);
                Map<String, Object> map = ecuData.get(i);
                int c = (int) map.get("color");
                // A plotted parameter returns its colour to the end of the queue and leaves the
                // target list.
                if (c != Color.WHITE) {
                    colorQueue.add(c);
                    c = Color.WHITE;
                    target.remove(key);
                } else {
                    // With all five colours in use a message is shown and nothing changes.
                    if (colorQueue.isEmpty()) {
                        Toast.makeText(ctx, getString(R.string.chartMAX), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    c = colorQueue.get(0);
                    colorQueue.remove(0);
                    target.add(key);
                }
                map.put("color", c);
                ecuData.set(i, map);
                // Rebuilds the order from originalOrder with the plotted parameters first, in the
                // order they were coloured.
                myOrderedList.clear();
                myOrderedList.addAll(Arrays.asList(originalOrder));
                myOrderedList.removeAll(target);
                myOrderedList.addAll(0, target);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                // Redraws every plotted series, not only the one that changed.
                drawLines(target);
            }
        });
        drawLines(selectedPID);
    }

    /**
     * list holds the parameter numbers to plot, each already coloured in ecuData; pointX, data and
     * every chart page are replaced.
     */
    public void drawLines(List<String> list) {
        // Searches from the end for the last record line containing a comma, which holds the
        // sample times; without one later on, record[2] is used.
        int i = record.size();
        while (--i > 2 && !record.get(i).contains(",")) ;
        String[] times = record.get(i).split(",");
        int sampleCount = times.length;
        pointX = new float[sampleCount];
        data = new float[list.size()][sampleCount + 1];
        // The last column holds the parameter number for now, so decodeValue knows which
        // definition each row uses.
        for (i = 0; i < list.size(); i++) data[i][sampleCount] = Integer.valueOf(list.get(i));
        for (i = 0; i < sampleCount; i++) {
            boolean decoded = decodeValue(record.get(ECUtype * i + 2), i);
            if (ECUtype == 2) decoded = decoded && decodeValue(record.get(ECUtype * i + 3), i);
            // An undecodable sample gets time -400, which becomes -10 below and makes it repeat
            // the previous point.
            if (!decoded) times[i] = "-400";
        }

        // After decoding, the last column is overwritten with the line colour.
        for (i = 0; i < data.length; i++) {
            int pid = (int) data[i][data[i].length - 1];
            Map<String, Object> map = ecuData.get(pid);
            data[i][data[i].length - 1] = (int) map.get("color");
        }
        if (pointX[0] < 0) pointX[0] = 0;
        // pointX[0] stays 0 from the new array and times[0] is not read; a negative time repeats
        // the previous x and values, giving a flat step.
        for (i = 1; i < sampleCount; i++) {
            float t = Integer.valueOf(times[i]) / 40f;
            if (t < 0) {
                pointX[i] = pointX[i - 1];
                for (int p = 0; p < data.length; p++) {
                    data[p][i] = data[p][i - 1];
                }
            } else pointX[i] = t;
        }
        // Total content width in pixels: the last sample's x scaled by zoom, plus 50.
        int size = (int) (pointX[sampleCount - 1] * zoom) + 50;
        int width = scrollView.getWidth();
        int height = scrollView.getHeight();
        ViewGroup container = (ViewGroup) scrollView.getChildAt(0);
        // Layout params are taken from the container's existing first child before removeAllViews
        // and reused, at viewport width, for the full pages.
        ViewGroup.LayoutParams params = container.getChildAt(0).getLayoutParams();
        params.width = width;
        container.removeAllViews();
        // The plot is cut into i full viewport-wide pages plus a last page holding the remainder;
        // e.g. size 2500 and width 1000 give pages 0 and 1 at 1000 and page 2 at 500, while a size
        // below width gives one full-width page.
        i = size / width;
        ViewChart chart = new ViewChart(ctx);
        chart.set(i, width, height, zoom, pointX, data);
        container.addView(chart, i > 0 ? size % width : width, height);
        while (--i >= 0) {
            chart = new ViewChart(ctx);
            chart.set(i, width, height, zoom, pointX, data);
            // Inserting at index 0 leaves the pages ordered 0, 1, ... from the left.
            container.addView(chart, 0, params);
        }

        scrollView.fullScroll(View.FOCUS_LEFT);
        // Selecting the scroll view lets the following scroll-change callbacks schedule update,
        // placing the cursor on a sample.
        scrollView.setSelected(true);
        viewLoading.setVisibility(View.GONE);
    }

    /**
     * Writes one sample's normalised values into column index of data for each plotted parameter
     * this line carries; returns false only for a line length not in the table.
     */
    private boolean decodeValue(String line, int index) {
        // 依記錄長度決定可解析的參數範圍
        int maxValue = 57;
        int minValue = 50;
        // Line length decides which parameter numbers, from minValue up to but not including
        // maxValue, the line carries: 22 gives 50-56, 26 gives 50-57, 36 gives 50-66, 124 gives
        // 0-49, 144 gives 0-56 and 150 gives 0-58.
        switch (line.length()) {
            case 22:
                break;
            case 26:
                maxValue = 58;
                break;
            case 36:
                maxValue = 67;
                break;
            case 124:
                maxValue = 50;
                minValue = 0;
                break;
            case 144:
                minValue = 0;
                break;
            case 150:
                maxValue = 59;
                minValue = 0;
                break;
            default:
                return false;
        }
        // Parameters outside this line's range keep their value in this column, so a QK sample is
        // complete only after both its lines.
        for (int i = 0; i < data.length; i++) {
            int k = (int) data[i][data[i].length - 1];
            Map<String, Object> map;
            if (k >= minValue && k < maxValue) {
                map = ecuData.get(k);
                int pos = (int) map.get("location");
                double size = (double) map.get("size");
                int range = (int) map.get("range");
                // Reads size bytes as hex characters starting at location and normalises by range;
                // a size below 1 reads one byte and keeps the bit its tenths digit names, as
                // decodeData does. Unparsable text leaves the old value.
                String value = line.substring(pos, pos + (size < 1 ? 2 : (int) size * 2));
                try {
                    // E.g. size 0.3 gives bit 2, and raw byte 04 yields 1, so the stored value is
                    // 1 / range.
                    int bit = (int) (size * 10) - 1;
                    if (size < 1 && bit < 8) value = ((Integer.valueOf(value, 16) & (1 << bit)) > 0) ? "1" : "0";
                    // E.g. raw 80 hex = 128 with range FF = 255 stores about 0.5.
                    data[i][index] = Integer.valueOf(value, 16).floatValue() / range;
                } catch (Exception ignored) {
                }
            }
        }

        return true;
    }

    /**
     * Stores the raw text of every parameter this line carries as its map's value, for the list
     * adapter to format; lines of any other length change nothing.
     */
    private void decodeData(String line) {
        // 依記錄長度決定可解析的參數範圍
        int min = 50, max = 57;
        switch (line.length()) {
            case 22:
                break;
            case 26:
                max = 58;
                break;
            case 36:
                max = 67;
                break;
            case 124:
                max = 50;
                min = 0;
                break;
            case 144:
                min = 0;
                break;
            case 150:
                max = 59;
                min = 0;
                break;
            default:
                return;
        }
        // Unlike decodeValue, this fills every parameter in the range, plotted or not.
        for (int i = min; i < max; i++) {
            Map<String, Object> map = ecuData.get(i);
            int pos = (int) map.get("location");
            double size = (double) map.get("size");
            String value;
            if (size < 1) {
                value = line.substring(pos, pos + 2);
                int bit = (int) (size * 10) - 1;
                // For bit 8 or above the two raw hex characters are kept unmasked.
                if (bit < 8)
                    value = ((Integer.valueOf(value, 16) & (1 << bit)) > 0) ? "1" : "0";
            } else {
                value = line.substring(pos, pos + (int) size * 2);
            }
            map.put("value", value);
            ecuData.set(i, map);
        }
    }
}
