/*
 * Reads 67 parameter definitions from string resources and lets the user tick up to five of them
 * in a fixed display order. Pressing OK switches to a second list that shows only the chosen items
 * and starts polling with a fixed request frame. `update` sorts incoming reply strings by length,
 * cuts each parameter's hex out of the reply at its stored offset, and refreshes the value list.
 * Above the lists, a four-page `ViewPager` with arrow buttons and dots shows child fragments.
 */
package com.minonex.liao.kline2;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FragmentMenu4 extends Fragment {
    /**
     * Holds one map per definition, indexed by resource number; "value" keeps the latest hex text
     * and stays "" until the first decode.
     */
    private List<Map<String, Object>> ecuData = new ArrayList<>();
    private Button btnOK;
    private ListView listView;
    private View btnLeft;
    private View btnRight;
    private ViewPager viewPager;
    private ViewGroup dotView;
    private Integer[] myOrderedList;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (int i = 0; i < 67; i++) {
            // Builds the keys "QK00" to "QK66". If a resource is missing, `getIdentifier` returns
            // 0 and `getString` throws `Resources.NotFoundException`.
            String key = String.format(Locale.ROOT,"QK%02d",i);
            int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
            String[] param = context.getString(resId).split(",");
            // A title may span two lines; when it does, the second line is used.
            String[] title = param[6].split("\n");
            HashMap<String, Object> data = new HashMap<>();
            data.put("size", Double.valueOf(param[0]));         // 0 => <1 為位元, 否則整數為 byte 數, 小數為小數位數
            data.put("location", Integer.valueOf(param[1]));    // 1 => 位置
            // The limit is parsed as base 16.
            data.put("range", Integer.valueOf(param[2], 16));   // 2 => 上限  "ff" 轉成 255
            data.put("mul", Double.valueOf(param[3]));          // 3 => 倍數
            data.put("div", Double.valueOf(param[4]));          // 4 => 除數
            data.put("sub", Double.valueOf(param[5]));          // 5 => 減數
            data.put("title", title.length>1 ? title[1] : title[0]);    // 6 => 用途
            data.put("unit", param.length>7 ? param[7] : "" );  // 7 => 單位
            data.put("value", "");
            ecuData.add(data);
        }
        // Display order for the checklist: each index 0–66 appears exactly once, and a list
        // position maps to an `ecuData` index through this array.
        myOrderedList = new Integer[]{39,52,30,6,55,15,49,48,36,45,50,11,24,56,54,0,14,41,40,1,17,26,43,44,5,2,16,23,25,57,53,13,12,7,51,42,28,29,47,3,4,10,8,9,38,58,59,60,61,62,63,46,31,27,37,32,33,34,35,64,65,66,18,19,20,21,22};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_menu4, container, false);
        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) { }
            @Override
            public void onPageSelected(int pos) { // 翻页时 按钮显示  pos => 0 => F0   1 => F1   2 => F2   3 => F3
                // The arrows hide at the first and last of the four pages; the dots container is
                // read as four `ImageView` children.
                btnRight.setVisibility(pos<3 ? View.VISIBLE : View.INVISIBLE);
                btnLeft.setVisibility(pos>0 ? View.VISIBLE : View.INVISIBLE);
                for (int i=0; i<4; i++) {
                    ImageView dot = (ImageView)dotView.getChildAt(i);
                    dot.setImageResource((i==pos) ? R.drawable.dot_white : R.drawable.dot_gray);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) { }
        });
        // These views are looked up after the listener is registered, which is fine because the
        // listener only runs on a page change.
        btnLeft = rootView.findViewById(R.id.btn_left);
        btnRight = rootView.findViewById(R.id.btn_right);
        btnLeft.setVisibility(View.INVISIBLE); // 左键不可见
        dotView = rootView.findViewById(R.id.dots);
        listView = rootView.findViewById(R.id.listViewSelect);
        btnOK = rootView.findViewById(R.id.btnOK);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_checkbox, null);
                // 顯示 QK 中文名稱
                int QK_index = getItem(position);
                Map<String, Object> item = ecuData.get(QK_index);
                // Each checkbox image comes from the ListView's own checked positions, so
                // `notifyDataSetChanged` in `onItemClick` is what redraws it.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                ((ImageView)convertView.findViewById(R.id.checkbox)).setImageResource(checked.get(position) ? R.drawable.ic_checkbox_check : R.drawable.ic_checkbox_normal);
                ((TextView)convertView.findViewById(R.id.textListItem)).setText((String)item.get("title"));
                return convertView;
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // By the time this listener runs, the ListView has already toggled `pos`, so the
                // count includes this click.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                int selected = 0;
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i))
                        selected++;
                }
                // A sixth pick is undone right away, so at most five items can be checked.
                if (selected > 5) {
                    listView.setItemChecked(pos, false);
                    Toast.makeText(getActivity(), getString(R.string.chartMAX), Toast.LENGTH_SHORT).show();
                } else {
                    // OK is enabled only when between one and five items are checked.
                    btnOK.setEnabled(selected > 0);
                    btnOK.setBackgroundColor((selected>0 ? 0xff505050 : 0));
                    btnOK.setText(selected>0 ? "OK" : getString(R.string.menu4MSG));
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
        btnOK.setEnabled(false);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 第一階段 選擇想要的 QK
                listView.setVisibility(View.GONE);
                List<Integer> list = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        // `keyAt` is a list position, mapped to an `ecuData` index; the keys come
                        // back in ascending order, so the checklist order is kept.
                        list.add(myOrderedList[checked.keyAt(i)]);
                    }
                }
                // From here on `myOrderedList` holds only the chosen indices, and the value list
                // below is built on it.
                myOrderedList = list.toArray(new Integer[list.size()]);

                // 第二階段 選到需要的 QK 顯示其數值
                listView = v.getRootView().findViewById(R.id.listViewData);
                listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null)
                            convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_text12, null);

                        // 顯示 QK 中文名稱
                        Map<String, Object> item = ecuData.get(getItem(position));
                        ((TextView)convertView.findViewById(R.id.textListItem)).setText((String) item.get("title"));

                        // 顯示 QK 數值
                        String text = (String) item.get("value");
                        if (!text.isEmpty()) {
                            // The stored hex is parsed as a whole number before scaling.
                            int value = Integer.valueOf(text, 16);
                            String unit = (String) item.get("unit");
                            double size = (double) item.get("size");
                            String format;
                            if (size < 1) { // 位元值
                                // For a bit item, the unit text holds labels separated by '/', and
                                // the label at position `value` is shown.
                                text = unit.split("/")[value];
                            } else {
                                double mul = (double) item.get("mul");
                                double div = (double) item.get("div");
                                double sub = (double) item.get("sub");
                                // Example: size 2.1 gives point 1 and the format "%.1f %s"; hex
                                // "0190" = 400 with mul 1, div 10 and sub 0 is shown as "40.0"
                                // followed by the unit.
                                int point = (int) (size * 10) % 10;
                                format = String.format(Locale.ROOT, "%%.%df %%s", point);
                                text = String.format(format, value * mul / div + sub, unit);
                            }
                        }
                        ((TextView) convertView.findViewById(R.id.textValue)).setText(text);
                        return convertView;
                    }
                });
                listView.setVisibility(View.VISIBLE);
                ((View)viewPager.getParent()).setVisibility(View.VISIBLE); // ecu
                v.setVisibility(View.GONE);
                ((MainActivity) getActivity()).setCMD(new byte[]{(byte) 0x82, 0x11, (byte) 0xf1, 0x21, 0x0f, (byte) 0xb4});
                // 82 11 f1 21 0f b4
            }
        });
        ((MainActivity)getActivity()).setCMD(new byte[]{});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once OK has been pressed, polling starts again on return, as onPause cleared it.
        if (btnOK.getVisibility() == View.GONE)
            ((MainActivity) getActivity()).setCMD(new byte[]{(byte) 0x82, 0x11, (byte) 0xf1, 0x21, 0x0f, (byte) 0xb4});
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).setCMD(new byte[]{});
    }

    // 數據通知更新
    public void update(final String str) {
        // The reply length decides which range of definitions gets decoded; any other length
        // leaves the values as they are.
        switch (str.length()) {
            case 124:
                decodeData(str, 0, 50);
                break; // (0~49)
            case 26:
                decodeData(str, 50, 57);
                // The short replies update values without a redraw; they appear at the next
                // refresh triggered by a 124- or 150-character reply.
                return; // (50~56)
            case 150:
                decodeData(str, 0, 59);
                break; // (0~58)
            case 36:
                decodeData(str, 50, 67);
                return; // (50~66)
            default:
                return; // 不更新
        }
        // The adapter is refreshed on the UI thread, whatever thread called `update`.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Copies each definition's slice of the hex reply into its "value"; `location` is a character
     * offset into `input`.
     */
    private void decodeData(String input, int start, int end) {
        for (int index = start; index < end; index++) {
            Map<String, Object> item = ecuData.get(index);
            int location = (int) item.get("location");
            double size = (double) item.get("size"); // <1 => 位元
            String v;
            if (size < 1) {
                String byteHex = input.substring(location, location + 2);
                // Example: size 0.3 gives bit 2, tested with a mask of 4. When bit is 8 or more,
                // the raw two hex characters are kept instead.
                int bit = (int) (size * 10) - 1;
                if (bit < 8) {
                    int value = Integer.valueOf(byteHex, 16);
                    v = ((value & (1<<bit)) > 0) ? "1" : "0";
                } else
                    v = byteHex;
                item.put("value", v);
            } else
                item.put("value", input.substring(location, location + (int) size * 2));
            ecuData.set(index, item);
        }
    }

    /**
     * Creates the four page fragments once, and `getItem` returns those same instances each time.
     */
    class PageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList= new ArrayList<>();

        public PageAdapter(FragmentManager fm) {
            super(fm);
            // 提供四頁面
            fragmentList.add(new FragmentF0());
            fragmentList.add(new FragmentF1());
            fragmentList.add(new FragmentF2());
            fragmentList.add(new FragmentF3());
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
