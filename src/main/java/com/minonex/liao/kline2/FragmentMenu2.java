/*
 * Abstract base for a trouble-code screen, like FragmentMenu1: subclasses fill listView from a
 * response in update and stamp txtMessage with sdf. Clear calls clearTroubleCode and Reset calls
 * resetAll.
 */
package com.minonex.liao.kline2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class FragmentMenu2 extends Fragment {
    protected ListView listView;

    protected TextView txtMessage;

    protected SimpleDateFormat sdf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Back presses are consumed and ignored
                }
            });
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_menu2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtMessage = view.findViewById(R.id.txtMessage);
        listView = view.findViewById(R.id.listViewData);
        view.findViewById(R.id.btnClear).setOnClickListener(v -> clearTroubleCode());
        view.findViewById(R.id.btnReset).setOnClickListener(v -> resetAll());
    }

    /**
     * Each subclass decides how one response string is parsed and shown.
     */
    abstract public void update(String response);

    abstract protected void clearTroubleCode();

    abstract protected void resetAll();
}
