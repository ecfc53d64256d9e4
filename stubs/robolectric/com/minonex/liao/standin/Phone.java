/*
 * The start: the phone's screen and touch, run inside Robolectric (Android's stand-in host). It
 * starts RFECUApp and MainActivity as Android does, on a phone with Bluetooth on, location on and
 * the app's permissions granted, then runs a short script of what a user does, one step per line
 * (or separated by ';'), printing the visible texts after each step and saving a PNG screenshot of
 * each step under target/phone/. Steps:
 *   tap ID | longpress ID | type ID TEXT | row LISTID N | longrow LISTID N | dialog N|ok|cancel
 *   page PAGERID N | seek ID N | wait MS | back | qr TEXT
 *   adapter KEY=VALUE...   (address, name, version, model, variant=cypress|nordic, present, mtu)
 *   ecu KIND KEY=VALUE...  (KIND keihin or continental; then the ECU's own inputs)
 * Run: mvn -q test -Dtest=Phone -Dscript="tap btnDictionary; back"
 */
package com.minonex.liao.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.minonex.liao.db.AppDatabase;
import com.minonex.liao.kline2.MainActivity;
import com.minonex.liao.module.ECU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    public final KLineAdapter adapter = new KLineAdapter();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final Set<SurfaceHolder> created = new HashSet<>();
    private int toasts;
    private final List<Throwable> failures = new ArrayList<>();

    public Phone() {
        freshProcess();
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        if (new File(script).isFile()) script = new String(Files.readAllBytes(new File(script).toPath()));
        start();
        print("start");
        int n = 0;
        screenshot(new File("target/phone/step-00.png"));
        for (String step : script.split("[;\n]")) {
            if (step.trim().isEmpty() || step.trim().startsWith("#")) continue;
            try {
                step(step.trim());
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("(step not done: " + e.getMessage() + ")");
            }
            print(step.trim());
            screenshot(new File("target/phone/step-" + String.format("%02d", ++n) + ".png"));
        }
    }

    /** Turns the phone on and starts the app to its main screen. */
    public Phone start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraStandIn.forget();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pass(200);
        return this;
    }

    /**
     * The JVM outlives one app run here, so what a new process would start without is reset: the
     * current ECU and the DAO that AppDatabase keeps from the database of an earlier run.
     */
    private static void freshProcess() {
        ECU.ecu = null;
        ECU.OBD_state_SRV = "";
        try {
            Field instance = AppDatabase.class.getDeclaredField("instance");
            Field delegate = AppDatabase.class.getDeclaredField("historyDao$delegate");
            instance.setAccessible(true);
            delegate.setAccessible(true);
            Object lazy = delegate.get(null);
            Field value = lazy.getClass().getDeclaredField("_value");
            value.setAccessible(true);
            value.set(lazy, ((AppDatabase) instance.get(null)).historyDao());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one script step. */
    public void step(String step) throws Exception {
        String[] w = step.split("\\s+", 3);
        switch (w[0]) {
            case "tap": view(w[1]).performClick(); break;
            case "longpress": view(w[1]).performLongClick(); break;
            case "type": ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "row": row(w[1], Integer.parseInt(w[2]), false); break;
            case "longrow": row(w[1], Integer.parseInt(w[2]), true); break;
            case "dialog": dialog(w[1]); break;
            case "page": ((ViewPager) view(w[1])).setCurrentItem(Integer.parseInt(w[2]), false); break;
            case "seek": seek((SeekBar) view(w[1]), Integer.parseInt(w[2])); break;
            case "wait": pass(Long.parseLong(w[1])); return;
            case "back": activity.getOnBackPressedDispatcher().onBackPressed(); break;
            case "qr":
                if (!CameraStandIn.show(w[1])) System.out.println("(no camera is previewing)");
                break;
            case "adapter": inputs(step, 1, adapter::set); break;
            case "ecu": ecu(w[1], step); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        pass(300);
    }

    private interface Input {
        void set(String key, String value);
    }

    private static void inputs(String step, int skip, Input input) {
        String[] w = step.split("\\s+");
        for (int i = skip; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            input.set(kv[0], kv.length > 1 ? kv[1] : "");
        }
    }

    private void ecu(String kind, String step) {
        if (kind.equals("keihin")) adapter.ecu = new KeihinEcu();
        else if (kind.equals("continental")) adapter.ecu = new ContinentalEcu();
        else {
            if (kind.equals("none")) adapter.ecu = null;
            else inputs(step, 1, adapter.ecu::set);
            return;
        }
        inputs(step, 2, adapter.ecu::set);
    }

    /** Lets app time pass: the main looper's clock and real time (for the app's IO threads) together. */
    public void pass(long ms) {
        for (long t = 0; t <= ms; t += 20) {
            adapter.tick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            surfaces(activity == null ? null : activity.getWindow().getDecorView(), null);
            try {
                Thread.sleep(t < ms ? 20 : 0);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!failures.isEmpty()) throw new AssertionError("app thread failed", failures.get(0));
    }

    /**
     * The screen makes each new SurfaceView's surface and gives it the view's size, as a phone's
     * compositor does, and shows what it posted where the view is on the screenshot, if one is taken.
     */
    private void surfaces(View v, Canvas screenshot) {
        if (v instanceof SurfaceView && v.isShown()) {
            SurfaceStandIn.Surface holder = (SurfaceStandIn.Surface) ((SurfaceView) v).getHolder();
            if (created.add(holder)) for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
            holder.resize(v.getWidth(), v.getHeight());
            Rect shown = new Rect();
            if (screenshot != null && v.getGlobalVisibleRect(shown)) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                screenshot.save();
                screenshot.clipRect(shown);
                holder.show(screenshot, at[0], at[1]);
                screenshot.restore();
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) surfaces(((ViewGroup) v).getChildAt(i), screenshot);
        }
    }

    /** The shown view with that id name, searched on top of the screen first (a dialog, then the activity). */
    public View view(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + idName);
        View found = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) found = shown(dialog.getWindow().getDecorView(), id);
        if (found == null) found = shown(activity.getWindow().getDecorView(), id);
        if (found == null) throw new IllegalStateException("no shown view " + idName);
        return found;
    }

    private static View shown(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = shown(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void row(String listId, int position, boolean longPress) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(position, null, list);
        long id = list.getAdapter().getItemId(position);
        View own = touched(row, longPress);
        if (own != null) {
            if (longPress) own.performLongClick(); else own.performClick();
        } else if (!longPress) {
            list.performItemClick(row, position, id);
        } else if (list.getOnItemLongClickListener() != null) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        }
    }

    /** The view in a row that takes the touch itself (a button in the row), or null. */
    private static View touched(View v, boolean longPress) {
        if (longPress ? v.isLongClickable() : v.hasOnClickListeners()) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = touched(((ViewGroup) v).getChildAt(i), longPress);
            if (f != null) return f;
        }
        return null;
    }

    private void dialog(String which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog shows");
        if (which.equals("ok")) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        else if (which.equals("cancel")) dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        else ((ShadowAlertDialog) Shadow.extract(dialog)).clickOnItem(Integer.parseInt(which));
    }

    private static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
    }

    /** The texts a user sees now: toasts since the last look, a dialog on top, then the activity. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (shown.size() > toasts) lines.add("[toast] " + ShadowToast.getTextOfLatestToast());
        toasts = shown.size();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog d = Shadow.extract(dialog);
            lines.add("[dialog] " + (d.getTitle() == null ? "" : d.getTitle()) + (d.getMessage() == null ? "" : d.getMessage()));
            if (dialog.getListView() != null && d.getItems() != null) for (CharSequence item : d.getItems()) lines.add("[item] " + item);
            texts(dialog.getWindow().getDecorView(), lines);
        }
        texts(activity.getWindow().getDecorView(), lines);
        return lines;
    }

    private static void texts(View v, List<String> lines) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) lines.add(text.toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), lines);
        }
    }

    private void print(String step) {
        System.out.println("== " + step);
        for (String line : screen()) System.out.println("  " + line.replace("\n", "\n  "));
    }

    private void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        surfaces(root, canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
