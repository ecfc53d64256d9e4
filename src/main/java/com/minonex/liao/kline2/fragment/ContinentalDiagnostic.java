/*
 * Shows live engine data as a list, choosing one of three decoding tables by the ECU name saved in
 * shared preferences. onAttach builds ecuData from comma-separated string resources and fixes the
 * display order in myOrderedList. onResume hands a request command to MainActivity, and onPause
 * clears it. Each reply arrives through update, is cut into hex fields by decodeData and stored as
 * each entry's "value". The adapter turns those fields into text when the list redraws. For the
 * OBD table the current PID index is read back from shared preferences under "iPID", so it is
 * shared with code outside this class.
 */
package com.minonex.liao.kline2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonex.liao.kline2.BuildConfig;
import com.minonex.liao.kline2.FragmentMenu1;
import com.minonex.liao.kline2.MainActivity;
import com.minonex.liao.kline2.R;
import com.minonex.liao.kline2.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContinentalDiagnostic extends FragmentMenu1 {
    /**
     * iPID indexes myOrderedList and is used only for the OBD table. ECUtype is 1 for QS/QP, 2 for
     * QK, 3 for OBD and 0 when nothing matched.
     */
    private int     iPID = 0, ECUtype;
    /**
     * The two requests differ only in the fifth byte and the last one. In each, the last byte is
     * the low byte of the sum of the five before it: 0x82+0x11+0xF1+0x21+0x0E = 0x1B3, which gives
     * 0xB3.
     */
    private byte[]  cmdEcuA={(byte)0x82, 0x11, (byte)0xF1, (byte)0x21, 0x0E, (byte)0xB3},
            cmdEcuB={(byte)0x82, 0x11, (byte)0xF1, (byte)0x21, 0x0F, (byte)0xB4};
    private List<Map<String, Object>> ecuData = new ArrayList<>();
    private Activity ctx;
    /**
     * Each element is an index into ecuData, so list position p shows
     * ecuData.get(myOrderedList[p]).
     */
    private Integer[] myOrderedList = {};


    public ContinentalDiagnostic() {
    }

    @Override
    public void onAttach(Context context) {
        Log.d("Menu1", "onAttach");
        super.onAttach(context);
        ctx = getActivity();
        SharedPreferences prefs = ctx.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
        String s = prefs.getString("ECU", "");

        // The ECU name prefix picks the resource table and ECUtype. With no match, ECUtype stays 0
        // and ecuData and myOrderedList are left empty.
        if(s.indexOf("QK") ==0){
            ECUtype = 2;
            for (int i = 0; i < 67; i++) {
                final String id = String.format(Locale.ROOT, "QK%02d", i);
                int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                // Fields are size, character offset, hex range, mul, div, sub, title and an
                // optional unit. A resource with fewer than seven fields makes the parse below
                // throw.
                String[] fields = ctx.getString(resId).split(",");
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("size", Double.valueOf(fields[0]));
                entry.put("location", Integer.valueOf(fields[1]));
                // Only this field is parsed as hex. No code here reads it back.
                entry.put("range", Integer.valueOf(fields[2], 16));
                entry.put("mul", Double.valueOf(fields[3]));
                entry.put("div", Double.valueOf(fields[4]));
                entry.put("sub", Double.valueOf(fields[5]));
                entry.put("title", fields[6]);
                entry.put("unit", fields.length > 7 ? fields[7] : "");
                entry.put("value", "");
                ecuData.add(entry);
            }
            // This holds 67 distinct indices, so every QK entry is shown once, in this order.
            myOrderedList= new Integer[]{39,52,30,6,55,15,49,48,36,45,50,11,24,56,54,0,14,41,40,1,17,26,43,44,5,2,16,23,25,57,53,13,12,7,
                    51,42,28,29,47,3,4,10,8,9,38,58,59,60,61,62,63,46,31,27,37,32,33,34,35,64,65,66,18,19,20,21,22};

            Log.d("menu1", " QK ecuData="+ecuData);
        }else if(s.indexOf("QS") ==0 || s.indexOf("QP")==0) {
            ECUtype = 1;
            for (int i = 0; i < 59; i++) {
                final String id = String.format(Locale.ROOT, "QS%02d", i);
                int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                String[] fields = ctx.getString(resId).split(",");
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("size", Double.valueOf(fields[0]));
                entry.put("location", Integer.valueOf(fields[1]));
                entry.put("range", Integer.valueOf(fields[2], 16));
                entry.put("mul", Double.valueOf(fields[3]));
                entry.put("div", Double.valueOf(fields[4]));
                entry.put("sub", Double.valueOf(fields[5]));
                entry.put("title", fields[6]);
                entry.put("unit", fields.length > 7 ? fields[7] : "");
                entry.put("value", "");
                ecuData.add(entry);
                Log.d("Menu1", " i="+i+"\nQS ecuData="+ecuData+"\necu="+entry);
            }
            // Unlike the QK order, index 58 is placed after 26 here.
            myOrderedList= new Integer[]{39,52,30,6,55,15,49,48,36,45,50,11,24,56,54,0,14,41,40,1,17,26,58,43,44,5,2,16,23,25,57,53,13,12,7,
            51,42,28,29,47,3,4,10,8,9,38,46,31,27,37,32,33,34,35,18,19,20,21,22};

        }else if (s.contains("OBD_ecu")) {
            ECUtype = 3;
            for (int i = 0; i < 97; i++) {
                // OBD ids use two uppercase hex digits, so the loop reads OBD00 through OBD60.
                final String id = String.format(Locale.ROOT, "OBD%02X", i);
                int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
                String[] fields = ctx.getString(resId).split(",");
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("size", Double.valueOf(fields[0]));
                entry.put("location", Integer.valueOf(fields[1]));
                entry.put("range", Integer.valueOf(fields[2], 16));
                entry.put("mul", Double.valueOf(fields[3]));
                entry.put("div", Double.valueOf(fields[4]));
                entry.put("sub", Double.valueOf(fields[5]));
                entry.put("title", fields[6]);
                entry.put("unit", fields.length > 7 ? fields[7] : "");
                entry.put("value", "");
                ecuData.add(entry);
            }

            String pidList = prefs.getString("OBD_state_SRV", "");
            String[] s_array = Utils.PIDSupported(pidList);
            myOrderedList = new Integer[s_array.length];
            for (int i = 0; i < s_array.length; i++) {
                // Each supported PID comes back as a hex string and becomes the ecuData index
                // shown at that position.
                myOrderedList[i] = Integer.valueOf(s_array[i], 16);
            }
            Log.d("menu1", "myOrderedList=" + Arrays.toString(myOrderedList));
            // This resets the shared PID index to 0 for any code that reads "iPID" later.
            prefs.edit().putInt("iPID", iPID).commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("Menu1", "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // With the resource id 0, the adapter never inflates a layout of its own. getView below
        // supplies every row.
        listView.setAdapter(new ArrayAdapter<Integer>(ctx, 0, myOrderedList){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View listItemView = convertView;
                if (listItemView == null) {
                    listItemView = ctx.getLayoutInflater().inflate(R.layout.listitem_text, null);
                }

                Map<String, Object> itemMap = ecuData.get(getItem(position));
                TextView tvTitle = listItemView.findViewById(R.id.textListItem);
                tvTitle.setText((String) (itemMap.get("title")));

                String s = (String) itemMap.get("value"), unit;
                // An empty value means no reply has covered this item yet, so the row shows a
                // blank value.
                if (!s.isEmpty()) {
                    int decimals, value = Integer.valueOf(s, 16);
                    unit = (String) itemMap.get("unit");
                    double size, mul, div, subtract;
                    size = (double) itemMap.get("size");
                    if (size < 1) {
                        String[] units = unit.split("/");
                        // For a flag, value is the bit as 0 or 1 and picks that part of a
                        // "/"-separated unit. A unit of "Off/On" with bit 1 shows "On".
                        s = units[value];
                    } else {
                        mul = (double) itemMap.get("mul");
                        div = (double) itemMap.get("div");
                        subtract = (double) itemMap.get("sub");
                        // The tenths digit of size sets the decimals. With size 2.1, value "01F4"
                        // (500), mul 1, div 10 and sub -40, the format is "%.1f %s" and the text
                        // is "10.0" followed by the unit.
                        decimals = (int) (size * 10) % 10;
                        String format = String.format(Locale.ROOT, "%%.%df %%s", decimals);
                        s = String.format(format, value * mul / div + subtract, unit);
                        Log.d("Menu1 onViewCreated", " length >=1 s="+s);
                    }
                }
                TextView tvValue = listItemView.findViewById(R.id.textValue);
                tvValue.setText(s);
                return listItemView;
            }
        });
    }

    @Override
    public void onResume() {
        Log.d("Menu1", "onResume");
        super.onResume();
        Log.d("Menu1", "iPID="+iPID);

        byte[] cmd ;
        // OBD builds a request for the PID at the current position. QK uses cmdEcuB. QS/QP and an
        // unmatched ECU both use cmdEcuA.
        cmd = (ECUtype > 2) ? Utils.setCMDOBD(myOrderedList[iPID]) :
                (ECUtype > 1) ? cmdEcuB : cmdEcuA;
        ((MainActivity) ctx).setCMD(cmd);
        Log.d("menu1 onResume", "iPID="+iPID+" setCMD ="+Arrays.toString(cmd));
    }

    @Override
    public void onPause()
    {
        Log.d("Menu1", "onPause()");
        super.onPause();
        ((MainActivity)ctx).setCMD(new byte[0]);
    }

    @Override
    public void update(String msg)
    {
        // the message length tells which range of items it carries
        switch (msg.length()) {
            // These short lengths belong to OBD replies. In that case decodeData ignores the range
            // and decodes only the current PID.
            case 2:
            case 4:
            case 6:
            case 8:
                decodeData(msg, 0, 1);
                break;
            case 22:
                decodeData(msg, 50, 57);
                break;
            case 26:
                decodeData(msg, 50, 58);
                break;
            case 36:
                decodeData(msg, 50, 67);
                break;
            case 124:
                decodeData(msg, 0, 50);
                break;
            case 144:
                decodeData(msg, 0, 57);
                break;
            case 150:
                decodeData(msg, 0, 59);
                break;
            // A reply of any other length changes no data and triggers no redraw.
            default:
                return;
        }
        // update may run off the UI thread, so the redraw is posted to the activity's UI thread.
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Menu1", "run()");
                updateDate();
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                Log.d("Menu1", "notifyDataSetChanged()");
            }
        });
    }

    /**
     * start and end are ecuData indices, with end exclusive. Both are used only for the QK and QS
     * tables.
     */
    private void decodeData(String s, int start, int end) {
        int location, n, i;
        String value = "";
        Map<String, Object> ecuItem;
        double size;

        if(ECUtype>2){
            // The index is reread on every reply, so a change stored under "iPID" elsewhere
            // selects which entry this reply fills.
            iPID = ctx.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE).
                    getInt("iPID",0);
            ecuItem = ecuData.get(myOrderedList[iPID]);
            location = (int) ecuItem.get("location");
            size = (double) ecuItem.get("size");
            if (size < 1) {
                // location counts hex characters, not bytes, so a flag reads the two characters of
                // one byte.
                value = s.substring(location, location + 2);
                // a size below 1 marks a single flag bit: 0.1 is bit 0, 0.8 is bit 7
                n = (int) (size * 10) - 1;
                // For size 0.3, n is 2, and a byte of "05" (binary 101) has bit 2 set, so the
                // value becomes "1". A size of 0.9 gives n = 8, which skips the test and keeps the
                // raw two characters.
                if (n < 8) {
                    if ((1 << n & Integer.valueOf(value, 16)) > 0) {
                        value = "1";
                    } else {
                        value = "0";
                    }
                    Log.d("menu1 decodeData", "n<8, value=" + value);
                }
            } else {
                // The cast applies to size before the multiply, so size 2.1 takes (2)*2 = 4 hex
                // characters, and the tenths digit only affects how the value is shown.
                value = s.substring(location, location + (int) size * 2);
            }
            ecuItem.put("value", value);
            ecuData.set(myOrderedList[iPID], ecuItem);
            Log.d("Menu1", "decodeData myOrderedList["+iPID+"]="+myOrderedList[iPID]+"\necu="+ecuItem+"\nvalue="+value);
        }
        else {
            Log.d("menu1", "decodeData ECU type<=2 ");
            // Each entry in the range gets a new value from this reply. Entries outside it keep
            // their previous values.
            for (i = start; i < end; i++) {
                ecuItem = ecuData.get(i);
                location = (int) ecuItem.get("location");
                size = (double) ecuItem.get("size");
                if (size < 1) {
                    value = s.substring(location, location + 2);
                    n = (int) (size * 10) - 1;
                    if (n < 8) {
                        if (((1 << n) & Integer.valueOf(value, 16)) > 0) {
                            value = "1";
                        } else {
                            value = "0";
                        }
                    }
                } else {
                    // A field that runs past the end of the message makes substring throw.
                    value = s.substring(location, location + (int) size * 2);
                }
                ecuItem.put("value", value);
                ecuData.set(i, ecuItem);
            }
        }

    }
}
