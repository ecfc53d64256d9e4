/*
 * Shows a parameter picker and then a live logging chart for the connected ECU, built from
 * per-parameter string resources. onCreate loads the decoding table into ecuData and the display
 * order into myOrderedList. The first OK press keeps up to five picks, swaps in a value list and
 * hands a request command to MainActivity. Each reply arrives through update, which decodes it
 * with decodeData, stores a normalized point and calls drawLines; that changes the SurfaceView
 * width, and surfaceChanged redraws. A second press joins the timeline into the record, saves it
 * in SharedPreferences and switches to the history fragment.
 */
package com.minonex.liao.kline2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minonex.liao.kline2.BuildConfig;
import com.minonex.liao.kline2.FragmentChart;
import com.minonex.liao.kline2.MainActivity;
import com.minonex.liao.kline2.R;
import com.minonex.liao.kline2.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class ContinentalChart extends FragmentChart {

	private SurfaceView lineChart;
	private Activity ctx;
	private HorizontalScrollView scrollView;
	/**
	 * Wall-clock time of the first timed sample; zero means no sample has been timed since logging
	 * started.
	 */
	private long t0;
	/**
	 * Milliseconds since t0, one entry per plotted sample; the append in update and the join at
	 * stop both synchronize on it.
	 */
	private List<Long> timeline = new ArrayList<>();
	/**
	 * Five series, one per picked parameter in myOrderedList order, each holding values normalized
	 * by the parameter's range.
	 */
	private Object[] data = {new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(), new ArrayList<Float>(), };
	/**
	 * Toggled on each drawLines call to alternate the surface width by one pixel.
	 */
	private boolean refresh;
	/**
	 * Screen density; the canvas is scaled by it, so chart coordinates are in dp.
	 */
	private float zoom;
	private int ECUtype, iPID = 0;
	private ListView listView;
	private Button btnOK;
	private SharedPreferences AppData;
	/**
	 * Becomes true on the first OK press and stays so; in OBD mode it picks whether decoding
	 * indexes myOrderedList or originalmyOrderedList.
	 */
	private boolean checked = false;
	private List<Map<String, Object>> ecuData = new ArrayList<Map<String, Object>>();
	/**
	 * Fixed request frames handed to MainActivity when logging starts: cmdEcu2 for ECUtype 2,
	 * cmdEcu1 for ECUtype 1.
	 */
	private byte[] cmdEcu2 = new byte[] {(byte) 0x82, (byte) 0x11, (byte) 0xF1, (byte) 0x21, (byte) 0x0F, (byte) 0xB4};
	private byte[] cmdEcu1 = new byte[] {(byte) 0x82, (byte) 0x11, (byte) 0xF1, (byte) 0x21, (byte) 0x0E, (byte) 0xB3};
	/**
	 * Lines saved as one history entry: a header, the picked indices, each raw reply, and finally
	 * the timeline.
	 */
	private List<String> record = new ArrayList();
	/**
	 * One colour per series; its five entries match the five-pick limit and the five data lists.
	 */
	private int[] colorQueue = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF, 0xFFFF00FF};
	/**
	 * ecuData indices in display order; the OK press replaces it with only the picked indices.
	 */
	private Integer[] myOrderedList = {}, originalmyOrderedList;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		ctx = getActivity();
		AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
		Log.d("chart", "onAttach ECUtype=" + ECUtype);
		zoom = ctx.getResources().getDisplayMetrics().density;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stored ECU name picks the parameter table: prefix QK, prefix QS or QP, or any name
		// containing OBD_ecu; any other name leaves myOrderedList empty and the list adapter then
		// has no items.
		if (AppData.getString("ECU", "").indexOf("QK") == 0) {
			/***ECUType QK***/
			ECUtype = 2;
			Log.d("chart", "onAttach ECUtype=" + ECUtype);
			// Each string resource is comma-separated: size, hex-character location, hex range,
			// mul, div, sub, title and an optional unit.
			for(int i=0; i<67; i++) {
				String id = String.format(Locale.ROOT,"QK%02d",i);
				int resID = ctx.getResources().getIdentifier(id,"string", ctx.getPackageName());
				String[] parts = ctx.getString(resID).split(",");
				String[] subtitle = parts[6].split("\n");
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("size", Double.valueOf(parts[0]));
				obj.put("location", Integer.valueOf(parts[1]));
				// Range is read as hex, so "FF" gives 255, the divisor that maps a raw value into
				// 0..1.
				obj.put("range", Integer.valueOf(parts[2], 16));
				obj.put("mul", Double.valueOf(parts[3]));
				obj.put("div", Double.valueOf(parts[4]));
				obj.put("sub", Double.valueOf(parts[5]));
				// When the title field has a line break, the second line is shown.
				obj.put("title", (subtitle.length>1)?subtitle[1]:subtitle[0]);
				obj.put("unit", (parts.length>7)?parts[7]:"");
				obj.put("value", "0");
				ecuData.add(obj);
			}
			// Leading-zero entries such as 06 are octal literals but equal their decimal values
			// below 8; 8 and 9 carry no zero because 08 and 09 do not compile.
			myOrderedList = new Integer[] {39, 52, 30, 06, 55, 49, 48, 36, 44, 45, 50, 11, 56, 54, 00, 14, 41, 40, 01, 05, 02, 57, 53, 13, 12, 07, 51, 42,
				28, 29, 47, 03, 04, 10, 8, 9, 46, 31, 37, 32, 33, 34, 35, 64, 65,};
		}else if (AppData.getString("ECU", "").indexOf("QS") == 0  || AppData.getString("ECU", "").indexOf("QP") == 0 ) {
			/***ECUType QS*/
			ECUtype = 1;
			Log.d("chart", "onAttach ECUtype=" + ECUtype);
			for(int i=0; i<59; i++) {
				String id = String.format(Locale.ROOT,"QS%02d",i);
				int resID = ctx.getResources().getIdentifier(id,"string", ctx.getPackageName());
				String[] parts = ctx.getString(resID).split(",");
				String[] subtitle = parts[6].split("\n");
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("size", Double.valueOf(parts[0]));
				obj.put("location", Integer.valueOf(parts[1]));
				obj.put("range", Integer.valueOf(parts[2], 16));
				obj.put("mul", Double.valueOf(parts[3]));
				obj.put("div", Double.valueOf(parts[4]));
				obj.put("sub", Double.valueOf(parts[5]));
				obj.put("title", (subtitle.length>1)?subtitle[1]:subtitle[0]);
				obj.put("unit", (parts.length>7)?parts[7]:"");
				obj.put("value", "0");
				ecuData.add(obj);
			}
			myOrderedList = new Integer[] {39, 52, 30, 06, 55, 49, 48, 36, 44, 45, 50, 11, 56, 54, 00, 14, 41, 40, 01, 05, 02, 57, 53, 13, 12, 07, 51, 42,
				28, 29, 47, 03, 04, 10, 8, 9, 46, 31, 37, 32, 33, 34, 35,};
		}else if (AppData.getString("ECU", "").contains("OBD_ecu")) {
			/***ECUType OBD*/
			ECUtype = 3;
			Log.d("chart", "onAttach ECUtype=" + ECUtype);
			// Resource names use hex numbering (OBD00 to OBD60), so a PID number is also its
			// ecuData index.
			for(int i=0; i<97; i++) {
				String id = String.format(Locale.ROOT,"OBD%02X",i);
				int resID = ctx.getResources().getIdentifier(id,"string", ctx.getPackageName());
				String[] parts = ctx.getString(resID).split(",");
				Map<String, Object> obj = new HashMap<String, Object>();
				obj.put("size", Double.valueOf(parts[0]));
				obj.put("location", Integer.valueOf(parts[1]));
				obj.put("range", Integer.valueOf(parts[2], 16));
				obj.put("mul", Double.valueOf(parts[3]));
				obj.put("div", Double.valueOf(parts[4]));
				obj.put("sub", Double.valueOf(parts[5]));
				obj.put("title", parts[6]);
				obj.put("unit", (parts.length>7)?parts[7]:"");
				// An empty value makes the value list show a blank row until the first decode.
				obj.put("value", "");
				ecuData.add(obj);
			}

			// Each supported PID comes back as a hex string and is parsed into an ecuData index.
			String[] PIDList = Utils.PIDSupported(AppData.getString("OBD_state_SRV", ""));
			myOrderedList = new Integer[PIDList.length];
			for (int i = 0; i < PIDList.length; i++) {
				myOrderedList[i] = Integer.valueOf(PIDList[i], 16);
				Log.d("chart", "onViewCreated myOrderedList[" + i + "]=" + myOrderedList[i]);
			}
			// The full supported list is kept, because myOrderedList is later cut down to the
			// picks.
			originalmyOrderedList = myOrderedList.clone();
			Log.d("Chart", "chart myOrderedList=" + Arrays.toString(myOrderedList));
			AppData.edit().putString("originalmyOrderedList", TextUtils.join(",", originalmyOrderedList)).commit();
			Log.d("chart", "iPID=" + iPID);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_continental_chart, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = view.findViewById(R.id.listViewSelect);
		btnOK = view.findViewById(R.id.btnOK);
		scrollView = view.findViewById(R.id.scrollView);
		lineChart = view.findViewById(R.id.lineChart);
		SurfaceHolder surfaceHolder = lineChart.getHolder();
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
				// A zero-width surface is not drawn.
				if(w == 0)
					return;
				/*** init canvas***/
				float baseline = h/zoom-20;
				Canvas canvas = surfaceHolder.lockCanvas();
				canvas.save();
				canvas.scale(zoom, zoom);
				canvas.drawColor(Color.BLACK);
				Paint paintAxis = new Paint();
				paintAxis.setStyle(Paint.Style.STROKE);
				paintAxis.setColor(Color.WHITE);
				canvas.drawLine(0, baseline, w, baseline, paintAxis);

				// One dp spans 40 ms, so 25 dp is one second. For example, a sample at 2000 ms
				// sits at x = 50 dp, under grid label 2.
				int timelength = timeline.size()-1;
				int rightend = (int)(timeline.get(timelength)/40*zoom)+40;
				// overflowPx is how far the data extends beyond the surface in pixels; shiftDp is that
				// overflow in dp and becomes the left shift applied to every x.
				int overflowPx = (rightend-w);
				int shiftDp = (int)(overflowPx/zoom);

				/***left bound and right bound***/
				int t;
				// Walks back from the newest sample and stops at the first one whose x would be
				// left of the edge, so the path starts just off screen; t stays 0 if no sample is
				// off screen.
				for(t = timelength; t > 0; t--) {
					if((timeline.get(t)/40f-shiftDp) < 0) {
						break;
					}
				}
				// Example: zoom 3, last sample at 120000 ms, surface capped at 5400 px gives
				// rightend 9040, overflowPx 3640 and shiftDp 1213. timeoffset is then 48 s and
				// pixeloffset is 13 dp.
				if( shiftDp < 0 ) shiftDp = 0;
				int timeoffset = shiftDp/25;
				int pixeloffset = shiftDp%25;

				/*** Grid***/
				paintAxis.setTextSize(10);
				float fontHeight = paintAxis.getTextSize()+baseline;
				// One label every 25 dp, numbered in seconds from the shifted start.
				for(int j=0; j<w/25; j++) {
					canvas.drawText(String.format("%d", j+timeoffset), j*25+pixeloffset, fontHeight, paintAxis);
				}
				/***draw line***/
				Path path = new Path();
				// The path starts at the first sample drawn.
				for(int j = t; j <= timelength; j++) {
					Log.d("chart", "onCreateView iPID=" + iPID + " j=" + j + " t=" + t + " timelength=" + timelength);
					float x = (float)timeline.get(j)/40f-shiftDp;
					Log.d("chart", "onCreateView x=" + x);
					Log.d("chart", "onCreateView data[" + iPID + "]=" + data[iPID]);
					// Values are normalized to 0..1, so 1 plots at the top and 0 on the baseline.
					// With range 255 and raw 128, y is about 0.498 times baseline.
					float y = ((float)(1-(Float) ((ArrayList) data[iPID]).get(j)))*baseline;
					Log.d("chart", "onCreateView y=" + y);
					if (j == t) path.moveTo(x, y); else path.lineTo(x,  y);
				}
				paintAxis.setColor(colorQueue[iPID]);
				canvas.drawPath(path, paintAxis);

				/*** draw y axis***/
				if(overflowPx <= 0) {
					paintAxis.setColor(Color.WHITE);
					canvas.drawLine(0,0, 0, baseline,  paintAxis);
				}
				canvas.restore();
				surfaceHolder.unlockCanvasAndPost(canvas);
				/***release and renew canvas***/
				surfaceHolder.lockCanvas(new Rect(0,0,0,0));
				surfaceHolder.unlockCanvasAndPost(canvas);

				/***chart linear to the right***/
				int ww = scrollView.getWidth();
				if(w >= ww && w <= ww*5) {
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			}
		});

		listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.listitem_checkbox, null);
				}
				// Each list item is an ecuData index, not a position in ecuData.
				Map<String, Object> obj = ecuData.get(getItem(position));
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				((ImageView) view.findViewById(R.id.checkbox)).setImageResource(checkedItems.get(position) ? R.drawable.ic_checkbox_check : R.drawable.ic_checkbox_normal);
				((TextView) view.findViewById(R.id.textListItem)).setText((String) obj.get("title"));
				return view;
			}
		});
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
				int checkedCount = 0;
				// The count already includes the item just toggled, so a sixth pick is unchecked
				// again and a toast is shown.
				for (int i = 0; i < checkedItems.size(); i++)
					if (checkedItems.valueAt(i))
						checkedCount++;

				Log.d("chart", "checkedItems=" + checkedItems.toString());
				if (checkedCount > 5) {
					listView.setItemChecked(position, false);
					Toast.makeText(ctx, getString(R.string.chartMAX), Toast.LENGTH_SHORT).show();
				} else {
					// OK stays disabled until at least one parameter is checked.
					btnOK.setEnabled(checkedCount > 0);
					btnOK.setBackgroundColor((checkedCount > 0) ? 0xff505050 : 0x00000000);
					btnOK.setText((checkedCount > 0) ? "OK" : getString(R.string.chartMSG));
					((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					Log.d("chart", "getNotifiedDataSetChanged");
				}
			}
		});

		btnOK.setEnabled(false);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/*** button OK***/
				checked = true;
				iPID = 0;
				AppData.edit().putBoolean("checked", checked).putInt("iPID", 0).commit();

				// The tag is null before logging; the first press stores a ContinentalHistory
				// instance there, which marks logging as running.
				if (v.getTag() == null) {
					/*** start loging***/
					Log.d("chart", "v.getTag()==null startLoging");
					listView.setVisibility(View.GONE);
					record.clear();
					timeline.clear();
					t0 = 0;
					// Header line: ECU name, calibration and the full index list as it was before
					// picking.
					record.add(String.format("%s\t%s\t%s", AppData.getString("ECU", ""), AppData.getString("Calibration", ""), TextUtils.join(",", myOrderedList)));
					List<Integer> picked = new ArrayList<>();
					SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
					// Checked positions index the old myOrderedList, so the picks are mapped to
					// ecuData indices before the list is replaced.
					for (int i = 0; i < checkedItems.size(); i++)
						if (checkedItems.valueAt(i))
							picked.add(myOrderedList[checkedItems.keyAt(i)]);

					Log.d("chart", "picked=" + picked);
					myOrderedList = picked.toArray(new Integer[picked.size()]);
					AppData.edit().putString("myOrderedList", TextUtils.join(",", myOrderedList)).commit();

					record.add(TextUtils.join(",", myOrderedList));
					// listView now points at the value list, which update refreshes after each
					// sample.
					listView = v.getRootView().findViewById(R.id.listViewData);
					listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
						@Override
						public View getView(int position, View view, ViewGroup parent) {
							if (view == null) {
								view = getActivity().getLayoutInflater().inflate(R.layout.listitem_text1line, null);
							}
							Map<String, Object> obj = ecuData.get(getItem(position));
							((TextView) view.findViewById(R.id.textListItem)).setText((String) obj.get("title"));
							((TextView) view.findViewById(R.id.textListItem)).setTextColor(colorQueue[position]);

							// The value is still the raw hex text from decodeData; it is converted
							// here only for display.
							String s = (String) obj.get("value");
							Log.d("chart", "getView after btnOK s=Value = " + s);
							if (!s.isEmpty()) {
								int value = Integer.valueOf(s, 16);
								String unit = (String) obj.get("unit");
								double n = (Double) obj.get("size");
								// A size below 1 marks a bit flag: value is 0 or 1 and picks that
								// slot of the slash-separated unit.
								if (n < 1) {
									s = unit.split("/")[value];
									Log.d("chart", "getView length<1 s=" + s);
								} else {
									double mul = (Double) obj.get("mul");
									double div = (Double) obj.get("div");
									double sub = (Double) obj.get("sub");
									// The first decimal digit of size sets the decimals shown. For
									// example, size 2.1 gives "%.1f %s", and raw "0A" with mul 1,
									// div 2 and sub -40 shows "-35.0" followed by the unit.
									s = String.format(String.format(Locale.ROOT, "%%.%df %%s", ((int) (n * 10) % 10)), value * mul / div + sub, unit);
									Log.d("chart", "getView length>=1 s=" + s);
								}

							}
							((TextView) view.findViewById(R.id.textValue)).setText(s);
							Log.d("chart", "TextView setText(s)");

							return view;
						}
					});
					listView.setVisibility(View.VISIBLE);
					v.getRootView().findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
					Button button = (Button) v;
					// Stop stays disabled until the first sample arrives in update.
					button.setTag(new ContinentalHistory());
					button.setText(ctx.getString(R.string.chartSTOP));
					button.setEnabled(false);
					Log.d("chart", "btnOK after myOrderedList[iPID]=" + myOrderedList[iPID] + " iPID=" + iPID);
					AppData.edit().putInt("iPID=", iPID).commit();

					// OBD mode sends a request built for one PID; the other types send a fixed
					// frame.
					if (ECUtype > 2) {
						((MainActivity) ctx).setCMD(Utils.setCMDOBD(myOrderedList[iPID]));
					} else {
						((MainActivity) ctx).setCMD(ECUtype>1 ?cmdEcu2 : cmdEcu1);
					}
				} else {
					/*** stop loging***/
					Log.d("chart", "end of logging");
					((MainActivity) ctx).setCMD(new byte[] {});
					Log.d("chart", "end of logging");
					// Timeline values are joined with a leading comma, which substring(1) removes;
					// an empty timeline would make that substring throw.
					String time = "";
					synchronized (timeline) {
						for (Long t : timeline) time += "," + t;
					}
					record.add(time.substring(1));

					// The name is a timestamp that sorts by time, so the TreeSet's first element
					// is the oldest entry.
					String filename = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.ROOT).format(new Date());
					TreeSet<String> historyNames = new TreeSet<>();
					historyNames.addAll(AppData.getStringSet("History", new HashSet<String>()));
					Log.d("chart", "historyNames=" + historyNames);
					// Oldest entries are removed until 49 remain, so the set holds at most 50
					// after the new name is added. Stopping twice in the same second overwrites
					// that entry.
					while (historyNames.size() > 49) {
						String oldestName = historyNames.first();
						historyNames.remove(oldestName);
						AppData.edit().remove(oldestName).commit();
					}
					historyNames.add(filename);
					AppData.edit().putStringSet("History", historyNames).putString(filename, TextUtils.join("\n", record)).commit();

					Bundle args = new Bundle();
					args.putString("filename", filename);
					((ContinentalHistory) v.getTag()).setArguments(args);
					((MainActivity) ctx).switchFragment(btnOK);
				}

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("chart", "onPause");
		((MainActivity) ctx).setCMD(new byte[] {});
		Log.d("chart", "return from MainActivity setCMD(new byte[])");
	}

	@Override
	public void update(String s) {
		Log.d("chart", "update s = " + s);
		// Replies that arrive before logging starts are neither recorded nor drawn.
		if (btnOK.getTag() == null) return;
		record.add(s);
		// The reply length picks which ecuData rows it carries; for example, 124 characters decode
		// rows 0 to 49 and 36 characters decode rows 50 to 66.
		switch (s.length()) {
			case 2:	//B5
			case 4:	//B3D7
			case 6: //B3D7CC
			case 8:	//B3D7CBF3
				decodeData(s, 0, 1);
				break;
			case 22:
				decodeData(s, 50, 57);
				break;
			case 26:
				decodeData(s, 50, 58);
				break;
			case 36:
				decodeData(s, 50, 67);
				break;
			case 124:
				decodeData(s, 0, 50);
				break;
			case 144:
				decodeData(s, 0, 57);
				break;
			case 150:
				decodeData(s, 0, 59);
				break;
			default:
				return;
		}
		// A QK sample is two frames, 124 then 36 characters: it gets one time and one point, after both.
		if (s.length() == 124) return;
		float val;
		// The first timed sample starts the clock and clears the series, so a new run starts at
		// zero.
		if (t0 == 0) {
			t0 = new Date().getTime();
			for (int i = 0; i < data.length; i++) {
				Log.d("chart", "t0==0 update data[" + i + "]=" + data[i]);
				((ArrayList) data[i]).clear();
				Log.d("chart", "t0==0 update after clear data[" + i + "]=" + data[i]);
			}
		}
		long dx = new Date().getTime() - t0;
		Log.d("chart", "update dx=" + dx + " t0=" + t0);
		synchronized (timeline) {
			timeline.add(dx);
		}

		// For ECU types 1 and 2, every picked parameter adds one normalized point per sample, into
		// the series with the same position.
		if (ECUtype <= 2) {

			for (int i = 0; i < myOrderedList.length; i++) {
				int idx = myOrderedList[i];
				Log.d("chart", "decode idx=" + idx);
				Map<String, Object> obj = ecuData.get(idx);
				// The hex value is divided by the range; for a flag this is 0 or 1 divided by that
				// range.
				val = Integer.valueOf((String) obj.get("value"), 16).floatValue() / (Integer) obj.get("range");
				((ArrayList) data[i]).add(val);
				Log.d("chart", "ECUtype<=2 update data[" + i + "]=" + data[i]);
			}
		} else {
			// OBD mode adds one point per reply, only for the PID at the stored iPID.
			if (!checked) {
				Log.d("chart", "update checked=false:" + checked);
				iPID = AppData.getInt("iPID", 0);
				Log.d("chart", "update iPID=" + iPID);

				int idx = originalmyOrderedList[iPID];
				Log.d("chart", "ECUtype>2 checked=false decode idx=" + idx);
				Map<String, Object> obj = ecuData.get(idx);
				val = Integer.valueOf((String) obj.get("value"), 16).floatValue() / (Integer) obj.get("range");
				int i = Arrays.asList(originalmyOrderedList).indexOf(idx);

				((ArrayList) data[i]).add(val);

			} else {
				Log.d("chart", "update checked=true:" + checked);
				iPID = AppData.getInt("iPID", 0);
				Log.d("chart", "update iPID=" + iPID);

				int idx = myOrderedList[iPID];
				Log.d("chart", "ECUtype>2 checked=true decode idx=" + idx);
				Map<String, Object> obj = ecuData.get(idx);
				Log.d("chart", "update ecu=" + obj.toString());
				val = Integer.valueOf((String) obj.get("value"), 16).floatValue() / (Integer) obj.get("range");
				// The series position is the first position of this index in myOrderedList, which
				// is iPID when the picks are distinct.
				int i = Arrays.asList(myOrderedList).indexOf(idx);
				Log.d("chart", "update i=" + i);
				((ArrayList) data[i]).add(val);
				Log.d("chart", "update data[" + i + "]=" + data[i]);
			}
		}
		// The first sample enables the Stop button.
		btnOK.setEnabled(true);
		// The drawing work is posted to the UI thread, which redraws the chart through a width
		// change and refreshes the value list.
		ctx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				float baseline = lineChart.getHeight()/zoom-20;
				drawLines(baseline);
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		});
		Log.d("chart", "end of update s");
	}

	private void decodeData(String reply, int begin, int end) {

		Log.d("Chart", "decodeData() start =" + begin + " end=" + end);
		if (ECUtype > 2) {
			iPID = AppData.getInt("iPID", 0);
			Log.d("Chart decodeData", "iPID= " + AppData.getInt("iPID", 0));

			if (!checked) {
				Map<String, Object> ecu = ecuData.get(originalmyOrderedList[iPID]);
				int location = (int) ecu.get("location");
				double length = (double) ecu.get("size");
				String value;
				int n;
				// A bit flag reads one byte (two hex characters) at location and tests bit
				// size*10-1. For example, size 0.3 tests bit 2 (mask 4); from size 0.9 upward the
				// raw byte text is kept.
				if (length < 1) {
					value = reply.substring(location, location + 2);
					n = (int) (length * 10) - 1;
					if (n < 8) {
						value = ((Integer.valueOf(value, 16) & (1 << n)) > 0) ? "1" : "0";
						Log.d("Chart decodeData", "n<8, value=" + value);
					}
				} else {
					// Location counts hex characters and size counts bytes, so size 2 at location
					// 10 takes characters 10 to 13.
					value = reply.substring(location, location + (int) length * 2);
					Log.d("Chart decodeData", "checked=" + checked + " length=" + length + " location=" + location + " value=" + value + " reply=" + reply);
				}
				ecu.put("value", value);
				ecuData.set(originalmyOrderedList[iPID], ecu);
				Log.d("Chart", "decodeData myOrderedList[" + iPID + "]=" + originalmyOrderedList[iPID] + "\necu=" + ecu + "\nvalue=" + value);


			} else {
				Map<String, Object> ecu = ecuData.get(myOrderedList[iPID]);
				Log.d("chart", "decodeData ecu=" + ecu.toString());
				int location = (int) ecu.get("location");
				double length = (double) ecu.get("size");
				String value;
				int n;
				if (length < 1) {
					value = reply.substring(location, location + 2);
					n = (int) (length * 10) - 1;
					if (n < 8) {
						value = ((Integer.valueOf(value, 16) & (1 << n)) > 0) ? "1" : "0";
						Log.d("Chart decodeData", "n<8, value=" + value);
					}
				} else {
					value = reply.substring(location, location + (int) length * 2);
					Log.d("Chart decodeData", "checked=" + checked + " length=" + length + " location=" + location + " value=" + value + " reply=" + reply);
				}
				ecu.put("value", value);
				ecuData.set(myOrderedList[iPID], ecu);
				Log.d("Chart", "decodeData myOrderedList[" + iPID + "]=" + myOrderedList[iPID] + "\necu=" + ecu + "\nvalue=" + value);
			}
		} else {
			Log.d("Chart", "decodeData ECU type<=2 ");
			// For the fixed ECU types, every row in begin..end-1 is decoded from the same reply,
			// whether picked or not.
			for (int i = begin; i < end; i++) {
				Map<String, Object> ecu = ecuData.get(i);
				int location = (int) ecu.get("location");
				double length = (double) ecu.get("size");
				int n;
				if (length < 1) {
					String value = reply.substring(location, location + 2);
					n = (int) (length * 10) - 1;
					if (n < 8) value = ((Integer.valueOf(value, 16) & (1 << n)) > 0) ? "1" : "0";
					ecu.put("value", value);
				} else {
					ecu.put("value", reply.substring(location, location + (int) length * 2));
				}
				ecuData.set(i, ecu);
			}
		}
		Log.d("chart", "end of decode");
	}

	public void drawLines(float baseline) {
		// The width is the newest time in dp scaled to pixels, with 50 px extra. For example,
		// 60000 ms at zoom 3 gives 4550.
		int rightend = (int) (timeline.get(timeline.size() - 1) / 40 * zoom) + 50;
		int scrollWidth = scrollView.getWidth();
		ViewGroup.LayoutParams layoutParams = lineChart.getLayoutParams();
		// The width is clamped between one and five scroll widths; beyond five, surfaceChanged
		// shifts the curve left instead.
		int w = (rightend < scrollWidth) ? scrollWidth : (rightend < scrollWidth * 5) ? rightend : scrollWidth * 5;
		// alternate the width by one pixel so the surface is always re-laid out and redrawn
		w += refresh ? 0 : -1;
		layoutParams.width = w;
		lineChart.setLayoutParams(layoutParams);
		// Toggling here makes the next call pick the other width, so each sample changes the
		// layout.
		refresh = !refresh;
	}

}
