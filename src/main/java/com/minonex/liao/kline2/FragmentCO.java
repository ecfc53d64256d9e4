/*
 * Edits a set of threshold values through one shared SeekBar and sends one of them to MainActivity
 * as a checksummed 8-byte command. Tapping a value button binds the SeekBar to it: the button is
 * stored as the SeekBar's tag, and the SeekBar's range and position come from the button's min,
 * current and max tags. SeekBar changes write back into the SPEED3, TPS3 and CO arrays, and
 * onResume rebuilds the button labels and tags from those arrays. Hot keys save and restore the
 * arrays as comma-separated strings in SharedPreferences. When the arguments carry a Profile
 * string, the fragment edits that profile instead: it hides the send button and hot-key row and
 * writes each change back as Profile.
 */
package com.minonex.liao.kline2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class FragmentCO extends Fragment {
    /**
     * Index 0 and 3 are fixed outer bounds and 1 and 2 are the editable values; each button's
     * range runs between its neighbouring entries in this array.
     */
    private int[] SPEED3 = {0, 89, 91, 255};
    private int[] TPS3 = {};
    /**
     * CO[2] is the editable value, bounded by CO[0] and CO[3]; it is also the byte placed in the
     * submitted command.
     */
    private int[] CO = {1, 127, 128, 254};

    private SharedPreferences AppData;
    private Bundle bundle;
    private Button btnValueCO, btnValue1, btnValue2, btnValue3, btnValue4, btnHotKey1, btnHotKey2, btnHotKey3, btnDown, btnUp, btnSubmit;
    private SeekBar seekBar;
    private TextView textMAX, textMIN;
    private View layoutButtons, layoutSeekBar;
    /**
     * Id of the highlighted view, or 0 after unSelect; onResume uses it to reopen the same
     * selection.
     */
    private int btnID;
    private static Handler handler = new Handler();
    /**
     * True from ACTION_DOWN on a step button until ACTION_UP or ACTION_CANCEL; the repeating
     * runnable reposts itself only while this holds.
     */
    private boolean longTouch;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken here, before any view exists, because the hot-key listeners read and write these
        // preferences.
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_co, container, false);
        btnValueCO = v.findViewById(R.id.btnValueCO);
        btnValue1 = v.findViewById(R.id.btnValue1);
        btnValue2 = v.findViewById(R.id.btnValue2);
        btnValue3 = v.findViewById(R.id.btnValue3);
        btnValue4 = v.findViewById(R.id.btnValue4);
        btnHotKey1 = v.findViewById(R.id.btnHotKey1);
        btnHotKey2 = v.findViewById(R.id.btnHotKey2);
        btnHotKey3 = v.findViewById(R.id.btnHotKey3);
        seekBar = v.findViewById(R.id.seekBar);
        textMAX = v.findViewById(R.id.textMAX);
        textMIN = v.findViewById(R.id.textMIN);
        layoutButtons = v.findViewById(R.id.layoutButtons);
        layoutSeekBar = v.findViewById(R.id.layoutSeekBar);
        btnDown = v.findViewById(R.id.btnDown);
        btnUp = v.findViewById(R.id.btnUp);
        btnSubmit = v.findViewById(R.id.btnSubmit);

        // Hidden from the start, yet onResume still labels and tags them, so their values keep
        // flowing into the arrays and the profile string.
        btnValue1.setVisibility(View.INVISIBLE);
        btnValue2.setVisibility(View.INVISIBLE);
        btnValue3.setVisibility(View.INVISIBLE);
        btnValue4.setVisibility(View.INVISIBLE);

        // The tags double as SharedPreferences keys for each hot key's saved values.
        btnHotKey1.setTag("HotKey1");
        btnHotKey2.setTag("HotKey2");
        btnHotKey3.setTag("HotKey3");

        // Highlights the hot key and, if values were saved under its tag, loads them by position
        // in getProfile order and relabels every value button.
        View.OnClickListener listenerHotKey = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                String str = AppData.getString(v.getTag() + "", "");
                // A hot key never saved by a long press has no values to load.
                if (str.isEmpty()) return;
                String[] val = str.split(",");
                SPEED3[1] = Integer.valueOf(val[0]);
                SPEED3[2] = Integer.valueOf(val[1]);
                TPS3[1] = Integer.valueOf(val[2]);
                TPS3[2] = Integer.valueOf(val[3]);
                CO[2] = Integer.valueOf(val[4]);
                initValuePRM(btnValue1, SPEED3[0], SPEED3[1], SPEED3[2]);
                initValuePRM(btnValue2, SPEED3[1], SPEED3[2], SPEED3[3]);
                initValueTPS(btnValue3, TPS3[0], TPS3[1], TPS3[2]);
                initValueTPS(btnValue4, TPS3[1], TPS3[2], TPS3[3]);
                initValueCO(btnValueCO, CO[0], CO[2], CO[3]);
            }
        };
        btnHotKey1.setOnClickListener(listenerHotKey);
        btnHotKey2.setOnClickListener(listenerHotKey);
        btnHotKey3.setOnClickListener(listenerHotKey);

        // Saves the current five values under the key's tag with commit, which writes
        // synchronously, then selects the key. Returning true consumes the long press, so the
        // click listener does not also fire.
        View.OnLongClickListener listenerHKLong = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String tag = v.getTag() + "";
                String value = SPEED3[1] + "," + SPEED3[2] + "," + TPS3[1] + "," + TPS3[2] + "," + CO[2];
                AppData.edit().putString(tag, value).commit();
                Toast.makeText(getActivity(), tag + " setup OK.", Toast.LENGTH_LONG).show();

                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                return true;
            }
        };
        btnHotKey1.setOnLongClickListener(listenerHKLong);
        btnHotKey2.setOnLongClickListener(listenerHKLong);
        btnHotKey3.setOnLongClickListener(listenerHKLong);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The tag is the bound value button; it is null before any selection and while a
                // range is being reset, so those progress reports are ignored.
                TextView tv = (TextView) seekBar.getTag();
                if (tv == null) return;
                // Progress is an offset from the button's min tag: min 0 and progress 89 give 89.
                // Storing it as the current-value tag lets a later tap restore the position.
                int val = (int) tv.getTag(R.id.textMIN) + progress;
                tv.setTag(R.id.seekBar, val);
                switch (tv.getId()) {
                    // The lower value becomes the upper button's min and the upper value becomes
                    // the lower button's max, so the two cannot cross. The new bounds apply when
                    // the other button is next tapped, because ranges are read from tags on click.
                    case R.id.btnValue1:
                        SPEED3[1] = val;
                        btnValue2.setTag(R.id.textMIN, val);
                        tv.setText(String.format("", val * 64 / 100 * 100));
                        break;
                    case R.id.btnValue2:
                        SPEED3[2] = val;
                        btnValue1.setTag(R.id.textMAX, val);
                        tv.setText(String.format("", val * 64 / 100 * 100));
                        break;
                    case R.id.btnValue3:
                        TPS3[1] = val;
                        btnValue4.setTag(R.id.textMIN, val);
                        tv.setText(String.format("", val / 2.0));
                        break;
                    case R.id.btnValue4:
                        TPS3[2] = val;
                        btnValue3.setTag(R.id.textMAX, val);
                        tv.setText(String.format("", val / 2.0));
                        break;
                    case R.id.btnValueCO:
                        CO[2] = val;
                        tv.setText(String.format("", (val - 128) * 0.015625));
                        break;
                }
                // In profile mode the Profile argument is rewritten on every change, so it always
                // matches the arrays.
                if (bundle != null) bundle.putString("Profile", getProfile());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The tags hold the step per increment, -1 or +1; incrementProgressBy keeps progress
        // within 0 and the SeekBar's max.
        btnDown.setTag(-1);
        btnUp.setTag(1);
        // A press steps once at once. If the finger stays down for 1000 ms, the runnable steps
        // every 100 ms. Release or cancel removes the pending runnable and clears longTouch, so a
        // run already executing does not repost.
        View.OnTouchListener listenerTouch = new View.OnTouchListener() {
            Runnable r;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        seekBar.incrementProgressBy((int) v.getTag());
                        longTouch = true;
                        r = new Runnable() {
                            @Override
                            public void run() {
                                seekBar.incrementProgressBy((int) v.getTag());
                                if (longTouch) handler.postDelayed(this, 100);
                            }
                        };
                        handler.postDelayed(r, 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(r);
                        longTouch = false;
                        break;
                }
                // Consuming the gesture ensures ACTION_UP reaches this listener and stops the
                // repeat.
                return true;
            }
        };
        btnDown.setOnTouchListener(listenerTouch);
        btnUp.setOnTouchListener(listenerTouch);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] CMD = new byte[8];
                CMD[0] = (byte) 0x84;
                CMD[1] = 0x11;
                CMD[2] = (byte) 0xF1;
                CMD[3] = 0x30;
                CMD[4] = 0x72;
                CMD[5] = 0x07;
                // Values above 127 become negative Java bytes here; masking with 0xFF in the
                // checksum counts them as 128 to 254 again.
                CMD[6] = (byte) CO[2];
                CMD[7] = 0;
                // last byte is the checksum of all preceding bytes
                for (int i = 0; i < CMD.length - 1; i++) {
                    // The byte compound assignment keeps only the low 8 bits, so the checksum is
                    // the sum modulo 256. The six fixed bytes add to 559, and with CO[2] at 128
                    // the total is 687, stored as 687 - 512 = 175 (0xAF).
                    CMD[CMD.length - 1] += CMD[i] & 0xFF;
                }
                ((MainActivity) getActivity()).setCMD(CMD);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No arguments, or empty ones, keep the default values with the send button and hot keys
        // shown.
        bundle = getArguments();
        if (bundle == null || bundle.isEmpty()) return;
        // Fields are read by position in getProfile order, here before onResume builds the labels
        // from the arrays.
        String[] val = bundle.getString("Profile").split(",");
        SPEED3[1] = Integer.valueOf(val[0]);
        SPEED3[2] = Integer.valueOf(val[1]);
        TPS3[1] = Integer.valueOf(val[2]);
        TPS3[2] = Integer.valueOf(val[3]);
        CO[2] = Integer.valueOf(val[4]);
        // In profile mode there is nothing to send and hot keys are not offered.
        btnSubmit.setVisibility(View.GONE);
        ((View) btnHotKey1.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels and tags are rebuilt from the arrays, which profile loading or hot keys may have
        // changed.
        initValuePRM(btnValue1, SPEED3[0], SPEED3[1], SPEED3[2]);
        initValuePRM(btnValue2, SPEED3[1], SPEED3[2], SPEED3[3]);
        initValueTPS(btnValue3, TPS3[0], TPS3[1], TPS3[2]);
        initValueTPS(btnValue4, TPS3[1], TPS3[2], TPS3[3]);
        initValueCO(btnValueCO, CO[0], CO[2], CO[3]);

        // The previous selection is reopened by clicking its view, which rebinds the SeekBar; if
        // no view with btnID is found in that container, the selection is cleared.
        View v = ((View) btnSubmit.getParent().getParent()).findViewById(btnID);
        if (v == null) unSelect();
        else v.callOnClick();
    }

    /**
     * Field order must match the positional parsing in onViewCreated and the hot-key listener.
     */
    public String getProfile() {
        return SPEED3[1] + "," + SPEED3[2] + "," + TPS3[1] + "," + TPS3[2] + "," + CO[2];
    }

    /**
     * Resets every highlight to grey, hides the step buttons and SeekBar, and zeroes btnID.
     * Callers then highlight their own choice, so at most one view is blue.
     */
    private void unSelect() {
        btnValue1.setBackgroundColor(0xFF505050);
        btnValue2.setBackgroundColor(0xFF505050);
        btnValue3.setBackgroundColor(0xFF505050);
        btnValue4.setBackgroundColor(0xFF505050);
        btnHotKey1.setBackgroundColor(0xFF505050);
        btnHotKey2.setBackgroundColor(0xFF505050);
        btnHotKey3.setBackgroundColor(0xFF505050);
        btnValueCO.setBackgroundColor(0xFF505050);

        layoutButtons.setVisibility(View.INVISIBLE);
        layoutSeekBar.setVisibility(View.INVISIBLE);
        btnID = 0;
    }

    /**
     * Tags the button with min, current and max, keyed by resource ids, and makes a tap bind the
     * SeekBar to that range. The end labels use integer arithmetic: 91 gives 91 * 64 = 5824, then
     * / 100 = 58, then * 100 = 5800.
     */
    private void initValuePRM(TextView button, int min, int val, int max) {
        button.setText(String.format("", val * 64 / 100 * 100));
        button.setTextColor(Color.WHITE);
        button.setTag(R.id.textMIN, min);
        button.setTag(R.id.seekBar, val);
        button.setTag(R.id.textMAX, max);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int) v.getTag(R.id.textMIN);
                int max = (int) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // The SeekBar spans 0 to max - min with progress at value - min: min 0, value 89
                // and max 91 give range 0..91 at 89.
                seekBar.setMax(max - min);
                seekBar.setProgress((int) v.getTag(R.id.seekBar) - min);
                // The tag is set only after range and progress, so later changes write to this
                // button.
                seekBar.setTag(v);
                textMIN.setText(min * 64 / 100 * 100 + "");
                textMAX.setText(max * 64 / 100 * 100 + "");
                // unSelect hides the SeekBar layout, so it runs before the lines that show it
                // again.
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same tagging and SeekBar binding as initValuePRM, used for the TPS3 buttons.
     */
    private void initValueTPS(TextView button, int min, int val, int max) {
        button.setText(String.format("", val / 2.0));
        button.setTextColor(Color.WHITE);
        button.setTag(R.id.textMIN, min);
        button.setTag(R.id.seekBar, val);
        button.setTag(R.id.textMAX, max);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int) v.getTag(R.id.textMIN);
                int max = (int) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                seekBar.setMax(max - min);
                seekBar.setProgress((int) v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                textMIN.setText(String.format("", min / 2.0));
                textMAX.setText(String.format("", max / 2.0));
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same tagging and binding for the CO button. Its value expression maps 128 to 0 and 254 to
     * 126 * 0.015625 = 1.96875.
     */
    private void initValueCO(TextView button, int min, int val, int max) {
        button.setText(String.format("", (val - 128) * 0.015625));
        button.setTextColor(Color.WHITE);
        button.setTag(R.id.textMIN, min);
        button.setTag(R.id.seekBar, val);
        button.setTag(R.id.textMAX, max);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int) v.getTag(R.id.textMIN);
                int max = (int) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                seekBar.setMax(max - min);
                // With the default range 1..254 at 128, the SeekBar spans 0..253 at 127.
                seekBar.setProgress((int) v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                textMIN.setText(String.format("", (min - 128) * 0.015625));
                textMAX.setText(String.format("", (max - 128) * 0.015625));
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
