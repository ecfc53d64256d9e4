/*
 * Loads one of two tables of ECU value descriptors and shows them in two stages. The table is
 * picked by the prefix of the stored "ECU" setting, read from numbered string resources into
 * ecuData, and ordered by myOrderedList. First a multiple-choice list lets the user check one to
 * five titles. OK then swaps in a second list of only those entries and hands the activity a
 * polling command through setCMD. Replies arrive through update, decodeData writes hex slices into
 * each entry's "value", and the second list's getView turns them into text. The command is emptied
 * in onActivityCreated and onPause, and onResume restores it only after OK was pressed.
 */
package com.minonex.liao.kline2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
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

public class FragmentMenu6 extends Fragment {
  /**
   * Indexed by resource number. Each map holds size, location, range, mul, div, sub, title, unit
   * and a "value" string, which starts empty and is overwritten by decodeData.
   */
  private List<Map<String,Object>> ecuData = new ArrayList<>();
  /**
   * ecuData indices in display order, so a list position is not an ecuData index. After OK it is
   * replaced by only the checked indices, kept in list order.
   */
  private Integer[] myOrderedList;
  private ViewGroup dotView;
  private ViewPager viewPager;
  /**
   * Sent when ECUtype is 0 or 1, because only ECUtype > 1 selects CANcmd.
   */
  private byte[] ECUcmd = {(byte) 0x82, 0x11, (byte) 0xF1, 0x21, 0x0E, (byte) 0xB3};
  private byte[] CANcmd = {(byte) 0x82, 0x11, (byte) 0xF1, 0x21, 0x0F, (byte) 0xB4};
  private View btnLeft, btnRight;
  private Button btnOK;
  private ListView listView;
  private Activity ctx;
  /**
   * 2 for a "QK" name, 1 for "QS"; it stays 0 when the name starts with neither, and then no table
   * is loaded.
   */
  private int ECUtype;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ctx = getActivity();
    SharedPreferences settings = ctx.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
    String ecuName = settings.getString("ECU", "");

    // indexOf(...) == 0 is a prefix test, so "QK" anywhere else in the name does not match.
    if (ecuName.indexOf("QK") == 0) {
      ECUtype = 2;
      for (int i=0;i<67;i++) { // read ecuData
        String id = String.format(Locale.ROOT, "QK%02d", i);
        int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
        // Fields are size, location (decimal), range (hex), mul, div, sub, title and an optional
        // unit, so at least seven fields are needed. A title "a\nb" keeps "b"; with no eighth
        // field the unit is "".
        String[] fields = ctx.getString(resId).split(",");
        String[] title = fields[6].split("\n");
        Map<String, Object> entry = new HashMap<>();
        entry.put("size", Double.valueOf(fields[0]));
        entry.put("location", Integer.valueOf(fields[1]));
        entry.put("range", Integer.valueOf(fields[2], 16));
        entry.put("mul", Double.valueOf(fields[3]));
        entry.put("div", Double.valueOf(fields[4]));
        entry.put("sub", Double.valueOf(fields[5]));
        entry.put("title", title.length > 1 ? title[1] : title[0]);
        entry.put("unit", fields.length > 7 ? fields[7] : "");
        entry.put("value", "");
        ecuData.add(entry);
      }
      // Holds 67 entries here, one per loaded QK resource.
      myOrderedList = new Integer[]{
          39, 52, 30, 6, 55,
          15, 49, 48, 36, 45,
          50, 11, 24, 56, 54,

          0, 14, 41, 40, 1,
          17, 26, 43, 44, 5,
          2, 16, 23, 25, 57,
          53, 13, 12, 7,

          51, 42, 28, 29, 47,
          3, 4, 10,

          8, 9, 38, 58, 59,
          60, 61, 62, 63, 46,
          31, 27, 37, 32, 33,
          34, 35, 64, 65, 66,

          18, 19, 20, 21, 22
      };
    } else if (ecuName.indexOf("QS") == 0) {
      ECUtype = 1;
      for (int i=0;i<59;i++) { // read ecuData
        String id = String.format(Locale.ROOT, "QS%02d", i);
        int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
        String[] fields = ctx.getString(resId).split(",");
        String[] title = fields[6].split("\n");
        Map<String, Object> entry = new HashMap<>();
        entry.put("size", Double.valueOf(fields[0]));
        entry.put("location", Integer.valueOf(fields[1]));
        entry.put("range", Integer.valueOf(fields[2], 16));
        entry.put("mul", Double.valueOf(fields[3]));
        entry.put("div", Double.valueOf(fields[4]));
        entry.put("sub", Double.valueOf(fields[5]));
        entry.put("title", title.length > 1 ? title[1] : title[0]);
        entry.put("unit", fields.length > 7 ? fields[7] : "");
        entry.put("value", "");
        ecuData.add(entry);
      }
      // Holds 59 entries here, one per loaded QS resource.
      myOrderedList = new Integer[]{
          39, 52, 30, 6, 55,
          15, 49, 48, 36, 45,
          50, 11, 24, 56, 54,

          0, 14, 41, 40, 1,
          17, 26, 58, 43, 44,
          5, 2, 16, 23, 25,
          57, 53, 13, 12, 7,

          51, 42, 28, 29, 47,
          3, 4, 10,

          8, 9, 38, 46, 31,
          27, 37, 32, 33, 34,
          35,

          18, 19, 20, 21, 22
      };
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View fragView = inflater.inflate(R.layout.layout_menu6, container, false);

    // Holds a single FragmentCO page.
    class PageAdapter extends FragmentPagerAdapter {
      private List<Fragment> fragmentList;
      public PageAdapter(FragmentManager fm) {
        super(fm);
        fragmentList = new ArrayList<>();
        fragmentList.add(new FragmentCO());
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

    viewPager = fragView.findViewById(R.id.viewPager);
    viewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageSelected(int pos) {
        btnRight.setVisibility(pos > 4 ? View.VISIBLE : View.INVISIBLE);
        btnLeft.setVisibility(pos < 0 ? View.VISIBLE : View.INVISIBLE);
        for (int i  = 0; i < 5; ++i) {
          ((ImageView) dotView.getChildAt(i)).setImageResource(i == pos ? R.drawable.dot_white : R.drawable.dot_gray);
        }
      }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
      @Override
      public void onPageScrollStateChanged(int state) {}
    });

    btnLeft = fragView.findViewById(R.id.btn_left);
    btnRight = fragView.findViewById(R.id.btn_right);
    dotView = fragView.findViewById(R.id.dots);
    // The pager arrows and dots start hidden, so only the selection list and OK are visible before
    // OK is pressed.
    btnLeft.setVisibility(View.INVISIBLE);
    btnRight.setVisibility(View.INVISIBLE);
    dotView.setVisibility(View.INVISIBLE);
    listView = fragView.findViewById(R.id.listViewSelect);
    btnOK = fragView.findViewById(R.id.btnOK);

    return fragView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    btnLeft.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
      }
    });

    btnRight.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
      }
    });

    // Layout resource 0 is never used because getView inflates its own row. getItem(position)
    // yields the ecuData index. The checkbox icon comes from the ListView's checked positions
    // rather than from the recycled row, so reused rows redraw correctly.
    listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
          LayoutInflater inflater = getActivity().getLayoutInflater();
          v = inflater.inflate(R.layout.listitem_checkbox, null);
        }
        Map<String,Object> entry = ecuData.get(getItem(position));
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        ((ImageView)v.findViewById(R.id.checkbox)).setImageResource(checkedPositions.get(position) ? R.drawable.ic_checkbox_check : R.drawable.ic_checkbox_normal);
        ((TextView)v.findViewById(R.id.textListItem)).setText((String)entry.get("title"));
        return v;
      }
    });
    // In multiple-choice mode the ListView toggles the row before onItemClick runs, so the
    // listener's count already includes the click.
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        // valueAt is tested because unchecked rows can remain in the array with false.
        int count = 0;
        for(int i=0; i < checkedPositions.size(); i++) {
          if(checkedPositions.valueAt(i)) count ++;
        }
        // With five rows checked, a sixth click gives count 6. That row is unchecked again and a
        // toast is shown, and the button state is left as it was.
        if (count > 5) {
          listView.setItemChecked(position, false);
          Toast.makeText(getActivity(), getString(R.string.chartMAX), Toast.LENGTH_SHORT).show();
          return;
        }
        // OK is enabled, coloured and labelled "OK" only while one to five rows are checked;
        // otherwise it shows the prompt text.
        btnOK.setEnabled(count > 0);
        btnOK.setBackgroundColor(count > 0 ? 0xFF505050 : 0x00000000);
        btnOK.setText(count > 0 ? "OK" : getString(R.string.menu4MSG));
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
      }
    });

    // Disabled until the first row is checked.
    btnOK.setEnabled(false);
    btnOK.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listView.setVisibility(View.GONE);
        List<Integer> selected = new ArrayList<>();
        SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        // keyAt gives the list position, which is mapped through myOrderedList. On the QK table,
        // checked positions 0 and 2 give ecuData indices 39 and 30.
        for(int i=0; i < checkedPositions.size(); i++) {
          if(checkedPositions.valueAt(i)) selected.add(myOrderedList[checkedPositions.keyAt(i)]);
        }
        // From here on the listView field points at the data list, so the redraws in update act on
        // it.
        myOrderedList = selected.toArray(new Integer[selected.size()]);

        // show listItem
        listView = view.getRootView().findViewById(R.id.listViewData);
        // Rows show the title plus the formatted value. An entry still holding "" shows an empty
        // value.
        listView.setAdapter(new ArrayAdapter<Integer>(getActivity(), 0, myOrderedList) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
              LayoutInflater inflater = getActivity().getLayoutInflater();
              v = inflater.inflate(R.layout.listitem_text12, null);
            }
            Map<String,Object> entry = ecuData.get(getItem(position));
            ((TextView)v.findViewById(R.id.textListItem)).setText((String)entry.get("title"));
            String value = (String)entry.get("value");
            if (!value.isEmpty()) {
              // The stored value is hex text, such as "64" giving 100.
              int iValue = Integer.valueOf(value, 16);
              String unit = (String)entry.get("unit");
              double size = (Double)entry.get("size");
              // Bit entries hold "0" or "1", or two raw hex chars when the bit is 8 or more, and
              // that number picks a "/"-separated part of the unit. For a unit "OFF/ON" and value
              // "1" this gives "ON".
              if (size < 1) {
                value = (unit.split("/"))[iValue];
              } else {
                String format;  // output data format
                double mul  = (Double)entry.get("mul");
                double div  = (Double)entry.get("div");
                double sub  = (Double)entry.get("sub");
                // The decimal places come from the first decimal digit of size. For size 2.1 this
                // gives 21 % 10 = 1, so the format is "%.1f %s".
                int decimal = ((int)(size*10))%10;
                format = String.format(Locale.ROOT, "%%.%df %%s", decimal);
                // Example with iValue 100, mul 1, div 2 and sub -40: 100*1/2-40 = 10, printed as
                // "10.0" followed by the unit.
                value = String.format(format, iValue*mul/div+sub, unit);
              }
            }
            ((TextView)v.findViewById(R.id.textValue)).setText(value);
            return v;
          }
        });
        // Shows the data list and the pager's container. It then hides OK itself (view), whose
        // GONE state onResume uses as the sign that selection is finished, and starts polling.
        listView.setVisibility(View.VISIBLE);
        ((View)viewPager.getParent()).setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        ((MainActivity)ctx).setCMD(ECUtype > 1 ? CANcmd : ECUcmd);
      }
    });
    ((MainActivity)getActivity()).setCMD(new byte[0]);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Once OK has been pressed, polling starts again on return, as onPause cleared it.
    if (btnOK.getVisibility() == View.GONE)
      ((MainActivity)ctx).setCMD(ECUtype > 1 ? CANcmd : ECUcmd);
  }

  /**
   * An empty command keeps anything from being polled while the screen is paused.
   */
  @Override
  public void onPause() {
    super.onPause();
    ((MainActivity)getActivity()).setCMD(new byte[0]);
  }

  /**
   * Takes a reply string of hex characters. Each entry's location is a character offset into it,
   * and a multi-byte entry spans size*2 characters.
   */
  public void update(String str) {
    // the reply length tells which part of ecuData it carries
    // Short replies carry the entries from 50 up and return without a refresh; long replies carry
    // entries from 0 and trigger one redraw.
    switch (str.length()) {
      // For example, 36 characters decode entries 50 to 66, the QK tail, and 150 decodes entries 0
      // to 58, the whole QS table.
      case 22:
        decodeData(str, 50, 57);
        return;
      case 26:
        decodeData(str, 50, 58);
        return;
      case 36:
        decodeData(str, 50, 67);
        return;
      case 124:
        decodeData(str, 0, 50);
        break;
      case 144:
        decodeData(str, 0, 57);
        break;
      case 150:
        decodeData(str, 0, 59);
        break;
      default:
        return;
    }
    // The adapter refresh is posted to the UI thread through runOnUiThread. Before OK it refreshes
    // the checkbox list.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
      }
    });
  }

  /**
   * Rewrites the "value" of entries start to end-1 from str. The caller's length check must cover
   * each entry's location span, or substring throws.
   */
  private void decodeData(String str, int start, int end) {
    for (int i = start; i < end; i++) {
      Map<String,Object> entry = ecuData.get(i);
      int location  = (Integer)entry.get("location");
      double size   = (Double)entry.get("size");

      // A size below 1 names a bit: 0.3 gives (int)3-1 = 2, mask 4. Byte "0C" is 12, and 12 & 4
      // gives "1".
      if (size < 1) { // binary
        String value = str.substring(location, location+2);
        int bit = (int)(size*10)-1;
        if (bit < 8) {
          value = (Integer.valueOf(value, 16) & (1<<bit)) > 0 ? "1" : "0";
        }
        entry.put("value", value);
      } else {
        // (int)size truncates before doubling, so size 2.1 at location 10 takes substring(10,14).
        entry.put("value", str.substring(location, location+(int)size*2));
      }
      ecuData.set(i, entry);
    }
  }
}
