/*
 * Keeps a list of tuning profiles in shared preferences and shows each one as a button. The stored
 * text holds one profile per line, and each line has four comma lists and a name, separated by
 * tabs. Tapping row 0 opens the editor, while tapping any other row turns its four lists into four
 * command frames and starts sending them. The frames go out in the order 3, 2, 1, 0: `update`
 * moves to the next frame each time a recognised reply arrives, and the last reply stops sending.
 * A nine-second timeout on the shared `handler` stops the exchange if it stalls.
 */
package com.minonex.liao.kline2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentMenu3 extends Fragment {
    /**
     * Static, so every instance shares one queue; `removeCallbacksAndMessages(null)` in `onPause`
     * and after the last reply drops the pending nine-second timeout.
     */
    private static Handler handler = new Handler();
    private View ProgressLayout;
    private List<String> ProfileList = new ArrayList<>();
    /**
     * Holds the four frames that `onSent` builds, by index 0–3; each stays an empty array until
     * the first send.
     */
    private byte[][] cmdList = new byte[][]{{},{},{},{}};
    private ListView listView;
    private SharedPreferences AppData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // `AppData` must be set before `initProfile` runs, because `initProfile` writes through
        // it.
        AppData = context.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
        String Profile = AppData.getString("Profiles", "");
        if (Profile.isEmpty())
            Profile = initProfile();
        ProfileList.clear();
        // Each entry is one stored line: four tab-separated comma lists followed by the name.
        Collections.addAll(ProfileList, Profile.split("\n"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_menu3, container, false);
        ProgressLayout = rootView.findViewById(R.id.ProgressLayout);
        ProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // 防止透穿 至下一層
            }
        });
        listView = rootView.findViewById(R.id.listViewProfile);
        // The adapter wraps `ProfileList` itself, so the delete in `onLongClick` only has to call
        // `notifyDataSetChanged`.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), 0, ProfileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_button, null);
                String Profile = getItem(position);
                Button btn = convertView.findViewById(R.id.btnListItem);
                // Prefixing the row index gives the six tab fields that `onSent` and `onLongClick`
                // split (index, four lists, name), e.g.
                // "2\t40,95,…\t…\t40,95,126,200,200,200\t17,20,0,0\t<name>".
                btn.setTag(position + "\t" + Profile);
                // 取得第5欄 name
                btn.setText(Profile.substring(Profile.lastIndexOf("\t") + 1));
                // Row 0 is the default profile: it is drawn cyan, and tapping it opens the editor
                // instead of sending.
                btn.setTextColor(position>0 ? Color.WHITE : Color.CYAN);
                btn.setOnClickListener(position>0 ? onSent : onEdit);
                btn.setOnLongClickListener(onLongClick);
                return convertView;
            }
        });
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels the timeout and empties the command, so nothing keeps sending
        // in the background.
        handler.removeCallbacksAndMessages(null);
        ((MainActivity) getActivity()).setCMD(new byte[]{});
    }

    /**
     * Moves the send chain forward: each recognised reply hands the activity the next frame (2,
     * then 1, then 0), and the final one clears the command. Any other string is ignored.
     */
    public void update(String str) {
        if (str.contains("87F11170F307")) {
            ((MainActivity) getActivity()).setCMD(cmdList[2]);
        } else if (str.contains("89F11170F207")) {
            ((MainActivity) getActivity()).setCMD(cmdList[1]);
        } else if (str.contains("92F11170F107")) {
            ((MainActivity) getActivity()).setCMD(cmdList[0]);
        } else if (str.contains("92F11170F007")) {
            ((MainActivity) getActivity()).setCMD(new byte[]{}); // stop sending
            // The UI work is posted to the handler so it runs on the handler's thread; removing
            // all callbacks first cancels the nine-second timeout that is still pending.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacksAndMessages(null);
                    Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                    ProgressLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the four default profiles with localized names, stores them under "Profiles" and
     * returns the same text, in the format that `onAttach` splits.
     */
    private String initProfile() {
        String Profile =  "40,95,126,10,60,140,128,128,128,128,128,128,128,128,128"+
                "\t40,95,126,10,60,140,64,64,64,64,64,64,64,64,64"+
                "\t40,95,126,0,0,0"+
                "\t89,91,0,0"+"\t"+getString(R.string.Profile0)+
                "\n40,95,126,10,60,140,141,141,141,141,141,141,141,141,141"+
                "\t40,95,126,10,60,140,64,81,81,81,81,81,77,77,77"+
                "\t40,95,126,0,200,200"+
                "\t89,91,0,0"+"\t"+getString(R.string.Profile1)+
                "\n40,95,126,10,60,140,135,141,141,135,141,141,135,141,141"+
                "\t40,95,126,10,60,140,64,81,81,81,81,81,77,77,77"+
                "\t40,95,126,200,200,200"+
                "\t17,20,0,0"+"\t"+getString(R.string.Profile2)+
                "\n40,95,126,10,60,140,135,135,135,135,135,135,141,141,141"+
                "\t40,95,126,10,60,140,64,81,81,81,81,81,77,77,77"+
                "\t40,95,126,0,200,200"+
                "\t17,20,160,170"+"\t"+getString(R.string.Profile3);
        // `commit` writes synchronously, so the defaults are already stored when the caller splits
        // the returned text.
        AppData.edit().putString("Profiles",Profile).commit();
        return Profile;
    }

    View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            String[] data = ((String)view.getTag()).split("\t");
            // Row 0 can't be deleted or edited from the long-press menu; returning true consumes
            // the press, so no click follows it.
            if (data[0].equals("0")) { // index
                return true; // 預設 Profile
            }
            TextView tv = (TextView) new AlertDialog.Builder(view.getContext())
                    .setTitle(data[5]) // name
                    .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // `data[0]` is the row index taken from the tag; row 0 never reaches
                            // this point, so it always survives a delete.
                            ProfileList.remove(Integer.parseInt(data[0])); // index
                            // When only row 0 is left, the list is rebuilt from the four defaults,
                            // and `initProfile` also overwrites the stored text.
                            if (ProfileList.size() < 2) {
                                String Profile = initProfile();
                                ProfileList.clear();
                                Collections.addAll(ProfileList, Profile.split("\n"));
                            } else {
                                String Profile = TextUtils.join("\n", ProfileList);
                                AppData.edit().putString("Profiles", Profile).commit();
                            }
                            ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                        }
                    }).setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Edit reuses `onEdit` by swapping the button's listener; the button
                            // keeps that listener until `getView` binds the row again.
                            view.setOnClickListener(onEdit);
                            view.callOnClick();
                        }
                    }).show().findViewById(getActivity().getResources().getIdentifier("alertTitle", "id", "android"));
            if (tv != null)
                tv.setGravity(Gravity.CENTER);
            return true;
        }
    };
    View.OnClickListener onEdit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // The editor receives the whole tag string, index included, under the key "Profile".
            bundle.putString("Profile", (String)v.getTag());
            FragmentProfile profileFragment = new FragmentProfile();
            profileFragment.setArguments(bundle);
            // The tag is replaced by the fragment so `switchFragment` can take it from the view;
            // `getView` puts the string tag back on the next bind.
            v.setTag(profileFragment); // 暫存
            ((MainActivity) getActivity()).switchFragment(v);
        }
    };
    View.OnClickListener onSent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] data = ((String)v.getTag()).split("\t");
            // index, param1, param2, param3, param4, name

            String[] param = data[1].split(",");
            // Each frame is six header bytes, 15 values and a checksum byte. Values are masked to
            // their low 8 bits, so 256 is sent as 0. A field that isn't a number throws
            // `NumberFormatException`, and fewer than 15 fields throws
            // `ArrayIndexOutOfBoundsException`, either way before anything is sent.
            cmdList[0] = new byte[]{
                (byte)0x92, (byte)0x11, (byte)0xf1, (byte)0x30, (byte)0xf0, (byte)0x07, // 5
                (byte)(Integer.valueOf(param[0])&0xff),  // 6 => SetRUNNING
                (byte)(Integer.valueOf(param[1])&0xff),  // 7 => runAfterStart
                (byte)(Integer.valueOf(param[2])&0xff),  // 8 => runAfterFindP
                (byte)(Integer.valueOf(param[3])&0xff),  // 9 => runAfterLockP
                (byte)(Integer.valueOf(param[4])&0xff),  // 10 => ABSintervel
                (byte)(Integer.valueOf(param[5])&0xff),  // 11 => ABSlimitP
                (byte)(Integer.valueOf(param[6])&0xff),  // 12 => ABSlimitI
                (byte)(Integer.valueOf(param[7])&0xff),  // 13 => ABSlimitD
                (byte)(Integer.valueOf(param[8])&0xff),  // 14 => ABSrigidLevel
                (byte)(Integer.valueOf(param[9])&0xff),  // 15 => ABSperiod
                (byte)(Integer.valueOf(param[10])&0xff),  // 16 => ABSFlat[0]
                (byte)(Integer.valueOf(param[11])&0xff),  // 17 => ABSFlat[1]
                (byte)(Integer.valueOf(param[12])&0xff),  // 18 => ABSFlat[2]
                (byte)(Integer.valueOf(param[13])&0xff),  // 19 => ABSFlat[3]
                (byte)(Integer.valueOf(param[14])&0xff),  // 20 => ABS2or3
                (byte)0
            };
            // Byte 21 collects the sum of bytes 0–20; the compound `+=` on a byte keeps only the
            // low 8 bits of the running total.
            for (int i = 0; i < 21; i++) cmdList[0][21] += (byte) (cmdList[0][i] & 0xff); // 若有負值 轉為正值

            param = data[2].split(",");
            cmdList[1] = new byte[]{
                (byte)0x92, (byte)0x11, (byte)0xf1, (byte)0x30, (byte)0xf1, (byte)0x07, // 5
                (byte)(Integer.valueOf(param[0])&0xff),  // 6 => weightFL
                (byte)(Integer.valueOf(param[1])&0xff),  // 7 => weightFR
                (byte)(Integer.valueOf(param[2])&0xff),  // 8 => weightRL
                (byte)(Integer.valueOf(param[3])&0xff),  // 9 => weightRR
                (byte)(Integer.valueOf(param[4])&0xff),  // 10 => adjustTime
                (byte)(Integer.valueOf(param[5])&0xff),  // 11 => watchDog
                (byte)(Integer.valueOf(param[6])&0xff),  // 12 => startPclose
                (byte)(Integer.valueOf(param[7])&0xff),  // 13 => startPfull
                (byte)(Integer.valueOf(param[8])&0xff),  // 14 => EBDtime1
                (byte)(Integer.valueOf(param[9])&0xff),  // 15 => EBDtime2
                (byte)(Integer.valueOf(param[10])&0xff),  // 16 => EBDr1
                (byte)(Integer.valueOf(param[11])&0xff),  // 17 => EBDr2
                (byte)(Integer.valueOf(param[12])&0xff),  // 18 => EBDrateA
                (byte)(Integer.valueOf(param[13])&0xff),  // 19 => EBDrateB
                (byte)(Integer.valueOf(param[14])&0xff),  // 20 => LowLevel
                (byte)0
            };
            for (int i = 0; i < 21; i++) cmdList[1][21] += (byte) (cmdList[1][i] & 0xff); // 若有負值 轉為正值

            param = data[3].split(",");
            cmdList[2] = new byte[]{
                (byte)0x89, (byte)0x11, (byte)0xf1, (byte)0x30, (byte)0xf2, (byte)0x07,
                (byte)(Integer.valueOf(param[0])&0xff),  // 6 => gearMax[0]
                (byte)(Integer.valueOf(param[1])&0xff),   // 7 => gearMax[1]
                (byte)(Integer.valueOf(param[2])&0xff),   // 8 => gearMax[2]
                (byte)(Integer.valueOf(param[3])&0xff),  // 9 => gearMax[3]
                (byte)(Integer.valueOf(param[4])&0xff),   // 10 => gearMax[4]
                (byte)(Integer.valueOf(param[5])&0xff),   // 11 => gearMax[5]
                (byte)0
            };
            // This frame has 6 values, so the checksum sits at byte 12 and covers bytes 0–11.
            for (int i = 0; i < 12; i++) cmdList[2][12] += (byte) (cmdList[2][i] & 0xff); // 若有負值 轉為正值

            param = data[4].split(",");
            cmdList[3] = new byte[]{
                (byte)0x87, (byte)0x11, (byte)0xf1, (byte)0x30, (byte)0xf3, (byte)0x07,
                (byte)(Integer.valueOf(param[0])&0xff), // 6 => LockSlipTime
                (byte)(Integer.valueOf(param[1])&0xff), // 7 => LockStartTime
                (byte)(Integer.valueOf(param[2])&0xff), // 8 => APSlimit
                (byte)(Integer.valueOf(param[3])&0xff), // 9 => APSaddI
                (byte)0
            };
            // Example with default profile 0 ("89,91,0,0"): 135+17+241+48+243+7+89+91+0+0 = 871,
            // and 871 mod 256 = 103 = 0x67.
            for (int i = 0; i < 10; i++) cmdList[3][10] += (byte) (cmdList[3][i] & 0xff); // 若有負值 轉為正值
            // Frame 3 goes out first; `update` then sends 2, 1 and 0 in turn as each reply
            // arrives.
            ProgressLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setCMD(cmdList[3]);
            // If the final acknowledgement has not arrived within 9 s, sending stops, the progress
            // overlay is hidden and a timeout is shown.
            handler.postDelayed(new Runnable() {
                public void run() {
                    ((MainActivity) getActivity()).setCMD(new byte[]{});
                    Toast.makeText(getActivity(), "TimeOut", Toast.LENGTH_SHORT).show();
                    ProgressLayout.setVisibility(View.GONE);
                }
            }, 9000);
        }
    };
}
