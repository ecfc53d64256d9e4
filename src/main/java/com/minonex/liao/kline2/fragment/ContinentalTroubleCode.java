/*
 * Shows a list of trouble codes in a menu fragment. onResume hands a read request to
 * MainActivity.setCMD, and update parses reply text into ListError and refreshes the adapter bound
 * in onActivityCreated. ECUtype is set once in onAttach and chooses between two reply layouts:
 * fixed-width 4-character codes for type 3 and up, and a count-prefixed run of 6-character records
 * otherwise. The zeroConfirmedDTC and zeroTempDTC flags carry state across separate replies, so
 * the none line replaces the list only after both kinds have reported no codes.
 */
package com.minonex.liao.kline2.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonex.liao.kline2.BuildConfig;
import com.minonex.liao.kline2.FragmentMenu2;
import com.minonex.liao.kline2.MainActivity;
import com.minonex.liao.kline2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContinentalTroubleCode extends FragmentMenu2 {

    /**
     * Host activity cached in onAttach and used for resources, the layout inflater, UI-thread
     * posting and the MainActivity casts, so it stays null until the fragment attaches.
     */
    private Activity ctx;
    /**
     * Selects the reply layout in update and the command branch in clearTroubleCode and onResume;
     * stays 0 unless the preference check in onAttach raises it to 3.
     */
    private int ECUtype=0;
    /**
     * Each flag is reset when a reply of its kind arrives and set when that reply reports no
     * codes; update shows the none string only while both are true.
     */
    private Boolean zeroConfirmedDTC=false, zeroTempDTC=false;
    /**
     * Backing list of the adapter set in onActivityCreated; update changes it on the UI thread and
     * then calls notifyDataSetChanged.
     */
    private List<String> ListError = new ArrayList<String>();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ContinentalTroubleCode() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = getActivity();
        SharedPreferences pref = ctx.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);

        // The only place ECUtype is assigned; a match stores 3, and every later branch tests it
        // with >= 3.
        if(pref.getString("","").contains("")) {
            ECUtype=3;
        }
    }

    /**
     * Writes directly through writeCMD rather than through setCMD as onResume does.
     */
    @Override
    protected void resetAll() {
        ((MainActivity)getActivity()).writeCMD(new byte[]{});
    }

    @Override
    protected void clearTroubleCode() {
        // Picks the clear command by ECU family; only the type 3 branch logs the press.
        if(ECUtype>=3){
            ((MainActivity)getActivity()).writeCMD(new byte[]{});
            Log.d("menu2", "ECUtypre3 btnClear");
        }else{
            ((MainActivity)getActivity()).writeCMD(new byte[]{});
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("menu2", "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // The resource id 0 passed here goes unused because getView is overridden; each row comes
        // from listitem_error and recycled views are reused.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, ListError) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                if (v == null) {
                    // Inflating with a null parent means layout params on the item's root view are
                    // not applied.
                    v = ctx.getLayoutInflater().inflate(R.layout.listitem_error, null);
                }
                ((TextView)v.findViewById(R.id.textListItem)).setText(getItem(position));
                return v;
            }
        });
    }

    @Override
    public void onResume() {
        Log.d("menu2", "onResume");
        super.onResume();
        // Blanks the last-reply timestamp until update writes a new one.
        txtMessage.setText("");
        if(ECUtype>=3){
            Log.d("menu2", "ECUtype >=3 before setCMD 03h");
            ((MainActivity)ctx).setCMD(new byte[]{});
        }else{
            Log.d("menu2", "ECUtype<=2 before setCMD 18 00 00 00h");
            ((MainActivity)ctx).setCMD(new byte[]{});
        }
    }

    @Override
    public void update(String s) {
        // Replies come on the Bluetooth thread; the list behind the adapter changes on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posting the same call and returning makes every change to ListError happen on the
            // UI thread, where the ListView reads it.
            ctx.runOnUiThread(() -> update(s));
            return;
        }
        Log.d("menu2", "update s");
        // Replies are told apart by the marker they contain, and the first matching branch wins,
        // so the order of these checks decides how a reply is read.
        if(ECUtype>=3) {
            if(s.contains("")){
                zeroConfirmedDTC=false;
                Log.d("menu2", "ECUtype >=3, contain F11143, zeroConfirmedDTC="+zeroConfirmedDTC);
                // Codes start 6 characters after the marker and span 12 characters, read as three
                // 4-character codes; a marker at index 10 gives n 16 and end 28, with codes at 16,
                // 20 and 24.
                int n = s.indexOf("") + 6, end = n + 12;
                Log.d("menu2", ""+n);
                // When the marker sits at index 3 or earlier, n is below 10 and the reply is
                // dropped with the list unchanged.
                if (n < 10) return;
                Resources res = ctx.getResources();
                ListError.clear();
                // A no-codes reply only sets the flag; the list was already cleared above.
                if (s.contains("")) {
                    zeroConfirmedDTC=true;
                    Log.d("menu2", "none DTC zeroConfirmedDTC="+zeroConfirmedDTC);
                } else {
                    while (n < end) {
                        Log.d("menu2", "Listout DTC");
                        int codeEnd = n + 4;
                        // substring throws StringIndexOutOfBoundsException if the reply ends
                        // before end.
                        String code = ""+s.substring(n, codeEnd);
                        Log.d("menu2 ", "update s code=" + code);
                        // getIdentifier returns 0 when no string resource is named after the code,
                        // and then the raw code is listed; otherwise that resource is used as a
                        // format with the code and the second resource's text as arguments.
                        int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                        int errResId = res.getIdentifier("" , "string", ctx.getPackageName());
                        ListError.add(codeResId == 0 ? code : String.format(res.getString(codeResId), code, errResId == 0 ? "" : res.getString(errResId)));
                        n=codeEnd;
                    }
                }
            }else if(s.contains("")){
                zeroConfirmedDTC=false;
                Log.d("menu2", "ECUtype >=3, contain F11043 zeroConfirmedDTC="+zeroConfirmedDTC);
                int n = s.indexOf("") + 6, end = n + 12;
                Log.d("menu2", ""+n);
                if (n < 10) return;
                Resources res = ctx.getResources();
                ListError.clear();
                if (s.contains("")) {
                    zeroConfirmedDTC=true;
                    Log.d("menu2", "none DTC zeroConfirmedDTC="+zeroConfirmedDTC);
                } else {
                    // records repeat every 22 characters
                    for(int block=0;block<(s.length()-10)/22;block++){
                        Log.d("menu2", "s.length()="+s.length()+""+block);
                        // Both pos and the loop bound move by block*22, so each block yields three
                        // 4-character codes at the same offsets.
                        int pos = n + block*22;
                        while (pos < end+block*22) {
                            Log.d("menu2", "Listout DTC n="+n+""+block+" end="+end);
                            int codeEnd = pos + 4;
                            String code = ""+s.substring(pos, codeEnd);
                            Log.d("menu2 ", "update s code=" + code);
                            int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                            int errResId = res.getIdentifier("", "string", ctx.getPackageName());
                            ListError.add(codeResId == 0 ? code : String.format(res.getString(codeResId), code, errResId == 0 ? "" : res.getString(errResId)));
                            pos=codeEnd;
                        }
                        Log.d("menu2", ""+block);
                    }
                }
            }
            else if(s.contains("")){
                zeroTempDTC=false;
                Log.d("menu2", "ECUtype >=3, contain F11147 zeroTempDTC="+zeroTempDTC);
                int n = s.indexOf("") + 6, end = n + 12;
                Log.d("menu2", ""+n);
                if (n < 10) return;
                Resources res = ctx.getResources();
                Log.d("menu2", "clear after 07h");
                // ListError is not cleared in this branch, so codes from this reply are appended
                // after those already listed.
                if (s.contains("")) {
                    zeroTempDTC=true;
                    Log.d("menu2", "none DTC zeroTempDTC="+zeroTempDTC);
                } else {
                    // records repeat every 22 characters
                    for(int block=0;block<(s.length()-10)/22;block++){
                        Log.d("menu2", "s.length()="+s.length()+""+block);
                        int pos = n + block*22;
                        while (pos < end+block*22) {
                            Log.d("menu2", "Listout DTC n="+n+""+block);
                            int codeEnd = pos + 4;
                            String code = ""+s.substring(pos, codeEnd);
                            Log.d("menu2 ", "update s code=" + code);
                            int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                            int errResId = res.getIdentifier("", "string", ctx.getPackageName());
                            ListError.add(codeResId == 0 ? code : String.format(res.getString(codeResId), code, errResId == 0 ? "" : res.getString(errResId)));
                            pos=codeEnd;
                        }
                        Log.d("menu2", ""+block);
                    }
                }
            }else if(s.contains("")){
                zeroTempDTC=false;
                Log.d("menu2", "ECUtype >=3, contain F11047 zeroTempDTC="+zeroTempDTC);
                int n = s.indexOf("") + 6, end = n + 12;
                Log.d("menu2", ""+n);
                if (n < 10) return;
                Resources res = ctx.getResources();
                if (s.contains("")) {
                    zeroTempDTC=true;
                    Log.d("menu2", "none DTC zeroTempDTC="+zeroTempDTC);
                } else {
                    while (n < end) {
                        Log.d("menu2", "Listout DTC");
                        int codeEnd = n + 4;
                        String code = ""+s.substring(n, codeEnd);
                        Log.d("menu2 ", "update s code=" + code);
                        int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                        int errResId = res.getIdentifier("", "string", ctx.getPackageName());
                        ListError.add(codeResId == 0 ? code : String.format(res.getString(codeResId), code, errResId == 0 ? "" : res.getString(errResId)));
                        n=codeEnd;
                    }
                }
            }
            // Checked after every type 3 reply; because the two flags are set by different
            // replies, the none line appears only once both kinds have reported empty.
            if(zeroConfirmedDTC&&zeroTempDTC){
                ListError.clear();
                ListError.add(ctx.getString(R.string.none));
                Log.d("Menu2","no DTC both, and show 無");
            }
            Log.d("menu2", "at end of update s, noneDTC zeroConfirmedDTC="+zeroConfirmedDTC+" zeroTempDTC="+zeroTempDTC);
        }else{
            //ECUtype 0,1,2
            if (s.contains("")) {
                // Records start 8 characters after the marker; the two characters before them, at
                // marker + 6, hold the record count in hex.
                int n = s.indexOf("") + 8, end;
                if (n < 10) return;

                // With the marker at 10 and count text 02, n is 18 and end is 30, giving records
                // at 18 and 24; text that is not hex makes Integer.valueOf throw
                // NumberFormatException.
                end = n + Integer.valueOf(s.substring(s.indexOf("") + 6, n), 16) * 6;

                Resources res = ctx.getResources();
                ListError.clear();
                // A count of 0 leaves n equal to end and shows the none string instead of codes.
                if (n == end) {
                    ListError.add(ctx.getString(R.string.none));
                } else {
                    while (n < end) {
                        int codeEnd = n + 4;
                        // The n += 6 inside substring both ends err two characters after the code
                        // and advances the loop to the next record.
                        String code = ""+s.substring(n, codeEnd), err = s.substring(codeEnd, n += 6);
                        Log.d("menu2", "\ncode=" + code + "\nerr=" + err);
                        int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                        int errResId = res.getIdentifier(""+err, "string", ctx.getPackageName());
                        // Unknown codes show as code and err separated by a space; known codes use
                        // the resource format, with err replaced by its own resource text when one
                        // exists.
                        ListError.add(codeResId == 0 ? code + " " + err : String.format(res.getString(codeResId), code, errResId == 0 ? err : res.getString(errResId)));
                    }
                }
            }
            else if (s.contains("")) {
                int n = s.indexOf("") + 8, end;
                if(n < 10) return;

                end = n + Integer.valueOf(s.substring((s.indexOf("") + 6), n), 16) * 6;

                Resources res = ctx.getResources();
                ListError.clear();
                if(n == end) {
                    ListError.add(ctx.getString(R.string.none));
                } else {

                    while(n < end) {
                        int codeEnd = n + 4;
                        String code =""+ s.substring(n, codeEnd), err = s.substring(codeEnd, n += 6);
                        Log.d("menu2", "\ncode=" + code + "\nerr=" + err);
                        int codeResId = res.getIdentifier(code, "string", ctx.getPackageName());
                        int errResId = res.getIdentifier(""+err, "string", ctx.getPackageName());
                        ListError.add(codeResId == 0 ? code + " " + err : String.format(res.getString(codeResId), code, errResId == 0 ? err : res.getString(errResId)));
                    }
                }
            }
        }
        // Also reached when no branch matched, so the timestamp is refreshed for any reply that
        // was not dropped by an early return.
        ctx.runOnUiThread(() -> {
            txtMessage.setText(sdf.format(new Date()));
            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        });
    }
}
