/*
 * Shows a list of entries parsed from a reply string, with the time of the last update. onResume
 * clears the message and hands MainActivity a command through setCMD. update parses the reply into
 * ListError, which backs the list's adapter, and refreshes the view. update uses ctx, set in
 * onCreateView, and sdf, set in onResume, so both must have run first.
 */
package com.minonex.liao.kline2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmentDTCSearch extends Fragment {
    private Activity ctx;
    /**
     * The adapter's backing list; it is cleared and refilled only on the UI thread, then
     * notifyDataSetChanged is called.
     */
    private List<String> ListError = new ArrayList<>();
    private SimpleDateFormat sdf;
    private ListView listView;
    private TextView txtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity();
        View v = inflater.inflate(R.layout.layout_dtcsearch, container, false);

        txtMessage = v.findViewById(R.id.txtMessage);
        listView = v.findViewById(R.id.listViewDTC);
        v.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).writeCMD(new byte[]{});
            }
        });
        v.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).writeCMD(new byte[]{});
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Layout id 0 is passed because getView inflates its own row; recycled rows only get their
        // text reset.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, ListError) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = ctx.getLayoutInflater().inflate(R.layout.listitem_error, null);
                }
                TextView tv = convertView.findViewById(R.id.textListItem);
                tv.setText(getItem(position));
                return convertView;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locale.ROOT makes the time format independent of the device locale.
        sdf = new SimpleDateFormat(ctx.getString(R.string.updateTime), Locale.ROOT);
        txtMessage.setText("");
        final byte[] CMD = new byte[]{};
        ((MainActivity) ctx).setCMD(CMD);
    }

    public void update(String result) {
        // Replies come on the Bluetooth thread; the list behind the adapter changes on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ctx.runOnUiThread(() -> update(result));
            return;
        }
        int i = result.indexOf("") + 8;
        if (i < 10) return;
        // the two hex digits before the payload hold the number of 6-character entries
        int end = i + Integer.valueOf(result.substring(i - 2, i), 16) * 6;
        Resources res = ctx.getResources();
        ListError.clear();
        if (i == end) {
            ListError.add(ctx.getString(R.string.none));
        } else {
            while (i < end) {
                int keyID, valID;
                // Java evaluates the arguments left to right, so each substring starts at the old
                // i and leaves i advanced, 4 characters for the key, then 2 for the value.
                String key = "" + result.substring(i, i += 4);
                String value = result.substring(i, i += 2);
                // getIdentifier returns 0 when no string resource has that name.
                keyID = res.getIdentifier(key, "string", ctx.getPackageName());
                valID = res.getIdentifier("" + value, "string", ctx.getPackageName());
                // A known key formats its resource text with the raw key and the value's text, or
                // the raw value if it has none; an unknown key shows the raw key and value.
                ListError.add(keyID == 0 ? key + " " + value : String.format(res.getString(keyID), key, valID == 0 ? value : res.getString(valID)));
            }
        }
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtMessage.setText(sdf.format(new Date()));
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }
}
