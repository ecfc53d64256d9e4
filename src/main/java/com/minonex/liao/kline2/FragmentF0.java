/*
 * Lets the user edit fifteen byte-range values on one screen and either send them to the activity
 * as a 22-byte command or keep them as a profile string. Each value button stores its own minimum,
 * current value and maximum as view tags. Tapping one points the single shared SeekBar at it, and
 * the SeekBar listener writes the moved value back into the SPEED, TPS or VAL0 array and narrows
 * the ranges of neighbouring buttons. Three hot-key buttons load a profile from SharedPreferences
 * on tap and save the current one on long press. When the fragment has a "Profile" argument, it
 * starts from those values, hides sending and hot keys, and rewrites that argument on every
 * change.
 */
package com.minonex.liao.kline2;

import android.annotation.SuppressLint;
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

public class FragmentF0 extends Fragment {
    /**
     * Shared by every instance of this fragment; it carries the delayed repeat steps posted while
     * the up or down button is held.
     */
    private static Handler handler = new Handler();
    /**
     * True between a press and a release of the up or down button; the repeating step re-posts
     * itself only while this holds.
     */
    private boolean longTouch;
    private SharedPreferences AppData;
    private View layoutButtons, layoutSeekBar;
    private TextView textMAX, textMIN;
    private SeekBar seekBar;
    private Button btnValue1, btnValue2, btnValue3, btnValue4, btnValue5, btnValue6, btnValue7, btnValue8, btnValue9;
    private Button btnValue10, btnValue11, btnValue12, btnValue13, btnValue14, btnValue15;
    private Button btnUp, btnDown, btnSubmit;
    private Button btnHotKey1, btnHotKey2, btnHotKey3;
    /**
     * Id of the highlighted view, or 0 after unSelect; onResume looks it up and clicks it again to
     * restore the selection.
     */
    private int btnID;
    /**
     * Arguments passed to the fragment; when not null, every SeekBar change writes the current
     * profile into it under "Profile".
     */
    private Bundle bundle;
    /**
     * SPEED and TPS keep fixed outer bounds 0 and 0xff at indices 0 and 4; only indices 1 to 3 are
     * edited, and the chained ranges keep them ordered, e.g. SPEED[1] <= SPEED[2] <= SPEED[3].
     * VAL0 starts at 0x80, which the label shows as 0. The starting numbers equal the hot keys'
     * default profile string.
     */
    private int[] SPEED = {0, 40, 95, 126, 0xff}, TPS = {0, 10, 60, 140, 0xff}, VAL0 = {0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80, 0x80};

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Read here because onAttach runs before onCreateView, so the hot-key listeners can use
        // it.
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_f0, container, false);
        btnValue1 = view.findViewById(R.id.btnValue1);
        btnValue2 = view.findViewById(R.id.btnValue2);
        btnValue3 = view.findViewById(R.id.btnValue3);
        btnValue4 = view.findViewById(R.id.btnValue4);
        btnValue5 = view.findViewById(R.id.btnValue5);
        btnValue6 = view.findViewById(R.id.btnValue6);
        btnValue7 = view.findViewById(R.id.btnValue7);
        btnValue8 = view.findViewById(R.id.btnValue8);
        btnValue9 = view.findViewById(R.id.btnValue9);
        btnValue10 = view.findViewById(R.id.btnValue10);
        btnValue11 = view.findViewById(R.id.btnValue11);
        btnValue12 = view.findViewById(R.id.btnValue12);
        btnValue13 = view.findViewById(R.id.btnValue13);
        btnValue14 = view.findViewById(R.id.btnValue14);
        btnValue15 = view.findViewById(R.id.btnValue15);

        btnHotKey1 = view.findViewById(R.id.btnHotKey1);
        btnHotKey2 = view.findViewById(R.id.btnHotKey2);
        btnHotKey3 = view.findViewById(R.id.btnHotKey3);

        seekBar = view.findViewById(R.id.seekBar);
        textMAX = view.findViewById(R.id.textMAX);
        textMIN = view.findViewById(R.id.textMIN);

        layoutButtons = view.findViewById(R.id.layoutButtons);
        layoutSeekBar = view.findViewById(R.id.layoutSeekBar);
        btnDown = view.findViewById(R.id.btnDown);
        btnUp = view.findViewById(R.id.btnUp);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        // The tag is the preference key suffix, e.g. "f0HotKey1", and the start of the toast text.
        btnHotKey1.setTag("HotKey1");
        btnHotKey2.setTag("HotKey2");
        btnHotKey3.setTag("HotKey3");

        // Tapping a hot key replaces all fifteen values with the stored profile, or with the
        // default string when none has been saved, then rebuilds every value button's label and
        // range. The string needs at least fifteen comma-separated integers; otherwise
        // Integer.valueOf throws NumberFormatException or the index goes out of bounds.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                String[] data = AppData.getString("f0" + v.getTag(), "40,95,126,10,60,140,128,128,128,128,128,128,128,128,128").split(",");
                SPEED[1] = Integer.valueOf(data[0]);
                SPEED[2] = Integer.valueOf(data[1]);
                SPEED[3] = Integer.valueOf(data[2]);
                TPS[1] = Integer.valueOf(data[3]);
                TPS[2] = Integer.valueOf(data[4]);
                TPS[3] = Integer.valueOf(data[5]);
                VAL0[0] = Integer.valueOf(data[6]);
                VAL0[1] = Integer.valueOf(data[7]);
                VAL0[2] = Integer.valueOf(data[8]);
                VAL0[3] = Integer.valueOf(data[9]);
                VAL0[4] = Integer.valueOf(data[10]);
                VAL0[5] = Integer.valueOf(data[11]);
                VAL0[6] = Integer.valueOf(data[12]);
                VAL0[7] = Integer.valueOf(data[13]);
                VAL0[8] = Integer.valueOf(data[14]);
                // Each speed button is bounded by its neighbours' values, with 0 and 0xff at the
                // ends, so the three stay ordered; the TPS group works the same way, while the
                // nine VAL0 buttons each span the full 0 to 0xff.
                initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
                initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
                initValuePRM(btnValue3, SPEED[2], SPEED[3], 0xff);
                initValueTPS(btnValue4, 0, TPS[1], TPS[2]);
                initValueTPS(btnValue5, TPS[1], TPS[2], TPS[3]);
                initValueTPS(btnValue6, TPS[2], TPS[3], 0xff);
                initValue0(btnValue7, 0, VAL0[0], 0xff);
                initValue0(btnValue8, 0, VAL0[1], 0xff);
                initValue0(btnValue9, 0, VAL0[2], 0xff);
                initValue0(btnValue10, 0, VAL0[3], 0xff);
                initValue0(btnValue11, 0, VAL0[4], 0xff);
                initValue0(btnValue12, 0, VAL0[5], 0xff);
                initValue0(btnValue13, 0, VAL0[6], 0xff);
                initValue0(btnValue14, 0, VAL0[7], 0xff);
                initValue0(btnValue15, 0, VAL0[8], 0xff);
            }
        };

        // Long press stores the in-memory values under this hot key's key, in the order the tap
        // handler parses them; commit writes synchronously. Returning true consumes the gesture,
        // so the tap handler does not also reload the profile.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppData.edit().putString("f0" + v.getTag(), SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + TPS[1] + "," + TPS[2] + "," + TPS[3] + "," + VAL0[0] + "," + VAL0[1] + "," + VAL0[2] + "," + VAL0[3] + "," + VAL0[4] + "," + VAL0[5] + "," + VAL0[6] + "," + VAL0[7] + "," + VAL0[8]).commit();
                Toast.makeText(getActivity(), v.getTag() + " setup OK.", Toast.LENGTH_LONG).show();
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                return true;
            }
        };

        btnHotKey1.setOnClickListener(onClickListener);
        btnHotKey2.setOnClickListener(onClickListener);
        btnHotKey3.setOnClickListener(onClickListener);
        btnHotKey1.setOnLongClickListener(onLongClickListener);
        btnHotKey2.setOnLongClickListener(onLongClickListener);
        btnHotKey3.setOnLongClickListener(onLongClickListener);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The tag is the value button being edited; it is null while a value button's
                // click handler resets the range, so those intermediate callbacks change nothing.
                TextView textView = (TextView) seekBar.getTag();
                if (textView == null)
                    return;

                // value buttons keep their min, current value and max as tags keyed by these ids
                int min = (int) textView.getTag(R.id.textMIN);
                // Progress is relative to the button's minimum, e.g. with SPEED[1]=40 and
                // SPEED[3]=126 the btnValue2 bar spans 0..86, and progress 55 gives 95.
                int val = min + progress;
                // Stored so the next click on this button puts the bar back at the same spot.
                textView.setTag(R.id.seekBar, val);

                switch (textView.getId()) {
                    case R.id.btnValue1:
                        SPEED[1] = val;
                        // Moving a breakpoint updates the limits of the neighbouring buttons, so
                        // the next time one of them is selected it cannot pass this value.
                        btnValue2.setTag(R.id.textMIN, val);
                        // Integer arithmetic drops the last two digits: 40*64=2560, /100 gives 25,
                        // *100 gives "2500".
                        textView.setText(String.format("%d", val * 64 / 100 * 100));
                        break;
                    case R.id.btnValue2:
                        SPEED[2] = val;
                        btnValue1.setTag(R.id.textMAX, val);
                        btnValue3.setTag(R.id.textMIN, val);
                        textView.setText(String.format("%d", val * 64 / 100 * 100));
                        break;
                    case R.id.btnValue3:
                        SPEED[3] = val;
                        btnValue2.setTag(R.id.textMAX, val);
                        textView.setText(String.format("%d", val * 64 / 100 * 100));
                        break;
                    case R.id.btnValue4:
                        TPS[1] = val;
                        btnValue5.setTag(R.id.textMIN, val);
                        // Shown in halves, e.g. 10 gives "5.0".
                        textView.setText(String.format("%.1f", val / 2.0));
                        break;
                    case R.id.btnValue5:
                        TPS[2] = val;
                        btnValue4.setTag(R.id.textMAX, val);
                        btnValue6.setTag(R.id.textMIN, val);
                        textView.setText(String.format("%.1f", val / 2.0));
                        break;
                    case R.id.btnValue6:
                        TPS[3] = val;
                        btnValue5.setTag(R.id.textMAX, val);
                        textView.setText(String.format("%.1f", val / 2.0));
                        break;
                    case R.id.btnValue7:
                        VAL0[0] = val;
                        // Centres 0..255 on 128: 128 shows 0, 255 shows 100, and 0 gives
                        // -12800/127, truncated to -100.
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue8:
                        VAL0[1] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue9:
                        VAL0[2] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue10:
                        VAL0[3] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue11:
                        VAL0[4] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue12:
                        VAL0[5] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue13:
                        VAL0[6] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue14:
                        VAL0[7] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                    case R.id.btnValue15:
                        VAL0[8] = val;
                        textView.setText(String.format("%d", (val - 128) * 100 / 127));
                        break;
                }
                // Keeps the arguments' profile in step with the edit, in getProfile's format.
                if (bundle != null) {
                    bundle.putString("Profile", getProfile());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The tag is the step each button adds to the SeekBar progress.
        btnDown.setTag(-1);
        btnUp.setTag(1);

        // One listener instance, and so one changeValue field, serves both buttons.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            Runnable changeValue;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press steps once right away; incrementProgressBy clamps to the bar's
                        // range and fires onProgressChanged when the progress changes, which
                        // updates the value.
                        seekBar.incrementProgressBy((Integer) v.getTag());
                        longTouch = true;
                        changeValue = new Runnable() {
                            @Override
                            public void run() {
                                seekBar.incrementProgressBy((Integer) v.getTag());
                                if (longTouch) {
                                    handler.postDelayed(this, 100);
                                }
                            }
                        };
                        // After 1000 ms of holding, the step repeats every 100 ms until release.
                        handler.postDelayed(changeValue, 1000);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release or cancel removes the pending step and clears the flag, so a
                        // step already running does not re-post.
                        handler.removeCallbacks(changeValue);
                        longTouch = false;
                        break;
                }
                // Consuming every event keeps these buttons from also handling their own clicks.
                return true;
            }
        };

        btnDown.setOnTouchListener(onTouchListener);
        btnUp.setOnTouchListener(onTouchListener);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Six fixed header bytes, then the fifteen values as bytes 6 to 20 in getProfile
                // order, then a checksum.
                byte[] buffer = new byte[22];
                buffer[0] = (byte) 0x92;
                buffer[1] = (byte) 0x11;
                buffer[2] = (byte) 0xF1;
                buffer[3] = (byte) 0x30;
                buffer[4] = (byte) 0xF0;
                buffer[5] = (byte) 7;
                buffer[6] = (byte) SPEED[1];
                buffer[7] = (byte) SPEED[2];
                buffer[8] = (byte) SPEED[3];
                buffer[9] = (byte) TPS[1];
                buffer[10] = (byte) TPS[2];
                buffer[11] = (byte) TPS[3];
                buffer[12] = (byte) VAL0[0];
                buffer[13] = (byte) VAL0[1];
                buffer[14] = (byte) VAL0[2];
                buffer[15] = (byte) VAL0[3];
                buffer[16] = (byte) VAL0[4];
                buffer[17] = (byte) VAL0[5];
                buffer[18] = (byte) VAL0[6];
                buffer[19] = (byte) VAL0[7];
                buffer[20] = (byte) VAL0[8];

                // last byte is the sum of all preceding bytes
                buffer[21] = 0;
                // Byte addition wraps, so the checksum is the sum modulo 256, e.g. 0xF0 + 0x30 =
                // 0x120 keeps 0x20.
                for (int i = 0; i < 21; i++) {
                    buffer[21] += (byte) (buffer[i] & 0xFF);
                }
                ((MainActivity) getActivity()).setCMD(buffer);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the views hidden here already exist, and before onResume,
        // which draws the loaded values.
        bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            // A non-empty bundle must carry "Profile" with fifteen integers in getProfile order,
            // or parsing throws.
            String[] data = bundle.getString("Profile").split(",");
            SPEED[1] = Integer.valueOf(data[0]);
            SPEED[2] = Integer.valueOf(data[1]);
            SPEED[3] = Integer.valueOf(data[2]);
            TPS[1] = Integer.valueOf(data[3]);
            TPS[2] = Integer.valueOf(data[4]);
            TPS[3] = Integer.valueOf(data[5]);
            VAL0[0] = Integer.valueOf(data[6]);
            VAL0[1] = Integer.valueOf(data[7]);
            VAL0[2] = Integer.valueOf(data[8]);
            VAL0[3] = Integer.valueOf(data[9]);
            VAL0[4] = Integer.valueOf(data[10]);
            VAL0[5] = Integer.valueOf(data[11]);
            VAL0[6] = Integer.valueOf(data[12]);
            VAL0[7] = Integer.valueOf(data[13]);
            VAL0[8] = Integer.valueOf(data[14]);
            // In this mode values are only edited and kept in the bundle; sending and the hot keys
            // are hidden.
            btnSubmit.setVisibility(View.GONE);
            ((View) btnHotKey1.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels and ranges are rebuilt from the arrays each time the fragment resumes,
        // overwriting the buttons' tags.
        initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
        initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
        initValuePRM(btnValue3, SPEED[2], SPEED[3], 0xff);
        initValueTPS(btnValue4, 0, TPS[1], TPS[2]);
        initValueTPS(btnValue5, TPS[1], TPS[2], TPS[3]);
        initValueTPS(btnValue6, TPS[2], TPS[3], 0xff);
        initValue0(btnValue7, 0, VAL0[0], 0xff);
        initValue0(btnValue8, 0, VAL0[1], 0xff);
        initValue0(btnValue9, 0, VAL0[2], 0xff);
        initValue0(btnValue10, 0, VAL0[3], 0xff);
        initValue0(btnValue11, 0, VAL0[4], 0xff);
        initValue0(btnValue12, 0, VAL0[5], 0xff);
        initValue0(btnValue13, 0, VAL0[6], 0xff);
        initValue0(btnValue14, 0, VAL0[7], 0xff);
        initValue0(btnValue15, 0, VAL0[8], 0xff);

        // Searches from the submit button's grandparent. Re-clicking a value button reopens the
        // bar on it, while re-clicking a hot key reloads its stored profile over the in-memory
        // values.
        View v = ((View) btnSubmit.getParent().getParent()).findViewById(btnID);
        if (v == null) {
            unSelect();
        } else {
            v.callOnClick();
        }
    }

    /**
     * Fifteen comma-separated numbers in the order used by both parsers, the hot-key preferences
     * and the command frame.
     */
    public String getProfile() {
        return SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + TPS[1] + "," + TPS[2] + "," + TPS[3] + "," + VAL0[0] + "," + VAL0[1] + "," + VAL0[2] + "," + VAL0[3] + "," + VAL0[4] + "," + VAL0[5] + "," + VAL0[6] + "," + VAL0[7] + "," + VAL0[8];
    }

    /**
     * Clears highlighting and hides the step buttons and SeekBar; callers highlight and set btnID
     * only afterwards, since this resets it to 0.
     */
    private void unSelect() {
        btnValue1.setBackgroundColor(0xFF505050);
        btnValue2.setBackgroundColor(0xFF505050);
        btnValue3.setBackgroundColor(0xFF505050);
        btnValue4.setBackgroundColor(0xFF505050);
        btnValue5.setBackgroundColor(0xFF505050);
        btnValue6.setBackgroundColor(0xFF505050);
        btnValue7.setBackgroundColor(0xFF505050);
        btnValue8.setBackgroundColor(0xFF505050);
        btnValue9.setBackgroundColor(0xFF505050);
        btnValue10.setBackgroundColor(0xFF505050);
        btnValue11.setBackgroundColor(0xFF505050);
        btnValue12.setBackgroundColor(0xFF505050);
        btnValue13.setBackgroundColor(0xFF505050);
        btnValue14.setBackgroundColor(0xFF505050);
        btnValue15.setBackgroundColor(0xFF505050);

        btnHotKey1.setBackgroundColor(0xFF505050);
        btnHotKey2.setBackgroundColor(0xFF505050);
        btnHotKey3.setBackgroundColor(0xFF505050);
        layoutButtons.setVisibility(View.INVISIBLE);
        layoutSeekBar.setVisibility(View.INVISIBLE);
        btnID = 0;
    }

    /**
     * Sets up a speed button: its label, the min, current and max tags the SeekBar listener reads,
     * and a click handler that fits the shared bar to this button's range.
     */
    private void initValuePRM(TextView v, int newMin, int newVal, int newMax) {
        v.setText(String.format("%d", newVal * 64 / 100 * 100));
        v.setTextColor(Color.WHITE);
        v.setTag(R.id.textMIN, newMin);
        v.setTag(R.id.seekBar, newVal);
        v.setTag(R.id.textMAX, newMax);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                int _min = (int) vv.getTag(R.id.textMIN);
                int _max = (int) vv.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // E.g. min 40, max 126, current 95 gives max 86 and progress 55.
                seekBar.setMax(_max - _min);
                seekBar.setProgress((int) vv.getTag(R.id.seekBar) - _min);
                seekBar.setTag(vv);
                // End labels use the same format as the button.
                textMIN.setText("" + (_min * 64 / 100 * 100));
                textMAX.setText("" + (_max * 64 / 100 * 100));
                // Called after the bar is set up and before highlighting, since it hides the
                // controls and clears btnID; the last lines show them again.
                unSelect();
                btnID = vv.getId();
                vv.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same as initValuePRM, with labels shown in halves.
     */
    private void initValueTPS(TextView v, int newMin, int newVal, int newMax) {
        v.setText(String.format("%.1f", newVal / 2.0));
        v.setTextColor(Color.WHITE);
        v.setTag(R.id.textMIN, newMin);
        v.setTag(R.id.seekBar, newVal);
        v.setTag(R.id.textMAX, newMax);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                int _min = (int) vv.getTag(R.id.textMIN);
                int _max = (int) vv.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                seekBar.setMax(_max - _min);
                seekBar.setProgress((int) vv.getTag(R.id.seekBar) - _min);
                seekBar.setTag(vv);
                // E.g. bounds 10 and 140 show "5.0" and "70.0".
                textMIN.setText(String.format("%.1f", _min / 2.0));
                textMAX.setText(String.format("%.1f", _max / 2.0));
                unSelect();
                btnID = vv.getId();
                vv.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same pattern for the nine VAL0 buttons, which use the full 0..0xff range.
     */
    private void initValue0(TextView v, int newMin, int newVal, int newMax) {
        v.setText(String.format("%d", (newVal - 128) * 100 / 127));
        v.setTextColor(Color.WHITE);
        v.setTag(R.id.textMIN, newMin);
        v.setTag(R.id.seekBar, newVal);
        v.setTag(R.id.textMAX, newMax);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                int _min = (int) vv.getTag(R.id.textMIN);
                int _max = (int) vv.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // With min 0 and max 0xff the bar spans 0..255 and progress equals the value.
                seekBar.setMax(_max - _min);
                seekBar.setProgress((int) vv.getTag(R.id.seekBar) - _min);
                seekBar.setTag(vv);
                // End labels read -100 and 100.
                textMIN.setText(String.format("%d", (_min - 128) * 100 / 127));
                textMAX.setText(String.format("%d", (_max - 128) * 100 / 127));
                unSelect();
                btnID = vv.getId();
                vv.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
