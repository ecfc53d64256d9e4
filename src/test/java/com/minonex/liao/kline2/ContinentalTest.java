/*
 * Robolectric tests of the Continental screens against a test ECU whose name, kind, values and
 * faults are set by key=value inputs. connect picks Continental as dialog item 0 and lets 1200 ms
 * pass for the start-up exchange; the helpers then read what a screen shows or what went out on
 * the K-line. sent reduces each recorded frame to its service and local id, so tests can check the
 * order of requests, such as OBD PIDs cycling or profile pages going F3 to F0. History and
 * profiles are read back from the preferences that ConnectTest opens.
 */
package com.minonex.liao.kline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.minonex.liao.db.AppDatabase;
import com.minonex.liao.db.History;
import com.minonex.liao.kline2.fragment.ContinentalHistory;
import com.minonex.liao.standin.ContinentalEcu;
import com.minonex.liao.standin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContinentalTest {

    /** Connects with Continental chosen, the ECU stand-in given "key=value" inputs. */
    static Phone connect(String... inputs) throws Exception {
        ConnectTest.prefs().edit().putString("bleDevice", ConnectTest.ADDRESS).commit();
        Phone phone = new Phone().start();
        phone.adapter.ecu = new ContinentalEcu();
        for (String in : inputs) {
            // The split limit of 2 keeps any later "=" in the value; only "mtu" goes to the
            // adapter, every other key to the ECU.
            String[] kv = in.split("=", 2);
            if (kv[0].equals("mtu")) phone.adapter.set("mtu", kv[1]); else phone.adapter.ecu.set(kv[0], kv[1]);
        }
        phone.step("tap btnConnect");
        phone.step("dialog 0");
        // Time for fast init, identification and, for an OBD ECU, the PID bitmaps before the test
        // begins.
        phone.pass(1200);
        return phone;
    }

    static Fragment screen(Phone phone) {
        // The fragment in R.id.container is the screen in front.
        return phone.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static int shown(Phone phone, int id) {
        return phone.activity.findViewById(id).getVisibility();
    }

    /** The value a shown list gives beside a title, as drawn by its adapter. */
    static String value(Phone phone, String title) {
        ListView list = (ListView) phone.view("listViewData");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so its text is what the
            // adapter draws; null means no row has that title.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textListItem)).getText().toString()))
                return ((TextView) row.findViewById(R.id.textValue)).getText().toString();
        }
        return null;
    }

    /** The service and local id (or PID) of each frame sent on the K-line, as hex. */
    static List<String> sent(Phone phone) {
        List<String> out = new ArrayList<>();
        // Byte 3 is the service and byte 4 the local id or PID; a frame of five bytes or fewer has
        // none, so TesterPresent 81 11 F1 3E and its checksum gives "3E00". Negative bytes print
        // unsigned, so 0xF3 gives F3.
        for (byte[] f : phone.adapter.frames) out.add(String.format("%02X%02X", f[3], f.length > 5 ? f[4] : 0));
        return out;
    }

    /** A page of a pager screen (F0..F3 in FragmentMenu4 / FragmentProfile). */
    static View page(Fragment screen, int n) {
        // Pages are matched by class simple name; get() throws when that page fragment does not
        // exist.
        return screen.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getClass().getSimpleName().equals("FragmentF" + n)).findFirst().get().getView();
    }

    static String[] profiles() {
        // All profiles are one string, one profile a line; each line holds tab-separated parts
        // with the title last.
        return ConnectTest.prefs().getString("Profiles", "").split("\n");
    }

    @Test
    public void menuOfQkShowsNameCalibrationAndMenus3And4() throws Exception {
        // A name starting with QK makes the ECU modifiable, which shows menus 3 and 4 and hides
        // menu 6.
        Phone phone = connect("name=QK5678", "calibration=C1");
        assertEquals("Name: QK5678\nCalibration: C1", ((TextView) phone.activity.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(View.VISIBLE, shown(phone, R.id.btnMenu3));
        assertEquals(View.VISIBLE, shown(phone, R.id.btnMenu4));
        assertEquals(View.GONE, shown(phone, R.id.btnMenu6));
    }

    /** A name of no known kind has no parameter table: its screens open with empty lists. */
    @Test
    public void anEcuOfNoKnownKindOpensDiagnosticsAndChartWithEmptyLists() throws Exception {
        // A name of no known kind still polls for 500 ms, yet both lists stay empty.
        Phone phone = connect("name=XY1234");
        phone.step("tap btnMenu1");
        phone.pass(500);
        assertEquals(0, ((ListView) phone.view("listViewData")).getAdapter().getCount());
        phone.step("tap btnChart");
        assertEquals(0, ((ListView) phone.view("listViewSelect")).getAdapter().getCount());
    }

    @Test
    public void qsMenuAndDiagnosticsShowDecodedValues() throws Exception {
        // A QS ECU gets menu 6 only; 3000 shows as rpm, 128 as 50.2 % (128/255 of full scale), 125
        // as 12.5 V.
        Phone phone = connect("kind=QS", "name=QS1234", "QS39=3000", "QS52=128", "QS00=125");
        assertEquals(View.GONE, shown(phone, R.id.btnMenu3));
        assertEquals(View.GONE, shown(phone, R.id.btnMenu4));
        assertEquals(View.VISIBLE, shown(phone, R.id.btnMenu6));
        phone.step("tap btnMenu1");
        phone.pass(500);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        assertEquals("50.2 %", value(phone, "Accelerator position"));
        assertEquals("12.5 V", value(phone, "Battery voltage"));
    }

    /** A QK reply is two frames after the echo, here split over 20-byte notifications. */
    @Test
    public void qkDiagnosticsJoinFramesAcrossNotifications() throws Exception {
        // An MTU of 23 leaves 20 bytes a notification, so the echo and the two QK frames arrive in
        // pieces; checkData keeps its handled offset between pieces and the next request waits for
        // the second frame.
        Phone phone = connect("mtu=23", "name=QK5678", "QK39=3000", "QK56=150");
        phone.step("tap btnMenu1");
        phone.pass(500);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        assertEquals("150 rpm", value(phone, "Idle speed deviation"));
    }

    @Test
    public void obdDiagnosticsCycleThroughSupportedPids() throws Exception {
        // An OBD ECU refuses identification, so its name is OBD_ecu with an empty calibration and
        // its PIDs come from the 01 00 bitmap; 100 shows as 60 °C, 8000 as 2000 rpm and 50 as 50
        // km/h.
        Phone phone = connect("kind=OBD", "OBD05=100", "OBD0C=8000", "OBD0D=50");
        assertEquals("Name: OBD_ecu\nCalibration: ", ((TextView) phone.activity.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(View.VISIBLE, shown(phone, R.id.btnMenu6));
        phone.step("tap btnMenu1");
        phone.pass(1000);
        assertEquals("60 °C", value(phone, "Engine coolant temperature"));
        assertEquals("2000 rpm", value(phone, "Engine speed"));
        assertEquals("50 km/h", value(phone, "Vehicle speed"));
        List<String> s = sent(phone);
        // With three supported PIDs the saved index wraps, (2 + 1) % 3 = 0, so 0D is followed by
        // 05 again.
        assertEquals(List.of("0105", "010C", "010D", "0105"), s.subList(s.indexOf("0105"), s.indexOf("0105") + 4));
    }

    /** PIDs past 20 need the 01 20 bitmap; the bitmap PIDs themselves are never polled. */
    @Test
    public void obdPidsOfTheSecondBitmapArePolledToo() throws Exception {
        // PID 2F lies past 20, so the 01 00 reply sets its last bit and the 01 20 bitmap is read;
        // that one's last bit is clear, so 01 40 is never asked.
        Phone phone = connect("kind=OBD", "OBD0C=8000", "OBD2F=255");
        phone.step("tap btnMenu1");
        phone.pass(1200);
        List<String> s = sent(phone);
        assertTrue(s.containsAll(List.of("0100", "0120", "010C", "012F")));
        // 0120 is sent once, during start-up, as PIDSupported drops the bitmap PIDs 20, 40 and 60
        // from the polled list.
        assertFalse(s.contains("0140") || s.lastIndexOf("0120") != s.indexOf("0120"));
        // 255 is full scale, shown as 100.0 %.
        assertEquals("100.0 %", value(phone, "Fuel tank level"));
    }

    @Test
    public void repliesWithAWrongChecksumAreRefused() throws Exception {
        Phone phone = connect("kind=QS", "QS39=3000");
        phone.step("tap btnMenu1");
        phone.pass(500);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        // With wrong checksums every reply is dropped by checkData, so the new 4000 never shows;
        // once sums are right again it shows within 1500 ms.
        phone.adapter.ecu.set("sum", "wrong");
        phone.adapter.ecu.set("QS39", "4000");
        phone.pass(1500);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        phone.adapter.ecu.set("sum", "right");
        phone.pass(1500);
        assertEquals("4000 rpm", value(phone, "Engine speed"));
    }

    @Test
    public void chartRecordsAndStopSavesAHistoryThatIsDrawnAndListed() throws Exception {
        Phone phone = connect("kind=QS", "name=QS1234", "QS39=3000", "QS52=128");
        phone.step("tap btnMenu1");
        phone.step("tap btnChart");
        // The first two rows are picked, and OK starts the chart recording.
        phone.step("row listViewSelect 0");
        phone.step("row listViewSelect 1");
        phone.step("tap btnOK");
        phone.pass(800);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        phone.adapter.ecu.set("QS39", "4000");
        phone.pass(800);
        assertEquals("4000 rpm", value(phone, "Engine speed"));
        // A second OK stops recording, saves the history and opens it.
        phone.step("tap btnOK");
        assertTrue(screen(phone) instanceof ContinentalHistory);
        // History holds record names; each record is a string under its name that starts with the
        // ECU name, tab-separated.
        String name = ConnectTest.prefs().getStringSet("History", null).iterator().next();
        assertTrue(ConnectTest.prefs().getString(name, "").startsWith("QS1234\t0000\t"));
        ViewGroup pages = (ViewGroup) ((ViewGroup) phone.view("scrollView")).getChildAt(0);
        assertTrue(pages.getChildAt(0) instanceof ViewChart);
        // The opened history shows 0 rpm for Engine speed before the anchor is moved.
        assertEquals("0 rpm", value(phone, "Engine speed"));
        // Dragging the anchor moves it to a sample and shows that sample's values.
        View anchor = phone.view("anchor");
        long t = SystemClock.uptimeMillis();
        // A 55-pixel drag right moves the anchor to a sample, where Engine speed reads one of the
        // two recorded values.
        anchor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        anchor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 5, 0));
        anchor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 5, 0));
        phone.pass(100);
        assertNotEquals(0, anchor.getLeft());
        assertTrue(value(phone, "Engine speed").matches("[34]000 rpm"));

        // A Keihin entry is added so the history list holds two rows; two Close taps lead back to
        // the main menu.
        AppDatabase.getHistoryDao().insert(new History(1000L, "K1", "Keihin", ""));
        phone.step("tap btnClose");
        phone.step("tap btnClose");
        phone.step("tap btnHistory");
        ListView list = (ListView) phone.view("listViewData");
        assertEquals(2, list.getAdapter().getCount());
        phone.step("row listViewData 0");
        assertTrue(screen(phone) instanceof ContinentalHistory);
    }

    @Test
    public void qkChartTimesEachPairOfFramesOnceAndItsHistoryDrawsPagesAsHighAsTheChart() throws Exception {
        // Row 5 picks the one-bit item set to 1 beside engine speed.
        Phone phone = connect("kind=QK", "name=QK5678", "QK39=3000", "QK49=1");
        phone.step("tap btnMenu1");
        phone.step("tap btnChart");
        phone.step("row listViewSelect 0");
        phone.step("row listViewSelect 5");
        phone.step("tap btnOK");
        phone.pass(800);
        phone.adapter.ecu.set("QK39", "5000");
        phone.pass(800);
        phone.step("tap btnOK");
        assertTrue(screen(phone) instanceof ContinentalHistory);
        String name = ConnectTest.prefs().getStringSet("History", null).iterator().next();
        String[] record = ConnectTest.prefs().getString(name, "").split("\n");
        // ECU line, picks, two frames a sample, then one time a sample.
        assertEquals((record.length - 3) / 2, record[record.length - 1].split(",").length);
        View scrollView = phone.view("scrollView");
        ViewGroup pages = (ViewGroup) ((ViewGroup) scrollView).getChildAt(0);
        assertTrue(pages.getChildAt(0) instanceof ViewChart);
        // Every chart page is as tall as the scroll view.
        for (int i = 0; i < pages.getChildCount(); i++) assertEquals(scrollView.getHeight(), pages.getChildAt(i).getHeight());
        // The one-bit item O2 closed loop (set) is charted at the top of its range.
        java.lang.reflect.Field data = ContinentalHistory.class.getDeclaredField("data");
        data.setAccessible(true);
        // data is read by reflection; 1 is drawn at the top, as ViewChart places y at height minus
        // value times height.
        assertEquals(1f, ((float[][]) data.get(screen(phone)))[1][0], 0f);
    }

    @Test
    public void profileUploadSendsF3ToF0EachAfterItsAck() throws Exception {
        Phone phone = connect("name=QK5678");
        phone.step("tap btnMenu3");
        ListView list = (ListView) phone.view("listViewProfile");
        // The list starts with four profiles.
        assertEquals(4, list.getAdapter().getCount());
        // Row 1 uploads a profile; each page frame goes only after the ECU acks the one before,
        // and success ends in an OK toast.
        phone.step("row listViewProfile 1");
        phone.pass(1000);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        List<String> s = sent(phone);
        assertEquals(List.of("30F3", "30F2", "30F1", "30F0"), s.subList(s.indexOf("30F3"), s.indexOf("30F3") + 4));
    }

    /** A refused frame is not acked: the next one never goes, and after 9 s the upload times out. */
    @Test
    public void profileUploadWithoutTheLastAckTimesOut() throws Exception {
        // The ECU does not ack F2, so F1 never goes; at 8000 ms there is no TimeOut yet, at 9200
        // ms there is.
        Phone phone = connect("name=QK5678", "refuse=F2");
        phone.step("tap btnMenu3");
        phone.step("row listViewProfile 1");
        phone.pass(8000);
        assertNotEquals("TimeOut", ShadowToast.getTextOfLatestToast());
        phone.pass(1200);
        assertEquals("TimeOut", ShadowToast.getTextOfLatestToast());
        List<String> s = sent(phone);
        assertTrue(s.contains("30F3") && s.contains("30F2"));
        assertFalse(s.contains("30F1") || s.contains("30F0"));
    }

    @Test
    public void firstProfileRowOpensTheEditorAndSaveAddsAProfile() throws Exception {
        Phone phone = connect("name=QK5678");
        phone.step("tap btnMenu3");
        // Row 0 opens the editor; value 1 of page F0 is set to 10 and value 1 of page F3 to 0.
        phone.step("row listViewProfile 0");
        Fragment editor = screen(phone);
        assertTrue(editor instanceof FragmentProfile);
        View f0 = page(editor, 0);
        f0.findViewById(R.id.btnValue1).performClick();
        ((SeekBar) f0.findViewById(R.id.seekBar)).setProgress(10);
        phone.step("page viewPager 3");
        View f3 = page(editor, 3);
        f3.findViewById(R.id.btnValue1).performClick();
        ((SeekBar) f3.findViewById(R.id.seekBar)).setProgress(0);
        // The low TPS value stops at the high one, here 0.
        f3.findViewById(R.id.btnValue3).performClick();
        // The low TPS value is capped by the high one, so its seek bar max becomes 0.
        assertEquals(0, ((SeekBar) f3.findViewById(R.id.seekBar)).getMax());
        phone.step("type editTitle Mine");
        phone.step("tap btnSave");
        assertTrue(screen(phone) instanceof FragmentMenu3);
        String[] p = profiles();
        assertEquals(5, p.length);
        // The new profile is appended fifth, its F0 part starting with the 10 set here and its F3
        // part and title last.
        assertTrue(p[4].startsWith("10,95,126,"));
        assertTrue(p[4].endsWith("\t0,91,0,0\tMine"));
    }

    @Test
    public void longPressEditsInPlaceAndDeletesUntilTheDefaultsReturn() throws Exception {
        Phone phone = connect("name=QK5678");
        phone.step("tap btnMenu3");
        // A long press with ok edits in place, and the count stays four.
        phone.step("longrow listViewProfile 2");
        phone.step("dialog ok");
        phone.step("type editTitle Changed");
        phone.step("tap btnSave");
        assertEquals(4, profiles().length);
        assertTrue(profiles()[2].endsWith("\tChanged"));
        // Long press with cancel deletes: two deletes leave two profiles, and a third brings back
        // the four defaults.
        phone.step("longrow listViewProfile 1");
        phone.step("dialog cancel");
        phone.step("longrow listViewProfile 1");
        phone.step("dialog cancel");
        assertEquals(2, profiles().length);
        assertTrue(profiles()[1].endsWith("\tRace"));
        phone.step("longrow listViewProfile 1");
        phone.step("dialog cancel");
        assertEquals(4, profiles().length);
        assertTrue(profiles()[2].endsWith("\tEconomy"));
    }

    @Test
    public void parametersPollPickedValuesAndF0EditsHotKeysAndSubmits() throws Exception {
        Phone phone = connect("name=QK5678", "QK39=3000", "QK00=125");
        phone.step("tap btnMenu4");
        phone.step("row listViewSelect 0");
        // Rows 0 and 15 are picked, shown as 3000 rpm and, from 125, 12.5 V.
        phone.step("row listViewSelect 15");
        phone.step("tap btnOK");
        phone.pass(600);
        assertEquals("3000 rpm", value(phone, "Engine speed"));
        assertEquals("12.5 V", value(phone, "Battery voltage"));
        // Polling goes on after the screen is paused and resumed.
        phone.controller.pause().resume();
        phone.adapter.ecu.set("QK39", "4000");
        phone.pass(600);
        assertEquals("4000 rpm", value(phone, "Engine speed"));

        View f0 = page(screen(phone), 0);
        SeekBar seek = f0.findViewById(R.id.seekBar);
        TextView speed1 = f0.findViewById(R.id.btnValue1);
        speed1.performClick();
        // Progress 200 shows 6000; after the hot key restores progress 50, value 1 shows 3200.
        seek.setProgress(200);
        assertEquals("6000", speed1.getText().toString());
        seek.setProgress(50);
        f0.findViewById(R.id.btnValue2).performClick();
        // Value 2's seek bar max is 126 minus value 1, here 126 - 50.
        assertEquals(126 - 50, seek.getMax());
        // A long press saves the current values to f0HotKey1 and a tap restores them.
        f0.findViewById(R.id.btnHotKey1).performLongClick();
        assertTrue(ConnectTest.prefs().getString("f0HotKey1", "").startsWith("50,95,126,"));
        speed1.performClick();
        seek.setProgress(0);
        f0.findViewById(R.id.btnHotKey1).performClick();
        assertEquals("3200", speed1.getText().toString());
        // Cleared so the last frame recorded is the submit.
        phone.adapter.frames.clear();
        f0.findViewById(R.id.btnSubmit).performClick();
        phone.pass(400);
        byte[] f = phone.adapter.frames.get(phone.adapter.frames.size() - 1);
        // Submit sends service 30, local id F0 and 07, then the values 50 and 95.
        assertEquals("30F007", String.format("%02X%02X%02X", f[3], f[4], f[5]));
        assertEquals(50, f[6]);
        assertEquals(95, f[7]);
    }

    /** Menu 6 holds FragmentCO, whose TPS3 table is blank: OK shows the page and fails there. */
    @Test
    public void menu6PicksThenFailsInFragmentCoOnResume() throws Exception {
        Phone phone = connect("kind=QS");
        phone.step("tap btnMenu6");
        phone.step("row listViewSelect 0");
        ArrayIndexOutOfBoundsException e = assertThrows(ArrayIndexOutOfBoundsException.class, () -> phone.step("tap btnOK"));
        assertEquals("FragmentCO.java:onResume", e.getStackTrace()[0].getFileName() + ":" + e.getStackTrace()[0].getMethodName());
    }

    @Test
    public void chartAndMenu6RefuseASixthPick() throws Exception {
        Phone phone = connect("kind=QS");
        phone.step("tap btnMenu1");
        phone.step("tap btnChart");
        // The sixth pick is refused with the chartMAX toast and five rows stay checked.
        for (int i = 0; i < 6; i++) phone.step("row listViewSelect " + i);
        assertEquals(phone.activity.getString(R.string.chartMAX), ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((ListView) phone.view("listViewSelect")).getCheckedItemCount());
        phone.step("tap btnClose");
        phone.step("tap btnClose");
        phone.step("tap btnMenu6");
        // Reset so the check below sees only menu 6's toast.
        ShadowToast.reset();
        for (int i = 0; i < 6; i++) phone.step("row listViewSelect " + i);
        assertEquals(phone.activity.getString(R.string.chartMAX), ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((ListView) phone.view("listViewSelect")).getCheckedItemCount());
    }
}
