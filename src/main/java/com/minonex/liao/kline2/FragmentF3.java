/*
 * Edits a four-value profile: two SPEED3 values and two TPS3 values. Tapping a value button loads
 * its min, current and max from view tags into one shared seek bar. Moving the bar writes the
 * value back into the arrays and narrows the neighbouring button's bound. Three hot keys load
 * profiles from SharedPreferences on click and save them on long press, and the submit button
 * packs the profile into an 11-byte command for MainActivity. When "Profile" arguments are
 * supplied, values come from that string, edits are written back into the same Bundle, and submit
 * and hot keys are hidden.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class FragmentF3 extends Fragment {

    /**
     * Opened in onAttach, so it is available before any listener created in onCreateView can run.
     */
    private SharedPreferences AppData;
    /**
     * Fragment arguments, assigned in onViewCreated; when non-null every seek bar change is
     * mirrored back into it as "Profile".
     */
    private Bundle bundle;
    private Button btnValue1, btnValue2, btnValue3, btnValue4;
    private Button btnHotKey1, btnHotKey2, btnHotKey3;

    private SeekBar seekBar;
    private TextView textMAX;
    private TextView textMIN;

    private View layoutButtons, layoutSeekBar;
    private Button btnUp, btnDown, btnSubmit;
    /**
     * View id of the highlighted control, 0 after unSelect; onResume uses it to restore the
     * selection.
     */
    private int btnID;


    /**
     * Indices 0 and 3 are fixed outer bounds; only 1 and 2 are edited, and only those are saved,
     * sent and returned by getProfile.
     */
    private int[] SPEED3 = {0x00, 89, 91, 0xff};
    /**
     * Same layout as SPEED3: only indices 1 and 2 ever change.
     */
    private int[] TPS3 = {0x00, (0 * 2), (0 * 2), 0xff};

    /**
     * Static, so one main-thread Handler serves every instance; it drives the press-and-hold
     * repeat.
     */
    private static Handler handler = new Handler();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_f3, container, false);

        btnValue1 = view.findViewById(R.id.btnValue1);
        btnValue2 = view.findViewById(R.id.btnValue2);
        btnValue3 = view.findViewById(R.id.btnValue3);
        btnValue4 = view.findViewById(R.id.btnValue4);

        btnHotKey1 = view.findViewById(R.id.btnHotKey1);
        btnHotKey2 = view.findViewById(R.id.btnHotKey2);
        btnHotKey3 = view.findViewById(R.id.btnHotKey3);

        seekBar = view.findViewById(R.id.seekBar);
        textMIN = view.findViewById(R.id.textMIN);
        textMAX = view.findViewById(R.id.textMAX);

        layoutButtons = view.findViewById(R.id.layoutButtons);
        layoutSeekBar = view.findViewById(R.id.layoutSeekBar);
        btnDown = view.findViewById(R.id.btnDown);
        btnUp = view.findViewById(R.id.btnUp);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        // The tag becomes the preference key suffix, e.g. "f3HotKey1".
        btnHotKey1.setTag("HotKey1");
        btnHotKey2.setTag("HotKey2");
        btnHotKey3.setTag("HotKey3");

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelect();

                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                // The default applies when nothing is saved. The stored format is four
                // comma-separated ints in the order SPEED3[1], SPEED3[2], TPS3[1], TPS3[2]; fewer
                // fields or non-numbers throw here.
                String[] fields = AppData.getString("f3" + v.getTag(), "89,91,0,0").split(",");
                SPEED3[1] = Integer.valueOf(fields[0]);
                SPEED3[2] = Integer.valueOf(fields[1]);
                TPS3[1] = Integer.valueOf(fields[2]);
                TPS3[2] = Integer.valueOf(fields[3]);

                // Rebuilding replaces each button's tags and click listener so the editor uses the
                // loaded values; with the defaults btnValue1 spans 0..91 and btnValue2 spans
                // 89..255.
                initValuePRM(btnValue1, SPEED3[0], SPEED3[1], SPEED3[2]);
                initValuePRM(btnValue2, SPEED3[1], SPEED3[2], SPEED3[3]);
                initValueTPS(btnValue3, TPS3[0], TPS3[1], TPS3[2]);
                initValueTPS(btnValue4, TPS3[1], TPS3[2], TPS3[3]);
            }
        };

        btnHotKey1.setOnClickListener(clickListener);
        btnHotKey2.setOnClickListener(clickListener);
        btnHotKey3.setOnClickListener(clickListener);

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // commit writes synchronously, in the same format getProfile returns.
                AppData.edit().putString("f3" + v.getTag(), SPEED3[1] + "," + SPEED3[2] + "," + TPS3[1] + "," + TPS3[2]).commit();
                Toast.makeText(getActivity(), v.getTag() + " setup OK.", Toast.LENGTH_LONG).show();

                unSelect();

                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                // Returning true consumes the long press so the click listener does not also
                // reload the profile.
                return true;
            }
        };

        btnHotKey1.setOnLongClickListener(longClickListener);
        btnHotKey2.setOnLongClickListener(longClickListener);
        btnHotKey3.setOnLongClickListener(longClickListener);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The tag is the value button being edited, set by the click listeners in
                // initValuePRM and initValueTPS; it is null until one is tapped.
                TextView textView = (TextView) seekBar.getTag();
                if (textView == null) return;

                // Progress is an offset from the button's minimum: with min 89 and progress 2, value
                // is 91.
                int value = progress + (int) textView.getTag(R.id.textMIN);
                // Stored as the current value so reopening the editor starts from it.
                textView.setTag(R.id.seekBar, value);
                switch (textView.getId()) {
                    case R.id.btnValue1:
                        SPEED3[1] = value;
                        // Raising the low value raises the high button's minimum, keeping
                        // SPEED3[1] at or below SPEED3[2]. The display uses integer division: 91
                        // gives 5824/100 = 58, shown as 5800.
                        btnValue2.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%d", (value * 64 / 100 * 100)));
                        break;
                    case R.id.btnValue2:
                        SPEED3[2] = value;
                        btnValue1.setTag(R.id.textMAX, value);
                        textView.setText(String.format("%d", (value * 64 / 100 * 100)));
                        break;
                    case R.id.btnValue3:
                        TPS3[1] = value;
                        // TPS values are shown halved to one decimal, so 91 shows as 45.5.
                        btnValue4.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%.1f", value / 2.));
                        break;
                    case R.id.btnValue4:
                        TPS3[2] = value;
                        btnValue3.setTag(R.id.textMAX, value);
                        textView.setText(String.format("%.1f", value / 2.));
                        break;
                }

                // Keeps the argument Bundle current so whoever holds it can read the edited
                // profile.
                if (bundle != null)
                    bundle.putString("Profile", getProfile());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Each tag is the step its button applies to the seek bar.
        btnDown.setTag(-1);
        btnUp.setTag(1);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            // A single Runnable field, shared by both buttons because they share this listener.
            Runnable changeValue;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Removing the pending Runnable and clearing longTouch together stop the
                        // repeat, even when a run is already executing.
                        handler.removeCallbacks(changeValue);
                        longTouch = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // The first step happens at once. If the button is held past 1000 ms,
                        // steps repeat every 100 ms until release. incrementProgressBy clamps to
                        // the bar's range and fires onProgressChanged, which updates the arrays.
                        seekBar.incrementProgressBy((int) v.getTag());
                        longTouch = true;
                        changeValue = new Runnable() {
                            @Override
                            public void run() {
                                seekBar.incrementProgressBy((int) v.getTag());
                                if (longTouch)
                                    handler.postDelayed(this, 100);
                            }
                        };
                        handler.postDelayed(changeValue, 1000);
                        break;
                }
                // Every event is consumed, so these buttons never receive a normal click.
                return true;
            }
        };

        btnDown.setOnTouchListener(onTouchListener);
        btnUp.setOnTouchListener(onTouchListener);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Layout: six fixed header bytes, the four profile values each narrowed to a byte,
                // then a checksum.
                byte[] cmd = new byte[11];
                cmd[0] = (byte) 0x87;
                cmd[1] = (byte) 17;
                cmd[2] = (byte) 0xf1;
                cmd[3] = (byte) 0x30;
                cmd[4] = (byte) 0xf3;
                cmd[5] = (byte) 7;
                cmd[6] = (byte) SPEED3[1];
                cmd[7] = (byte) SPEED3[2];
                cmd[8] = (byte) TPS3[1];
                cmd[9] = (byte) TPS3[2];
                cmd[10] = (byte) 0;
                // Compound assignment narrows each sum back to a byte, so cmd[10] is the sum of
                // bytes 0..9 modulo 256.
                for (int i = 0; i < 10; i++) {
                    cmd[10] += (cmd[i] & 0xff);
                }

                ((MainActivity) getActivity()).setCMD(cmd);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the views exist to hide, and before onResume, which then
        // displays these values.
        bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            // Expects the four-field format produced by getProfile.
            String[] fields = bundle.getString("Profile").split(",");
            SPEED3[1] = Integer.valueOf(fields[0]);
            SPEED3[2] = Integer.valueOf(fields[1]);
            TPS3[1] = Integer.valueOf(fields[2]);
            TPS3[2] = Integer.valueOf(fields[3]);
            btnSubmit.setVisibility(View.GONE);
            ((View) (btnHotKey1.getParent())).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds text, tags and listeners from the arrays on every resume, so values from
        // preferences, arguments or edits are all shown.
        initValuePRM(btnValue1, SPEED3[0], SPEED3[1], SPEED3[2]);
        initValuePRM(btnValue2, SPEED3[1], SPEED3[2], SPEED3[3]);
        initValueTPS(btnValue3, TPS3[0], TPS3[1], TPS3[2]);
        initValueTPS(btnValue4, TPS3[1], TPS3[2], TPS3[3]);

        // Searches two levels above btnSubmit for the previously selected control. Re-clicking it
        // restores the highlight and editor, and for a hot key also reloads its saved values.
        View btn = ((View) btnSubmit.getParent().getParent()).findViewById(btnID);
        if (btn == null)
            unSelect();
        else
            btn.callOnClick();
    }

    /**
     * Same four-field format the hot keys store and the "Profile" argument supplies.
     */
    public String getProfile() {
        return SPEED3[1] + "," + SPEED3[2] + "," + TPS3[1] + "," + TPS3[2];
    }

    /**
     * True while an up/down button is held; the repeating Runnable checks it before rescheduling.
     */
    private boolean longTouch;

    /**
     * Clears every highlight and hides the editor; each selecting handler calls it first, then
     * highlights its own view.
     */
    private void unSelect() {
        btnValue1.setBackgroundColor(0xFF505050);
        btnValue2.setBackgroundColor(0xFF505050);
        btnValue3.setBackgroundColor(0xFF505050);
        btnValue4.setBackgroundColor(0xFF505050);
        btnHotKey1.setBackgroundColor(0xFF505050);
        btnHotKey2.setBackgroundColor(0xFF505050);
        btnHotKey3.setBackgroundColor(0xFF505050);
        layoutButtons.setVisibility(View.INVISIBLE);
        layoutSeekBar.setVisibility(View.INVISIBLE);
        btnID = 0;
    }

    /**
     * Min, current and max are stored as tags keyed by R.id.textMIN, R.id.seekBar and
     * R.id.textMAX; the click listener maps that range onto a zero-based bar of max-min steps.
     */
    private void initValuePRM(TextView textValue, int min, int value, int max) {
        textValue.setText(String.format("%d", (value * 64 / 100 * 100)));
        textValue.setTextColor(Color.WHITE);
        textValue.setTag(R.id.textMIN, min);
        textValue.setTag(R.id.seekBar, value);
        textValue.setTag(R.id.textMAX, max);
        textValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int) v.getTag(R.id.textMIN);
                int max = (int) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // Set the range first so the progress is not clamped to the previous range
                seekBar.setMax(max - min);
                seekBar.setProgress((int) v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                // Bounds use the same integer scaling: 255 gives 16320/100 = 163, shown as 16300.
                textMIN.setText("" + (min * 64 / 100 * 100));
                textMAX.setText("" + (max * 64 / 100 * 100));

                // It only resets colours, visibility and btnID, so the range just set on the bar
                // is kept.
                unSelect();

                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same as initValuePRM, but values are displayed halved to one decimal.
     */
    private void initValueTPS(TextView textValue, int min, int value, int max) {
        textValue.setText(String.format("%.1f", value / 2.));
        textValue.setTextColor(Color.WHITE);
        textValue.setTag(R.id.textMIN, min);
        textValue.setTag(R.id.seekBar, value);
        textValue.setTag(R.id.textMAX, max);
        textValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int) v.getTag(R.id.textMIN);
                int max = (int) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // Set the range first so the progress is not clamped to the previous range
                seekBar.setMax(max - min);
                seekBar.setProgress((int) v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);

                // For example, a max of 255 shows as 127.5.
                textMIN.setText(String.format("%.1f", min / 2.));
                textMAX.setText(String.format("%.1f", max / 2.));

                unSelect();

                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
