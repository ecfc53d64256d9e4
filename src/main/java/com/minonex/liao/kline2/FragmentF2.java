/*
 * Edits six byte-sized settings and sends them as one command. Three ascending thresholds live in
 * SPEED[1..3] and three independent values in VAL2[1..3]. Each value is shown on a button, and
 * tapping a button binds the shared seek bar and the up/down buttons to it, with the button's tags
 * holding its min, current and max. Hot keys load a stored profile on tap and save the current one
 * on long press, using the same six-number comma format as getProfile. Submit packs the values
 * into a 13-byte frame for MainActivity.setCMD; given a "Profile" argument, the fragment edits
 * that instead and writes changes back into the arguments.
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

public class FragmentF2 extends Fragment {

    /**
     * Entries 1 to 3 are the edited thresholds; each bounds its neighbours' seek bar ranges, so
     * editing through the seek bar keeps SPEED[1] ≤ SPEED[2] ≤ SPEED[3] within 0..255.
     */
    private int[] SPEED = new int[] {0, 40, 95, 126, 255};
    /**
     * Entries 1 to 3 are independent values, each edited over 0..255 and shown halved, e.g. 75
     * displays as 37.5.
     */
    private int[] VAL2 = new int[] {0, 0, 0, 0, 255};
    private Button btnHotKey1, btnHotKey2, btnHotKey3;
    private Button btnValue1, btnValue2, btnValue3, btnValue4, btnValue5, btnValue6, btnUp, btnDown, btnSubmit;
    private TextView textMAX, textMIN;
    private View layoutButtons, layoutSeekBar;
    private SeekBar seekBar;
    /**
     * Holds hot key profiles under keys "f2" plus the hot key's tag.
     */
    private SharedPreferences AppData;
    /**
     * Fragment arguments when present; each seek bar change writes the current profile back into
     * it.
     */
    private Bundle bundle;
    private static Handler handler = new Handler();
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on up/down; the repeat runnable stops
     * rescheduling once it is false.
     */
    private boolean longTouch;
    /**
     * Id of the highlighted button, 0 after unSelect; onResume uses it to restore the selection.
     */
    private int btnID;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    }

    @Nullable
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_f2, container, false);
        btnValue1 = view.findViewById(R.id.btnValue1);
        btnValue2 = view.findViewById(R.id.btnValue2);
        btnValue3 = view.findViewById(R.id.btnValue3);
        btnValue4 = view.findViewById(R.id.btnValue4);
        btnValue5 = view.findViewById(R.id.btnValue5);
        btnValue6 = view.findViewById(R.id.btnValue6);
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
        // Tags form the preference key suffix, so HotKey1 stores under "f2HotKey1".
        btnHotKey1.setTag("HotKey1");
        btnHotKey2.setTag("HotKey2");
        btnHotKey3.setTag("HotKey3");
        View.OnClickListener hotKeyClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                // Fields are in getProfile order and fall back to the default profile; a stored
                // string with fewer than six fields or a non-number throws here.
                String[] fields = AppData.getString("f2" + v.getTag(), "40,95,126,0,0,0").split(",");
                SPEED[1] = Integer.valueOf(fields[0]);
                SPEED[2] = Integer.valueOf(fields[1]);
                SPEED[3] = Integer.valueOf(fields[2]);
                VAL2[1] = Integer.valueOf(fields[3]);
                VAL2[2] = Integer.valueOf(fields[4]);
                VAL2[3] = Integer.valueOf(fields[5]);
                // Rebuild all six buttons from the loaded values, with each threshold's neighbours
                // as its bounds, so a seek bar opened afterwards uses the new ranges.
                initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
                initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
                initValuePRM(btnValue3, SPEED[2], SPEED[3], 255);
                initValueTPS(btnValue4, 0, VAL2[1], 255);
                initValueTPS(btnValue5, 0, VAL2[2], 255);
                initValueTPS(btnValue6, 0, VAL2[3], 255);
            }
        };

        View.OnLongClickListener hotKeyLongClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                String str = SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + VAL2[1] + "," + VAL2[2] + "," + VAL2[3];
                // commit writes synchronously before the toast confirms; the hot key then stays
                // highlighted as the selection.
                AppData.edit().putString("f2" + v.getTag(), str).commit();
                Toast.makeText(getActivity(), v.getTag() + " setup OK.", Toast.LENGTH_LONG).show();
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                return true;
            }
        };

        btnHotKey1.setOnClickListener(hotKeyClickListener);
        btnHotKey2.setOnClickListener(hotKeyClickListener);
        btnHotKey3.setOnClickListener(hotKeyClickListener);
        btnHotKey1.setOnLongClickListener(hotKeyLongClickListener);
        btnHotKey2.setOnLongClickListener(hotKeyLongClickListener);
        btnHotKey3.setOnLongClickListener(hotKeyLongClickListener);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                TextView textView = (TextView) seekBar.getTag();
                if (textView == null) return;
                // The R.id.textMIN tag holds the lower bound, so progress is an offset: with
                // bounds 40..126, progress 10 gives 50.
                int minValue = (int) textView.getTag(R.id.textMIN);
                int value = progress + minValue;
                // Stores the current value under R.id.seekBar so reopening this button restores
                // the bar to it.
                textView.setTag(R.id.seekBar, value);
                switch (textView.getId()) {
                    case R.id.btnValue1:
                        SPEED[1] = value;
                        // Threshold 1 sets threshold 2's floor. The text uses integer math: 40 →
                        // 40*64=2560, /100=25, *100=2500.
                        btnValue2.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    case R.id.btnValue2:
                        SPEED[2] = value;
                        // Threshold 2 is both the ceiling of threshold 1 and the floor of
                        // threshold 3.
                        btnValue1.setTag(R.id.textMAX, value);
                        btnValue3.setTag(R.id.textMIN, value);
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    case R.id.btnValue3:
                        SPEED[3] = value;
                        btnValue2.setTag(R.id.textMAX, value);
                        textView.setText(String.format("%d", value * 64 / 100 * 100));
                        break;
                    case R.id.btnValue4:
                        VAL2[1] = value;
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                    case R.id.btnValue5:
                        VAL2[2] = value;
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                    case R.id.btnValue6:
                        VAL2[3] = value;
                        textView.setText(String.format("%.1f", value / 2.0));
                        break;
                }
                // bundle is assigned even when the arguments were empty, so it still receives the
                // profile then.
                if (bundle != null)
                    bundle.putString("Profile", getProfile());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Tags are the step applied to the seek bar's progress; SeekBar clamps the result to
        // 0..max.
        btnDown.setTag(-1);
        btnUp.setTag(1);
        View.OnTouchListener upDownTouchListener = new View.OnTouchListener() {
            Runnable changeValue;

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Removes the pending repeat; clearing longTouch also keeps a run that is
                        // already executing from rescheduling.
                        handler.removeCallbacks(changeValue);
                        longTouch = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // One step on press; held, the repeat starts after 1000 ms and then steps
                        // every 100 ms.
                        seekBar.incrementProgressBy((Integer) v.getTag());
                        longTouch = true;
                        // Keeps stepping while the button is held down
                        changeValue = new Runnable() {

                            @Override
                            public void run() {
                                seekBar.incrementProgressBy((Integer) v.getTag());
                                if (longTouch)  handler.postDelayed(this, 100);
                            }
                        };
                        handler.postDelayed(changeValue, 1000);
                        break;
                }
                // Consuming every event keeps the buttons' normal touch handling from running.
                return true;
            }
        };

        btnDown.setOnTouchListener(upDownTouchListener);
        btnUp.setOnTouchListener(upDownTouchListener);
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                byte[] data = new byte[13];
                // Fixed command header
                data[0] = (byte) 0x89;
                data[1] = (byte) 0x11;
                data[2] = (byte) 0xF1;
                data[3] = (byte) 0x30;
                data[4] = (byte) 0xF2;
                data[5] = (byte) 0x07;
                // Values stay within 0..255, so the byte cast keeps their bits; 255 becomes
                // (byte)-1, i.e. 0xFF.
                data[6] = (byte) SPEED[1];
                data[7] = (byte) SPEED[2];
                data[8] = (byte) SPEED[3];
                data[9] = (byte) VAL2[1];
                data[10] = (byte) VAL2[2];
                data[11] = (byte) VAL2[3];
                data[12] = 0;//SUM
                // Checksum is the low 8 bits of the sum of bytes 0–11; the compound += narrows
                // back to byte, so a total of 0x1F0 stores 0xF0.
                for (int i = 0; i < 12; ++i) data[12] += data[i] & 0xFF;
                ((MainActivity) getActivity()).setCMD(data);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Non-empty arguments must carry "Profile" as six comma-separated numbers; they replace
        // the arrays before onResume draws them.
        bundle = getArguments();
        if (bundle == null || bundle.isEmpty()) return;
        String[] fields = bundle.getString("Profile").split(",");
        SPEED[1] = Integer.valueOf(fields[0]);
        SPEED[2] = Integer.valueOf(fields[1]);
        SPEED[3] = Integer.valueOf(fields[2]);
        VAL2[1] = Integer.valueOf(fields[3]);
        VAL2[2] = Integer.valueOf(fields[4]);
        VAL2[3] = Integer.valueOf(fields[5]);
        // In argument mode the values are only edited here, neither sent nor saved to hot keys.
        btnSubmit.setVisibility(View.GONE);
        ((View) btnHotKey1.getParent()).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuild from the arrays, which may hold argument values, a loaded hot key or earlier
        // edits.
        initValuePRM(btnValue1, 0, SPEED[1], SPEED[2]);
        initValuePRM(btnValue2, SPEED[1], SPEED[2], SPEED[3]);
        initValuePRM(btnValue3, SPEED[2], SPEED[3], 255);
        initValueTPS(btnValue4, 0, VAL2[1], 255);
        initValueTPS(btnValue5, 0, VAL2[2], 255);
        initValueTPS(btnValue6, 0, VAL2[3], 255);
        // Looks up the last selected button under btnSubmit's grandparent. If found, re-clicking
        // restores its highlight and editor, and for a hot key it reloads that stored profile;
        // otherwise everything is deselected.
        View view = ((View) btnSubmit.getParent().getParent()).findViewById(btnID);
        if (view == null) {
            unSelect();
        } else {
            view.callOnClick();
        }
    }

    /**
     * Six comma-separated integers: the three thresholds, then the three independent values. This
     * is the format hot keys and the "Profile" argument use.
     */
    public String getProfile() {
        return SPEED[1] + "," + SPEED[2] + "," + SPEED[3] + "," + VAL2[1] + "," + VAL2[2] + "," + VAL2[3];
    }

    /**
     * Greys every button, hides the editing controls and clears btnID; callers then highlight the
     * new selection.
     */
    private void unSelect() {
        btnValue1.setBackgroundColor(0xFF505050);
        btnValue2.setBackgroundColor(0xFF505050);
        btnValue3.setBackgroundColor(0xFF505050);
        btnValue4.setBackgroundColor(0xFF505050);
        btnValue5.setBackgroundColor(0xFF505050);
        btnValue6.setBackgroundColor(0xFF505050);
        btnHotKey1.setBackgroundColor(0xFF505050);
        btnHotKey2.setBackgroundColor(0xFF505050);
        btnHotKey3.setBackgroundColor(0xFF505050);
        layoutButtons.setVisibility(View.INVISIBLE);
        layoutSeekBar.setVisibility(View.INVISIBLE);
        btnID = 0;
    }

    /**
     * Binds a threshold button: shows the value scaled by integer *64/100*100 and stores bounds
     * and value as tags. The click handler reads the tags when clicked, so later bound changes
     * from onProgressChanged take effect.
     */
    private void initValuePRM(TextView tv, int minValue, int value, int maxValue) {
        tv.setText(String.format("%d", value * 64 / 100 * 100));
        tv.setTextColor(Color.WHITE);
        tv.setTag(R.id.textMIN, minValue);
        tv.setTag(R.id.seekBar, value);
        tv.setTag(R.id.textMAX, maxValue);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minValue = (Integer) v.getTag(R.id.textMIN);
                int maxValue = (Integer) v.getTag(R.id.textMAX);
                // The seek bar's tag is the currently edited button; its listener ignores progress
                // while this is unset.
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // Range first, so the progress is not clamped to the previous range
                seekBar.setMax(maxValue - minValue);
                seekBar.setProgress((Integer) v.getTag(R.id.seekBar) - minValue);
                seekBar.setTag(v);
                // Bounds use the same scaling as the button text, e.g. 255 → 16320/100=163 →
                // 16300.
                textMIN.setText("" + minValue * 64 / 100 * 100);
                textMAX.setText("" + maxValue * 64 / 100 * 100);
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same binding as initValuePRM for the independent values, shown as value/2 with one decimal.
     */
    private void initValueTPS(TextView tv, int minValue, int value, int maxValue) {
        tv.setText(String.format("%.1f", value / 2.0));
        tv.setTextColor(Color.WHITE);
        tv.setTag(R.id.textMIN, minValue);
        tv.setTag(R.id.seekBar, value);
        tv.setTag(R.id.textMAX, maxValue);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minValue = (Integer) v.getTag(R.id.textMIN);
                int maxValue = (Integer) v.getTag(R.id.textMAX);
                // Untagged while the range changes, as setMax reports the old progress.
                seekBar.setTag(null);
                // Range first, so the progress is not clamped to the previous range
                seekBar.setMax(maxValue - minValue);
                seekBar.setProgress((Integer) v.getTag(R.id.seekBar) - minValue);
                seekBar.setTag(v);
                // With bounds 0..255 the labels read 0.0 and 127.5.
                textMIN.setText(String.format("%.1f", minValue / 2.0));
                textMAX.setText(String.format("%.1f", maxValue / 2.0));
                unSelect();
                btnID = v.getId();
                v.setBackgroundColor(Color.BLUE);
                layoutButtons.setVisibility(View.VISIBLE);
                layoutSeekBar.setVisibility(View.VISIBLE);
            }
        });
    }
}
