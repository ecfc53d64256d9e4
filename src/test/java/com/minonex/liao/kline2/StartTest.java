/*
 * Robolectric tests of the start screen: what shows at launch, the version toast on a long press
 * of the title, the history button appearing only once a recording is stored, and the dictionary
 * button opening FragmentDTCSearch.
 */
package com.minonex.liao.kline2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.minonex.liao.db.AppDatabase;
import com.minonex.liao.db.History;
import com.minonex.liao.standin.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheMainScreenWithHistoryHidden() throws Exception {
        Phone phone = new Phone().start();
        assertTrue(phone.screen().containsAll(java.util.Arrays.asList("QR code", "Dictionary")));
        assertEquals(View.GONE, phone.activity.findViewById(R.id.btnHistory).getVisibility());
        // No adapter address is saved yet, so there is nothing to connect to.
        assertEquals(View.GONE, phone.activity.findViewById(R.id.btnConnect).getVisibility());

        phone.step("longpress textViewTitle");
        // The toast carries the version and build exactly as written here.
        assertEquals("Ver 2.6.2 build 265", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyButtonShowsOnceTheDatabaseHoldsARecording() {
        Phone phone = new Phone();
        // The row is inserted before start() so the screen finds a recording when it first lays
        // out.
        AppDatabase.getHistoryDao().insert(new History(1L, "1", "K", "[]"));
        phone.start();
        assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.btnHistory).getVisibility());
    }

    @Test
    public void dictionaryOpensItsScreen() throws Exception {
        Phone phone = new Phone().start();
        phone.step("tap btnDictionary");
        // The dictionary screen must be the first fragment in the manager.
        assertTrue(phone.activity.getSupportFragmentManager().getFragments().get(0) instanceof FragmentDTCSearch);
    }
}
