/*
 * Shows the main menu. Each button's tag holds the fragment to open, and a click hands the button
 * to MainActivity.switchFragment. Once ECU info is loaded, the progress layout is hidden and the
 * info text is shown. For ECUs that are not modifiable, menus 3 and 4 are hidden and menu 6 is
 * shown only for a ContinentalKline ECU. This runs on each "ecu_info" event and on every resume,
 * so it applies whether the info arrives before or after the menu appears.
 */
package com.minonex.liao.kline2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.minonex.liao.module.ContinentalKline;
import com.minonex.liao.module.ECU;

public class FragmentMenu extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Registered with this fragment as owner, so back presses are swallowed only while it
            // is active.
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


        // The payload is ignored; the event only triggers a re-read of ECU state, and delivery
        // stops with this fragment's lifecycle.
        LiveEventBus.get("ecu_info", String.class)
                .observe(this, (@NonNull String version) -> handleECUInfo());
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_menu, container, false);
        View.OnClickListener onClickListener = v -> {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).switchFragment(v);
            }
        };
        // Fragment instances are created once per view inflation and reused on repeated taps.
        view.findViewById(R.id.btnMenu1).setTag(ECU.diagnosticFragment());
        view.findViewById(R.id.btnMenu1).setOnClickListener(onClickListener);
        view.findViewById(R.id.btnMenu2).setTag(ECU.troubleCodeFragment());
        view.findViewById(R.id.btnMenu2).setOnClickListener(onClickListener);
        view.findViewById(R.id.btnMenu3).setTag(new FragmentMenu3());
        view.findViewById(R.id.btnMenu3).setOnClickListener(onClickListener);
        view.findViewById(R.id.btnMenu4).setTag(new FragmentMenu4());
        view.findViewById(R.id.btnMenu4).setOnClickListener(onClickListener);
        view.findViewById(R.id.btnMenu6).setTag(new FragmentMenu6());
        view.findViewById(R.id.btnMenu6).setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleECUInfo();
    }

    /**
     * Views are found through the activity. It returns without change when detached or before ECU
     * info has loaded.
     */
    private  void handleECUInfo(){
        Activity activity = getActivity();
        if(activity == null) return;

        if (!ECU.loadedECUInfo()) return;

        activity.findViewById(R.id.ProgressLayout).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.txtInfo)).setText(ECU.getECUInfo());
        // Built again now that the ECU has answered, so they use the address it answered on.
        activity.findViewById(R.id.btnMenu1).setTag(ECU.diagnosticFragment());
        activity.findViewById(R.id.btnMenu2).setTag(ECU.troubleCodeFragment());

        // Modifiable ECUs keep every button as laid out.
        if (ECU.isModifiable()) return;

        activity.findViewById(R.id.btnMenu3).setVisibility(View.GONE);
        activity.findViewById(R.id.btnMenu4).setVisibility(View.GONE);
        if (ECU.ecu instanceof ContinentalKline) {
            activity.findViewById(R.id.btnMenu6).setVisibility(View.VISIBLE);
        } else {
            activity.findViewById(R.id.btnMenu6).setVisibility(View.GONE);
        }
    }
}
