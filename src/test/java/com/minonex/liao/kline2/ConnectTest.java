/*
 * Robolectric tests of connecting to the adapter: each test builds a Phone, drives it with steps
 * such as taps, dialog picks and QR input, lets time pass, and checks the info text, the screen in
 * front and the saved preferences. connect first saves the adapter address so Connect can be
 * tapped at once, applies adapter inputs given as key=value pairs, then taps Connect and picks the
 * ECU type by its dialog item. All tests share the preferences file that prefs() opens.
 */
package com.minonex.liao.kline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.minonex.liao.standin.KeihinEcu;
import com.minonex.liao.standin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Also used by ContinentalTest to seed the saved adapter.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    static SharedPreferences prefs() {
        // The app saves the scanned address in this file, so the tests seed it and read back here
        // what the app stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RFECU APP 2.5", 0);
    }

    static String info(Phone phone) {
        return ((TextView) phone.activity.findViewById(R.id.textViewInfo)).getText().toString();
    }

    /** Starts with the adapter's address saved and these adapter inputs, taps Connect and picks the ECU type. */
    static Phone connect(String ecuType, String... adapter) throws Exception {
        prefs().edit().putString("bleDevice", ADDRESS).commit();
        Phone phone = new Phone().start();
        // "name=OTHER" gives key name and value OTHER; a value holding another "=" would keep only
        // the part before it.
        for (String input : adapter) phone.adapter.set(input.split("=")[0], input.split("=")[1]);
        phone.step("tap btnConnect");
        phone.step("dialog " + ecuType);
        return phone;
    }

    @Test
    public void qrCodeWithTheAdapterAddressSavesItAndConnects() throws Exception {
        Phone phone = new Phone().start();
        phone.step("tap btnQRcode");
        phone.step("qr 00:11:22:33:44:aa");
        // The lower-case address from the code is saved upper-cased, and Connect becomes visible.
        assertEquals("00:11:22:33:44:AA", prefs().getString("bleDevice", null));
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.btnConnect).getVisibility());
        // After a good scan the ECU type choice is offered with Keihin among its items.
        assertTrue(phone.screen().contains("[item] Keihin"));
    }

    @Test
    public void qrCodeThatIsNoAddressDoesNothing() throws Exception {
        Phone phone = new Phone().start();
        phone.step("tap btnQRcode");
        phone.step("qr https://example.com");
        // A code that is not an address saves nothing and the scan screen stays first, so scanning
        // goes on.
        assertNull(prefs().getString("bleDevice", null));
        assertTrue(phone.activity.getSupportFragmentManager().getFragments().get(0) instanceof FragmentScan);
    }

    @Test
    public void handshakeReachesTheMenuAndCloseEndsTheSession() throws Exception {
        Phone phone = connect("1");
        // The info text is the address on one line, then the adapter's connected message.
        assertEquals(ADDRESS + "\nConnected. K_LINE (Ver1.0)[RF-KL]", info(phone));
        assertTrue(phone.activity.getSupportFragmentManager().getFragments().get(0) instanceof FragmentMenu);
        // ECU.communication() ran: the Keihin fast init went out on the K-line.
        assertEquals((byte) 0x81, phone.adapter.frames.get(0)[0]);

        // Calibration is seeded only to show that Close removes the saved ECU data and clears the
        // info text.
        prefs().edit().putString("Calibration", "x").commit();
        phone.step("tap btnClose");
        assertFalse(prefs().contains("Calibration"));
        assertEquals("", info(phone));
    }

    @Test
    public void adapterThatIsNotKLineIsRefused() throws Exception {
        Phone phone = connect("1", "name=OTHER");
        assertEquals("not K_LINE.", info(phone));
        // The refusal still leaves Close visible so the session can be ended.
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void noAdapterInRangeFailsAfterTenSeconds() throws Exception {
        Phone phone = connect("1", "present=no");
        assertEquals(ADDRESS + "\nConnecting...", info(phone));
        // Ten seconds pass with no adapter found before the failure is shown.
        phone.pass(10000);
        assertEquals("Connect fail.", info(phone));
    }

    @Test
    public void silentKeihinEcuEndsInTheAliveTimeout() throws Exception {
        Phone phone = connect("1");
        // With the ECU never answering, 5500 ms of silence ends the session with the alive_timeout
        // text.
        phone.pass(5500);
        assertEquals(phone.activity.getString(R.string.alive_timeout), info(phone));
    }
}
