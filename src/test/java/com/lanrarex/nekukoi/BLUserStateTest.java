/*
 * Checks save data and end bookkeeping through a fresh BLUserState for each test. The first test
 * stores a save, reads it back field by field, resets it, then deletes it. The second test gains
 * ends, tickets and cleared casts in sequence and checks what each step reports and unlocks.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BLUserStateTest {

    BLUserState userState;

    @Before
    public void setUp() throws Exception {
        // Runs before the instance is fetched, so no state from another test reaches it.
        TestSupport.reset();
        userState = BLUserState.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void saveDataRoundTripsResetsAndSumsPointsPerTimeLine() {
        BLSaveData saveData = new BLSaveData("story.kita", 2);
        saveData.setChapterNo(8);
        saveData.setActNo(3, 9);
        saveData.addActHistory(3);
        saveData.setSceneTitle("第8話");
        saveData.addPointHistory(30, 7);
        saveData.addPointHistory(50, 7);
        saveData.addPointHistory(20, 12);
        assertEquals(70, saveData.point());
        userState.updateSaveData(saveData);

        BLSaveData loaded = userState.saveData("story.kita");
        assertTrue(userState.hasSaveData("story.kita"));
        assertEquals("story.kita", loaded.getIdentifier());
        assertEquals(2, loaded.getCastID());
        assertEquals(8, loaded.getChapterNo());
        assertEquals(9, loaded.getLineID());
        assertEquals("第8話", loaded.getSceneTitle());
        assertEquals(70, loaded.point());

        // reset clears progress and points but keeps the cast ID, which is final.
        loaded.reset();
        assertEquals(0, loaded.getLineID());
        assertEquals(0, loaded.point());
        assertEquals("", loaded.getSceneTitle());
        assertEquals(2, loaded.getCastID());

        userState.deleteSaveData("story.kita");
        assertNull(userState.saveData("story.kita"));
        // A null stored value decodes to null instead of throwing.
        assertNull(BLSaveData.decodeSaveDatas(null));
    }

    @Test
    public void endsGiveOneTicketACastAndThreeClearedCastsUnlockWashi() {
        assertFalse(userState.canPlay("washi"));
        assertTrue(userState.achieveEndID("kita_good"));
        // The same end a second time reports no new achievement.
        assertFalse(userState.achieveEndID("kita_good"));
        assertTrue(userState.achieveTicketWithEndID("kita_good"));
        assertTrue(userState.achieveEndID("kita_best"));
        // kita_best earns no second ticket, because kita_good already gave kita its one.
        assertFalse(userState.achieveTicketWithEndID("kita_best"));

        assertEquals("kita_good", userState.takeTicket());
        userState.useTicket("kita_good");
        // Once the only ticket is used, takeTicket returns "".
        assertEquals("", userState.takeTicket());

        userState.achieveEndID("kishi_normal");
        assertFalse(userState.canPlay("washi"));
        userState.achieveEndID("kuzu_best");
        // kita, kishi and kuzu each have one end, which counts as three cleared casts.
        assertEquals(3, userState.numberOfClearedCharacters());
        assertTrue(userState.canPlay("washi"));
    }
}
