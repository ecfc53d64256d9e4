/*
 * Robolectric tests that drive the app through Phone, using scripted step strings such as "tap
 * btnMenu1" and letting time pass with pass(ms). keihin saves an adapter address, connects to a
 * simulated Keihin ECU set up by key=value inputs, and returns once the connection has settled.
 * The helpers shown, text, rows and charts then read what the current fragment displays. record
 * walks from the menu through the chart screen to a stored recording and returns its id, which the
 * history test reuses. The tests cover the ECU information, diagnostics polling, trouble codes and
 * the reset frame, chart recording, history, Yamaha screens, frame length checks and the Room
 * grouping of recordings.
 */
package com.minonex.liao.kline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.minonex.liao.db.AppDatabase;
import com.minonex.liao.db.History;
import com.minonex.liao.kline2.fragment.ExHistory;
import com.minonex.liao.kline2.fragment.KeihinChart;
import com.minonex.liao.kline2.fragment.KeihinDiagnostic;
import com.minonex.liao.kline2.fragment.YamahaDiagnostic;
import com.minonex.liao.kline2.fragment.YamahaTroubleCode;
import com.minonex.liao.module.ECU;
import com.minonex.liao.module.HistoryFile;
import com.minonex.liao.standin.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class KeihinTest {
    /** Connects to a Keihin ECU (address 0x11 unless given) with these inputs and waits for its information. */
    static Phone keihin(String inputs) throws Exception {
        // The saved bleDevice address is what lets btnConnect be tapped; StartTest shows the
        // button stays hidden without one.
        ConnectTest.prefs().edit().putString("bleDevice", ConnectTest.ADDRESS).commit();
        Phone phone = new Phone().start();
        // Several ECU values go in one string after "ecu keihin", e.g. "rpm=3000 battery=12.6".
        phone.step("ecu keihin " + inputs);
        phone.step("tap btnConnect");
        phone.step("dialog 1");
        phone.pass(1500);
        return phone;
    }

    /** Ends the session a test leaves running, so its watchdog cannot reach the next test's screen. */
    @After
    public void endSession() {
        ECU.disCommunication();
    }

    static Fragment shown(Phone phone) {
        // Takes the first fragment in the manager, so it expects exactly one screen to be shown;
        // with no fragment, get(0) throws.
        return phone.activity.getSupportFragmentManager().getFragments().get(0);
    }

    static String text(Phone phone, int id) {
        // The cast fails with ClassCastException if the id is not a TextView.
        return ((TextView) phone.activity.findViewById(id)).getText().toString();
    }

    /** The items of the shown list listViewData. */
    static List<Object> rows(Phone phone) {
        ListView list = (ListView) phone.view("listViewData");
        List<Object> rows = new java.util.ArrayList<>();
        // Items are read through the adapter, so rows that are not laid out on screen are still
        // returned: maps for diagnostics, strings for trouble codes.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    /** The charts that show and hold data. */
    static List<LineChart> charts(Phone phone) {
        ViewGroup root = (ViewGroup) shown(phone).getView();
        // Only charts that are visible and hold data count, so the list size equals the number of
        // series on show, e.g. five after a full selection.
        return Arrays.asList(R.id.chartView0, R.id.chartView1, R.id.chartView2, R.id.chartView3, R.id.chartView4).stream()
                .map(id -> (LineChart) root.findViewById(id))
                .filter(c -> c.getVisibility() == View.VISIBLE && c.getData() != null).collect(Collectors.toList());
    }

    /** Chart → pick the rows → OK → record → Stop; returns the recording's id. */
    static String record(Phone phone, int... rows) throws Exception {
        phone.step("tap btnMenu1");
        phone.step("tap btnChart");
        // Each index toggles one value in listViewSelect; a sixth pick is refused with the
        // chartMAX toast.
        for (int row : rows) phone.step("row listViewSelect " + row);
        phone.step("tap btnOK");
        // One second lets at least one keep-alive round deliver samples before Stop.
        phone.pass(1000);
        phone.step("tap btnOK");
        // Stop must have replaced the chart with ExHistory, otherwise this cast fails.
        return ((ExHistory) shown(phone)).getArguments().getString("historyId");
    }

    @Test
    public void menuShowsTheEcuInformationAndHidesMenus346() throws Exception {
        // The five fields appear as "Label: value" lines in a fixed order.
        Phone phone = keihin("diagnosisNumber=0123456789ABCDEF softwareVersion=V12 diagnosisVersion=D1 type=TYPEA name=NAMEB");
        assertEquals("Diagnosis number: 0123456789ABCDEF\nSoftware version: V12\nDiagnosis version: D1\nType: TYPEA\nName: NAMEB",
                text(phone, R.id.txtInfo));
        // On a Keihin connection, menus 3, 4 and 6 must be gone, not just invisible.
        for (int id : new int[]{R.id.btnMenu3, R.id.btnMenu4, R.id.btnMenu6}) {
            assertEquals(View.GONE, phone.activity.findViewById(id).getVisibility());
        }
    }

    // The keep-alive loop takes a screen's request at its next round, up to a second later.
    @Test
    public void diagnosticsListsTheDecodedValuesWithTheUpdateTime() throws Exception {
        Phone phone = keihin("rpm=3000 battery=12.6");
        phone.step("tap btnMenu1");
        phone.pass(1000);
        // Values are formatted with two decimals and their unit: rpm=3000 gives "3000.00 rpm" and
        // battery=12.6 gives "12.60 V".
        assertTrue(rows(phone).containsAll(Arrays.asList(
                java.util.Map.of("title", "Engine speed", "value", "3000.00 rpm"),
                java.util.Map.of("title", "Battery voltage", "value", "12.60 V"))));
        // The message is a stopwatch sign followed by HH:mm:ss.SSS.
        assertTrue(text(phone, R.id.txtMessage).matches("⏱ \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        // Polling goes on after the screen is paused and resumed.
        phone.controller.pause().resume();
        // The new value is read only if polling restarted, because 1.5 s covers more than one
        // keep-alive round.
        phone.adapter.ecu.set("rpm", "4000");
        phone.pass(1500);
        assertTrue(rows(phone).contains(java.util.Map.of("title", "Engine speed", "value", "4000.00 rpm")));
    }

    @Test
    public void troubleCodesListTheStoredCodesClearEmptiesThemResetIsSent() throws Exception {
        Phone phone = keihin("dtc=0105,0A20");
        phone.step("tap btnMenu2");
        phone.pass(1000);
        // Codes are listed as strings in the order the ECU gave them.
        assertEquals(Arrays.asList("0105", "0A20"), rows(phone));
        assertTrue(text(phone, R.id.txtMessage).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        phone.step("tap btnClear");
        // After clearing, the list holds a single placeholder row.
        assertEquals(Arrays.asList("No trouble codes"), rows(phone));
        phone.step("tap btnReset");
        // The frame is 80, target 11, source F5, length 02, data 11 01, then the checksum. The
        // checksum is the low byte of the sum: 0x80+0x11+0xF5+0x02+0x11+0x01 = 0x19A, giving 9A.
        byte[] reset = {(byte) 0x80, 0x11, (byte) 0xF5, 0x02, 0x11, 0x01, (byte) 0x9A};
        assertTrue(phone.adapter.frames.stream().anyMatch(f -> Arrays.equals(f, reset)));
    }

    @Test
    public void chartRecordsUpToFiveValuesAndStopOpensTheRecording() throws Exception {
        Phone phone = keihin("rpm=3000");
        // Six rows are picked: the first five are accepted and row 5, the sixth, brings the
        // chartMAX toast.
        String id = record(phone, 0, 2, 3, 4, 8, 5);
        assertEquals(phone.activity.getString(R.string.chartMAX), ShadowToast.getTextOfLatestToast());
        List<History> rows = AppDatabase.getHistoryDao().fetchById(id);
        // More than one row shows that sampling went on during the one-second wait.
        assertTrue(rows.size() >= 2);
        // The stored JSON keeps resource key names for title and unit and a value without its
        // unit, not the display strings.
        assertTrue(rows.get(0).getData().contains("\"title\":\"engine_speed_title\",\"unit\":\"engine_speed_unit\",\"value\":\"3000.00\",\"checked\":true"));
        assertEquals(5, charts(phone).size());
        // Each stored row gives one chart entry.
        assertEquals(rows.size(), charts(phone).get(0).getData().getEntryCount());
        assertTrue(phone.screen().contains("3000.00 rpm"));
        // A row tap in the values table toggles its series; a sixth series is refused.
        phone.step("row listViewData 5");
        assertEquals(phone.activity.getString(R.string.chartMAX), ShadowToast.getTextOfLatestToast());
        // Row 0 is already charted, so this tap removes it and leaves four series.
        phone.step("row listViewData 0");
        assertEquals(4, charts(phone).size());
        // Close goes back to a menu with the adapter's text.
        phone.step("tap btnClose");
        assertTrue(shown(phone) instanceof FragmentMenu);
        assertEquals(ConnectTest.ADDRESS + "\nConnected. K_LINE (Ver1.0)[RF-KL]", ConnectTest.info(phone));
    }

    @Test
    public void historyListsTheRecordingByDateAndOpensItsCharts() throws Exception {
        Phone phone = keihin("rpm=3000");
        String id = record(phone, 0);
        // The first close goes back to the menu, as in the chart test; the second leaves the menu
        // for the screen with btnHistory.
        phone.step("tap btnClose");
        phone.step("tap btnClose");
        phone.step("tap btnHistory");
        HistoryFile file = AppDatabase.getHistoryDao().fetchHistoryFile(id);
        // History titles are the recording's timestamp in ECU's date format.
        String date = ECU.Companion.getDateFormat().format(new Date(file.getTimestamp()));
        ListView list = (ListView) phone.view("listViewData");
        assertEquals(date, ((Item) list.getAdapter().getItem(0)).getTitle());
        phone.step("row listViewData 0");
        assertEquals(id, ((ExHistory) shown(phone)).getArguments().getString("historyId"));
        // When a recording is opened from history, the info line shows the date and manufacturer
        // instead of the adapter status.
        assertEquals(date + "\n" + file.getManufacturer(), ConnectTest.info(phone));
        assertEquals(1, charts(phone).size());
        assertEquals(AppDatabase.getHistoryDao().fetchById(id).size(), charts(phone).get(0).getData().getEntryCount());
        phone.step("tap btnClose");
        // Closing a recording opened from history leaves no fragment and hides btnClose.
        assertTrue(phone.activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(View.GONE, phone.activity.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void yamahaScreensOpenAndTheSessionEndsInTheAliveTimeout() throws Exception {
        Phone phone = ConnectTest.connect("2");
        phone.step("tap btnMenu2");
        assertTrue(shown(phone) instanceof YamahaTroubleCode);
        phone.step("tap btnClose");
        phone.step("tap btnMenu1");
        assertTrue(shown(phone) instanceof YamahaDiagnostic);
        // A buffer holding the echo and a reply header but no data yet is kept waiting.
        ((YamahaDiagnostic) shown(phone)).update("8210F02101A405F01061");
        // 4.5 s without a complete reply is enough for the alive-timeout text to replace the info
        // line.
        phone.pass(4500);
        assertEquals(phone.activity.getString(R.string.alive_timeout), ConnectTest.info(phone));
    }

    /** 80 F5 11, the length byte, 61 10, the data bytes (rpm 3000 in bytes 1-2) and the checksum. */
    static String frame(int length, int dataBytes) {
        // frame(0x1F, 29) declares 31 bytes, which is 2 for 61 10 plus 29 data bytes, so it agrees
        // with its data. frame(0x1A, 29) declares 26 and does not. The trailing byte is always 00.
        StringBuilder s = new StringBuilder(String.format("80F511%02X6110", length));
        for (int i = 0; i < dataBytes; i++) s.append(i == 1 ? "02" : i == 2 ? "58" : "00");
        return s.append("00").toString();
    }

    @Test
    public void framesWhoseDataDisagreesWithTheirLengthAreDropped() throws Exception {
        // Clears the shared static ECU so the fragments start without a connection.
        ECU.ecu = null;
        Phone phone = new Phone().start();
        KeihinDiagnostic diagnostic = new KeihinDiagnostic((byte) 0x11);
        // switchFragment takes a View whose tag is the fragment to show.
        View tag = new View(phone.activity);
        tag.setTag(diagnostic);
        phone.activity.switchFragment(tag);
        phone.pass(100);
        ListView list = (ListView) phone.view("listViewData");
        // Declares 26 bytes but carries 31, so the list must stay empty.
        diagnostic.update(frame(0x1A, 29));
        phone.pass(100);
        assertEquals(0, list.getAdapter().getCount());
        diagnostic.update(frame(0x1F, 29));
        phone.pass(100);
        assertEquals("3000.00 rpm", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("value"));

        KeihinChart chart = new KeihinChart((byte) 0x11);
        tag.setTag(chart);
        phone.activity.switchFragment(tag);
        phone.pass(100);
        // Rows stored under the id "" are counted before and after each update to see whether that
        // frame was saved.
        int before = AppDatabase.getHistoryDao().fetchById("").size();
        // For the chart, 0x1F over 24 data bytes disagrees with its length and 0x1A (2 + 24 = 26)
        // agrees, the reverse of the diagnostic case.
        chart.update(frame(0x1F, 24));
        assertEquals(before, AppDatabase.getHistoryDao().fetchById("").size());
        chart.update(frame(0x1A, 24));
        assertEquals(before + 1, AppDatabase.getHistoryDao().fetchById("").size());
    }

    @Test
    public void roomRowsAreGroupedPerRecordingDatedByTheirFirstRow() {
        for (long t : new long[]{300, 100, 200}) AppDatabase.getHistoryDao().insert(new History(t, "A", "K1", "[]"));
        AppDatabase.getHistoryDao().insert(new History(400, "B", "K1", "[]"));
        AppDatabase.getHistoryDao().insert(new History(200, "B", "K1", "[]"));
        // Keeping only manufacturer K1 isolates these rows. A keeps 300 and 100, so it is dated
        // 100; B has 400 and 200, so it is dated 200.
        List<HistoryFile> files = AppDatabase.getHistoryDao().listHistory().stream()
                .filter(f -> f.getManufacturer().equals("K1")).collect(Collectors.toList());
        // 200 was written twice: the later row replaced the first.
        assertEquals(Arrays.asList(new HistoryFile(100, "A", "K1"), new HistoryFile(200, "B", "K1")), files);
    }
}
