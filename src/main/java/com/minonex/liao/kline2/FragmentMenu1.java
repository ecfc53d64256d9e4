/*
 * Abstract base for a data screen. Subclasses implement update to fill listView from a response
 * string and call updateDate to stamp the time. The chart button sends an empty command before
 * switching to the chart fragment from ECU.
 */
package com.minonex.liao.kline2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.minonex.liao.module.ECU;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FragmentMenu1 extends Fragment {
    protected ListView listView;

    private TextView txtMessage;
    /**
     * Created in onCreate with Locale.ROOT, so times such as 14:03:27.512 format the same on every
     * device.
     */
    private SimpleDateFormat sdf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().addCallback(
                    this,  // LifecycleOwner
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            // Back presses are consumed and ignored
                        }
                    }
            );

        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Menu1", "onCreatedView");
        return inflater.inflate(R.layout.layout_menu1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtMessage = view.findViewById(R.id.txtMessage);

        // Protected so subclasses can fill it; null until onViewCreated.
        listView = view.findViewById(R.id.listViewData);

        Button btnChart = view.findViewById(R.id.btnChart);
        btnChart.setTag(ECU.chartFragment());

        // The empty command is set before switching; the clicked button's tag holds the chart
        // fragment.
        btnChart.setOnClickListener(v -> {
            ((MainActivity) getActivity()).setCMD(new byte[0]);
            ((MainActivity) getActivity()).switchFragment(v);
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Clears the previous update time whenever the screen returns.
        txtMessage.setText("");
    }

    /**
     * Each subclass decides how one response string is parsed and shown.
     */
    abstract public void update(String response);

    /**
     * Depends on txtMessage from onViewCreated, so call it only once the view exists.
     */
    protected void updateDate() {
        String updateTime = sdf.format(new Date());
        txtMessage.setText(getString(R.string.updateTime, updateTime));
    }
}
