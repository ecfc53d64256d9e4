/*
 * Lets the user edit fifteen byte-sized settings: three SPEED thresholds, three TPS thresholds and
 * nine VAL1 values. Tapping a value button loads its bounds and current value into one shared seek
 * bar, and moving the bar or holding the step buttons writes back into the arrays and redraws the
 * button's text. Three hotkeys load profiles from SharedPreferences on click and save the current
 * arrays to them on long click. Submit packs the arrays into a checksummed 22-byte command for the
 * host activity. When started with a "Profile" argument, it edits that string in the bundle
 * instead, with submit and hotkeys hidden.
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

public class FragmentF1 extends Fragment {
    /**
     * Filled in onAttach, so every hotkey handler runs after attach; each hotkey stores its
     * profile under "f1" plus its tag.
     */
    private SharedPreferences AppData;
    /**
     * Static, so all instances share one queue; it drives the repeat stepping while a step button
     * is held.
     */
    private static Handler handler = new Handler();

    /**
     * Set on a step button's press and cleared on release or cancel; the repeating runnable only
     * re-posts itself while this is true.
     */
    private boolean longTouch;
    /**
     * Id of the highlighted button, or 0 after unSelect; onResume uses it to restore the
     * selection.
     */
    private int btnID;

    private Button btnValue1;
    private Button btnValue2;
    private Button btnValue3;
    private Button btnValue4;
    private Button btnValue5;
    private Button btnValue6;
    private Button btnValue7;
    private Button btnValue8;
    private Button btnValue9;
    private Button btnValue10;
    private Button btnValue11;
    private Button btnValue12;
    private Button btnValue13;
    private Button btnValue14;
    private Button btnValue15;
    private Button btnHotKey1;
    private Button btnHotKey2;
    private Button btnHotKey3;
    private SeekBar seekBar;
    private TextView textMAX;
    private TextView textMIN;
    private View layoutButtons;
    private View layoutSeekBar;
    private Button btnDown;
    private Button btnUp;
    private Button btnSubmit;
    /**
     * Holds the fragment arguments; when non-null, every seek bar change writes the new profile
     * string back into it.
     */
    private Bundle bundle;

    /**
     * Only indices 1 to 3 are edited, and they stay ordered because each button's slider is
     * bounded by its neighbours' values.
     */
    private int[] SPEED = {0, 40, 95, 126, 255};
    private int[] TPS = {0, 10, 60, 140, 255};
    /**
     * 64 is the midpoint and shows as 0 on screen, since (64 - 64) * 60 / 127 = 0.
     */
    private int[] VAL1 = {64, 64, 64, 64, 64, 64, 64, 64, 64};

    /**
     * Opens the preferences with MODE_PRIVATE, so only this app can read the saved hotkey
     * profiles.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    /**
     * Binds the views and wires the hotkeys, seek bar, step buttons and submit. Button values are
     * filled in later, in onResume, after onViewCreated may have loaded a profile.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_f1, container, false);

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

        // Used as the hotkey key suffix and in the toast text, so each tag must be unique.
        btnHotKey1.setTag("HotKey1");
        btnHotKey2.setTag("HotKey2");
        btnHotKey3.setTag("HotKey3");

        // Hotkey click highlights the key, replaces all fifteen values with its stored profile and
        // redraws the value buttons. unSelect hides the seek bar, so no value is left selected.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);

                // The stored string must hold 15 comma-separated integers in the order getProfile
                // writes. The default equals the arrays' initial values.
                String[] data = AppData.getString("f1" + v.getTag(), "40,95,126,10,60,140,64,64,64,64,64,64,64,64,64").split(",");
                SPEED[1] = Integer.valueOf(data[0]);
                SPEED[2] = Integer.valueOf(data[1]);
                SPEED[3] = Integer.valueOf(data[2]);
                TPS[1] = Integer.valueOf(data[3]);
                TPS[2] = Integer.valueOf(data[4]);
                TPS[3] = Integer.valueOf(data[5]);
                VAL1[0] = Integer.valueOf(data[6]);
                VAL1[1] = Integer.valueOf(data[7]);
                VAL1[2] = Integer.valueOf(data[8]);
                VAL1[3] = Integer.valueOf(data[9]);
                VAL1[4] = Integer.valueOf(data[10]);
                VAL1[5] = Integer.valueOf(data[11]);
                VAL1[6] = Integer.valueOf(data[12]);
                VAL1[7] = Integer.valueOf(data[13]);
                VAL1[8] = Integer.valueOf(data[14]);

                // Re-initialising also resets every min and max tag, so the neighbour bounds match
                // the newly loaded thresholds.
                initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
                initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
                initValuePRM(btnValue3, SPEED[2], SPEED[3], 255);
                initValueTPS(btnValue4, 0, TPS[1], TPS[2]);
                initValueTPS(btnValue5, TPS[1], TPS[2], TPS[3]);
                initValueTPS(btnValue6, TPS[2], TPS[3], 255);
                initValue1(btnValue7, 0, VAL1[0], 255);
                initValue1(btnValue8, 0, VAL1[1], 255);
                initValue1(btnValue9, 0, VAL1[2], 255);
                initValue1(btnValue10, 0, VAL1[3], 255);
                initValue1(btnValue11, 0, VAL1[4], 255);
                initValue1(btnValue12, 0, VAL1[5], 255);
                initValue1(btnValue13, 0, VAL1[6], 255);
                initValue1(btnValue14, 0, VAL1[7], 255);
                initValue1(btnValue15, 0, VAL1[8], 255);
            }
        };

        // Returning true consumes the long click, so the plain click does not fire afterwards and
        // reload what was just saved.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // commit writes synchronously, so the profile is on disk before the toast shows.
                AppData.edit().putString("f1" + v.getTag(), SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + TPS[1] + "," + TPS[2] + "," + TPS[3] + "," + VAL1[0] + "," + VAL1[1]  + "," + VAL1[2] + "," + VAL1[3] + "," + VAL1[4] + "," + VAL1[5] + "," + VAL1[6] + "," + VAL1[7] + "," + VAL1[8]).commit();
                Toast.makeText(getActivity(), v.getTag() + " setup OK.", Toast.LENGTH_LONG).show();
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                return true;
            }
        };

        btnHotKey1.setOnClickListener(listener);
        btnHotKey2.setOnClickListener(listener);
        btnHotKey3.setOnClickListener(listener);

        btnHotKey1.setOnLongClickListener(longClickListener);
        btnHotKey2.setOnLongClickListener(longClickListener);
        btnHotKey3.setOnLongClickListener(longClickListener);



        // The seek bar's tag is the value button being edited. While it is null, progress changes
        // are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textView = (TextView)seekBar.getTag();
                if(textView == null)
                    return;
                // Progress is an offset from the button's minimum. For btnValue2 with bounds 40 to
                // 126 and value 95, the bar has max 86 and progress 55.
                int value = progress + (int) textView.getTag(R.id.textMIN);
                switch (textView.getId()) {
                    case R.id.btnValue1: {
                        SPEED[1] = value;
                        // Moving a threshold narrows its neighbours' ranges. Setting btnValue1 to
                        // 50 makes 50 the lowest value btnValue2 can take.
                        btnValue2.setTag(R.id.textMIN, value);
                        // Integer math truncates to hundreds. For 95: 95 * 64 = 6080, / 100 = 60,
                        // * 100 = 6000.
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    }
                    case R.id.btnValue2: {
                        SPEED[2] = value;
                        btnValue1.setTag(R.id.textMAX, value);
                        btnValue3.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    }
                    case R.id.btnValue3: {
                        SPEED[3] = value;
                        btnValue2.setTag(R.id.textMAX, value);
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    }
                    case R.id.btnValue4: {
                        TPS[1] = value;
                        btnValue5.setTag(R.id.textMIN, value);
                        // Shows half the raw value with one decimal. For 60 it shows 30.0.
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                    }
                    case R.id.btnValue5: {
                        TPS[2] = value;
                        btnValue4.setTag(R.id.textMAX, value);
                        btnValue6.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                    }
                    case R.id.btnValue6: {
                        TPS[3] = value;
                        btnValue5.setTag(R.id.textMAX, value);
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                    }
                    case R.id.btnValue7: {
                        VAL1[0] = value;
                        // Integer division truncates toward zero. 255 gives 191 * 60 / 127 = 90,
                        // and 0 gives -3840 / 127 = -30.
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue8: {
                        VAL1[1] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue9: {
                        VAL1[2] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue10: {
                        VAL1[3] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue11: {
                        VAL1[4] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue12: {
                        VAL1[5] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue13: {
                        VAL1[6] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue14: {
                        VAL1[7] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                    case R.id.btnValue15: {
                        VAL1[8] = value;
                        textView.setText(String.format("%d", (value - 64) * 60 / 127));
                        break;
                    }
                }
                // Stores the new value on the button so the next tap opens the bar at it.
                textView.setTag(R.id.seekBar, value);

                // Keeps the argument bundle's "Profile" in step with every edit.
                if(bundle != null)
                    bundle.putString("Profile", getProfile());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The tag is the step size and direction that the touch listener passes to
        // incrementProgressBy.
        btnDown.setTag(-1);
        btnUp.setTag(1);

        // One listener instance serves both step buttons, so they share changeValue.
        View.OnTouchListener buttonListener = new View.OnTouchListener() {
            Runnable changeValue;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // One step happens at once on press. The resulting progress change goes
                        // through onProgressChanged like a drag.
                        seekBar.incrementProgressBy((Integer) v.getTag());
                        longTouch = true;
                        // Holding the button keeps stepping the value after an initial delay
                        changeValue = new Runnable() {
                            @Override
                            public void run() {
                                seekBar.incrementProgressBy((Integer) v.getTag());
                                if(longTouch) {
                                    handler.postDelayed(this, 100);
                                }
                            }
                        };
                        // After 1000 ms of holding, steps repeat every 100 ms until longTouch is
                        // cleared.
                        handler.postDelayed(changeValue, 1000);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Removes the first pending post. A repeat already running stops because
                        // longTouch is now false.
                        handler.removeCallbacks(changeValue);
                        longTouch = false;
                        break;
                    }
                }

                // Consuming every touch event means these buttons never fire click listeners.
                return true;
            }
        };
        btnDown.setOnTouchListener(buttonListener);
        btnUp.setOnTouchListener(buttonListener);

        // Bytes 6 to 20 follow getProfile's order after six fixed bytes. Each value is 0 to 255,
        // so the byte cast keeps all of it.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] subCMD = new byte[22];
                subCMD[0] = (byte)0x92;
                subCMD[1] = (byte)0x11;
                subCMD[2] = (byte)0xF1;
                subCMD[3] = (byte)0x30;
                subCMD[4] = (byte)0xF1;
                subCMD[5] = (byte)0x07;
                subCMD[6] = (byte)SPEED[1];
                subCMD[7] = (byte)SPEED[2];
                subCMD[8] = (byte)SPEED[3];
                subCMD[9] = (byte)TPS[1];
                subCMD[10] = (byte)TPS[2];
                subCMD[11] = (byte)TPS[3];
                subCMD[12] = (byte)VAL1[0];
                subCMD[13] = (byte)VAL1[1];
                subCMD[14] = (byte)VAL1[2];
                subCMD[15] = (byte)VAL1[3];
                subCMD[16] = (byte)VAL1[4];
                subCMD[17] = (byte)VAL1[5];
                subCMD[18] = (byte)VAL1[6];
                subCMD[19] = (byte)VAL1[7];
                subCMD[20] = (byte)VAL1[8];
                // Must start at zero because the loop adds into it. The byte compound add wraps,
                // so the result is the sum mod 256: a total of 0x312 leaves 0x12.
                subCMD[21] = 0;
                // last byte is the checksum: sum of all preceding bytes
                for(int i=0; i<21; i++)
                    subCMD[21] += (subCMD[i] & 0xFF);
                ((MainActivity)getActivity()).setCMD(subCMD);
            }
        });
        return view;
    }

    /**
     * Runs after onCreateView, so a profile from the arguments overrides the initial arrays before
     * onResume draws them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A Bundle that is non-null but empty is still kept, so seek bar edits will add "Profile"
        // to it.
        bundle = getArguments();
        if(bundle != null && !bundle.isEmpty()) {
            String[] data = bundle.getString("Profile").split(",");
            SPEED[1] = Integer.valueOf(data[0]);
            SPEED[2] = Integer.valueOf(data[1]);
            SPEED[3] = Integer.valueOf(data[2]);
            TPS[1] = Integer.valueOf(data[3]);
            TPS[2] = Integer.valueOf(data[4]);
            TPS[3] = Integer.valueOf(data[5]);
            VAL1[0] = Integer.valueOf(data[6]);
            VAL1[1] = Integer.valueOf(data[7]);
            VAL1[2] = Integer.valueOf(data[8]);
            VAL1[3] = Integer.valueOf(data[9]);
            VAL1[4] = Integer.valueOf(data[10]);
            VAL1[5] = Integer.valueOf(data[11]);
            VAL1[6] = Integer.valueOf(data[12]);
            VAL1[7] = Integer.valueOf(data[13]);
            VAL1[8] = Integer.valueOf(data[14]);

            // In profile mode nothing is sent or saved to hotkeys; edits only go into the bundle.
            btnSubmit.setVisibility(View.GONE);
            ((View)btnHotKey1.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws all fifteen buttons from the arrays, then restores whatever selection btnID names.
     */
    @Override
    public void onResume() {
        super.onResume();

        initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
        initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
        initValuePRM(btnValue3, SPEED[2], SPEED[3], 255);
        initValueTPS(btnValue4, 0, TPS[1], TPS[2]);
        initValueTPS(btnValue5, TPS[1], TPS[2], TPS[3]);
        initValueTPS(btnValue6, TPS[2], TPS[3], 255);
        initValue1(btnValue7, 0, VAL1[0], 255);
        initValue1(btnValue8, 0, VAL1[1], 255);
        initValue1(btnValue9, 0, VAL1[2], 255);
        initValue1(btnValue10, 0, VAL1[3], 255);
        initValue1(btnValue11, 0, VAL1[4], 255);
        initValue1(btnValue12, 0, VAL1[5], 255);
        initValue1(btnValue13, 0, VAL1[6], 255);
        initValue1(btnValue14, 0, VAL1[7], 255);
        initValue1(btnValue15, 0, VAL1[8], 255);

        // The container two levels above btnSubmit is searched for the selected id. If nothing
        // matches, the selection is cleared. A match is clicked again, which reopens the seek bar
        // for a value button or reloads the stored profile for a hotkey.
        View scrollView = (View)btnSubmit.getParent().getParent();
        View view = scrollView.findViewById(btnID);
        if(view == null) {
            unSelect();
        } else {
            view.callOnClick();
        }
    }

    /**
     * Fifteen comma-separated integers in the order the hotkey listener and onViewCreated parse
     * them back.
     */
    public String getProfile() {
        return SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + TPS[1] + "," + TPS[2] + "," + TPS[3] + "," + VAL1[0] + "," + VAL1[1]  + "," + VAL1[2] + "," + VAL1[3] + "," + VAL1[4] + "," + VAL1[5] + "," + VAL1[6] + "," + VAL1[7] + "," + VAL1[8];
    }

    /**
     * Greys every button, hides the seek bar and step controls, and zeroes btnID. Click handlers
     * call it before highlighting the new choice.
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
     * Shows a SPEED value and stores its min, current value and max as tags. The ids R.id.textMIN,
     * R.id.seekBar and R.id.textMAX serve as the tag keys.
     */
    private void initValuePRM(TextView textView, int min, int val, int max) {
        textView.setText(String.format("%d", val * 64 / 100 * 100));
        textView.setTextColor(Color.WHITE);
        textView.setTag(R.id.textMIN, min);
        textView.setTag(R.id.seekBar, val);
        textView.setTag(R.id.textMAX, max);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int)v.getTag(R.id.textMIN);
                int max = (int)v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // setProgress also runs while the bar is untagged, so neither call writes a value
                // back through onProgressChanged.
                seekBar.setMax(max - min);
                seekBar.setProgress((int)v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                textMIN.setText(min * 64 / 100 * 100 + "");
                textMAX.setText(max * 64 / 100 * 100 + "");
                // Must come before the highlight and the visibility changes, since it greys every
                // button, hides both layouts and clears btnID.
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same flow as initValuePRM, but values and bounds show as half the raw value.
     */
    private void initValueTPS(TextView textView, int min, int val, int max) {
        textView.setText(String.format("%.1f", val / 2.0));
        textView.setTextColor(Color.WHITE);
        textView.setTag(R.id.textMIN, min);
        textView.setTag(R.id.seekBar, val);
        textView.setTag(R.id.textMAX, max);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int)v.getTag(R.id.textMIN);
                int max = (int)v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                seekBar.setMax(max - min);
                seekBar.setProgress((int)v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                textMIN.setText(String.format("%.1f", min / 2.0));
                textMAX.setText(String.format("%.1f", max / 2.0));
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same flow as initValuePRM, but shows (raw - 64) * 60 / 127. It is always called with bounds
     * 0 and 255, so the full byte range is editable.
     */
    private void initValue1(TextView textView, int min, int val, int max) {
        textView.setText(String.format("%d", (val - 64) * 60 / 127));
        textView.setTextColor(Color.WHITE);
        textView.setTag(R.id.textMIN, min);
        textView.setTag(R.id.seekBar, val);
        textView.setTag(R.id.textMAX, max);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int min = (int)v.getTag(R.id.textMIN);
                int max = (int)v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                seekBar.setMax(max - min);
                seekBar.setProgress((int)v.getTag(R.id.seekBar) - min);
                seekBar.setTag(v);
                textMIN.setText(String.format("%d", (min - 64) * 60 / 127));
                textMAX.setText(String.format("%d", (max - 64) * 60 / 127));
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
