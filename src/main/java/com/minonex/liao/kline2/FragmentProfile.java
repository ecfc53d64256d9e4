/*
 * Edits one stored profile across four pager pages plus a title field. The "Profile" argument is
 * split on tabs: field 0 is the profile's line index, fields 1–4 become the "Profile" arguments of
 * F0–F3, and field 5 is the title. Saving reads each child's "Profile" argument back, joins them
 * with the trimmed title by tabs, and either appends that line to the newline-separated "Profiles"
 * preference (index 0) or replaces the line at the index. It then commits and hands
 * MainActivity.switchFragment the button tagged with a new FragmentMenu3.
 */
package com.minonex.liao.kline2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class FragmentProfile extends Fragment {
    private ViewGroup dotView;
    private ViewPager viewPager;
    private View btnLeft, btnRight;
    /**
     * Tab-separated fields: index, four page strings and the title.
     */
    private String[] Profile;
    private EditText editTitle;
    /**
     * The same instances serve as pager pages and are read back when saving.
     */
    private FragmentF0 F0 = new FragmentF0();
    private FragmentF1 F1 = new FragmentF1();
    private FragmentF2 F2 = new FragmentF2();
    private FragmentF3 F3 = new FragmentF3();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.layout_profile, container, false);

        // Needs at least six tab-separated fields, or the Profile[5] read throws.
        Profile = getArguments().getString("Profile").split("\t");
        Bundle args = new Bundle();

        // Each child gets its own Bundle, so their arguments are independent.
        args.putString("Profile", Profile[1]);
        F0.setArguments(args);
        args = new Bundle();
        args.putString("Profile", Profile[2]);
        F1.setArguments(args);
        args = new Bundle();
        args.putString("Profile", Profile[3]);
        F2.setArguments(args);
        args = new Bundle();
        args.putString("Profile", Profile[4]);
        F3.setArguments(args);

        class PageAdapter extends FragmentPagerAdapter {
            private List<Fragment> fragmentList;

            public PageAdapter(FragmentManager fm) {
                super(fm);

                fragmentList = new ArrayList<>();
                fragmentList.add(F0);
                fragmentList.add(F1);
                fragmentList.add(F2);
                fragmentList.add(F3);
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
                // With four pages, right shows on pages 0–2 and left on pages 1–3. The four dots
                // match the four pages.
                btnRight.setVisibility(pos < 3 ? View.VISIBLE : View.INVISIBLE);
                btnLeft.setVisibility(pos > 0 ? View.VISIBLE : View.INVISIBLE);
                for (int i  = 0; i < 4; ++i) {
                    ((ImageView) dotView.getChildAt(i)).setImageResource(i == pos ? R.drawable.dot_white : R.drawable.dot_gray);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        btnLeft = fragView.findViewById(R.id.btn_left);
        btnRight = fragView.findViewById(R.id.btn_right);
        // Paging starts at 0, so only left is hidden at first.
        btnLeft.setVisibility(View.INVISIBLE);
        dotView = fragView.findViewById(R.id.dots);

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

        editTitle = fragView.findViewById(R.id.editTitle);
        editTitle.setText(Profile[5]);
        Button btnOK = fragView.findViewById(R.id.btnSave);
        // The tag holds the index text, and onClick replaces it before switching.
        btnOK.setTag(Profile[0]);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String title = editTitle.getText().toString().trim();
                // A blank title saves nothing and keeps the screen open.
                if (title.isEmpty()) {
                    return;
                }
                Activity ctx = getActivity();
                SharedPreferences settings = ctx.getSharedPreferences(BuildConfig.SharedPreferencesKey, Context.MODE_PRIVATE);
                String[] profileLines = settings.getString("Profiles", "").split("\n");
                int idx = Integer.valueOf(Profile[0]);
                String newPF = F0.getArguments().getString("Profile")+"\t"
                    +F1.getArguments().getString("Profile")+"\t"
                    +F2.getArguments().getString("Profile")+"\t"
                    +F3.getArguments().getString("Profile")+"\t"+title;
                if (idx == 0) {
                    newPF = TextUtils.join("\n", profileLines)+"\n"+newPF;
                } else {
                    // idx must be below the stored line count, or this assignment throws.
                    profileLines[idx] = newPF;
                    newPF = TextUtils.join("\n", profileLines);
                }
                // commit writes synchronously, so the next screen sees the saved profiles.
                settings.edit().putString("Profiles", newPF).commit();
                // switchFragment receives the view carrying the next fragment in its tag.
                v.setTag(new FragmentMenu3());
                ((MainActivity)ctx).switchFragment(v);
            }
        });
        return fragView;
    }
}
