package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.lanrarex.nekukoi.database.DataBaseAdapter;
import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** StoryManager over the real story database (kita: chapter 1, 8 and three chapter 9s). */
@RunWith(RobolectricTestRunner.class)
public class StoryManagerTest {

    StoryManager storyManager;
    final int kita = BLCast.castID(BLCast.Cast.kita);

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        new DataBaseAdapter(RuntimeEnvironment.getApplication()).createDatabase();
        Util.getConfigSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Util.ConfigKey.language.toString(), "ja").commit();
        storyManager = StoryManager.getInstance(RuntimeEnvironment.getApplication());
        storyManager.loadTimelines(kita);
    }

    private BLMessage current() {
        return storyManager.getCurrentMessage();
    }

    @Test
    public void timelineLoadsInOrderAndTheCursorMovesAsItsCommentsSay() {
        List<Map<String, Integer>> timelines = storyManager.timelines;
        assertEquals(23, timelines.size());
        for (int i = 0; i < timelines.size(); i++) {
            assertEquals(i + 1, (int) timelines.get(i).get("time_line_id"));
        }
        assertNull(current());
        assertFalse(storyManager.movePrev());
        assertTrue(storyManager.moveNext());
        assertEquals("scene", current().getType());
        assertEquals(1, current().getChapterNo());
        assertEquals(kita, current().getCastID());

        // an act is found from the cursor on
        storyManager.moveToAct(3);
        assertEquals(3, current().getActNo());
        assertEquals(8, current().getChapterNo());
        assertEquals(5, current().getNextActNo());

        // chapter 9, good, begins with its scene
        storyManager.moveToChapter(14);
        assertEquals(14, current().getChapterID());
        assertEquals("scene", current().getType());

        // a saved choice resumes on the line before it
        storyManager.moveToTimeLine(7);
        storyManager.moveNext();
        assertEquals(6, current().getTimeLineID());
        storyManager.moveNext();
        assertEquals("choice", current().getType());
        assertEquals(50, storyManager.selectChoice(2));
        assertEquals(3, current().getActNo());

        // the last row stays put
        storyManager.moveToTimeLine(23);
        assertTrue(storyManager.moveNext());
        assertEquals("end", current().getType());
        assertFalse(storyManager.moveNext());
        assertEquals(23, current().getTimeLineID());

        storyManager.moveToTimeLine(0);
        assertNull(current());
    }

    @Test
    public void chapterLookupsFindTheRanksAndTheNextChapters() {
        assertEquals("", storyManager.rankOfChapter(11));
        assertEquals("good", storyManager.rankOfChapter(14));
        assertNull(storyManager.rankOfChapter(99));
        assertTrue(storyManager.hasNextStoryForChapter(11));
        assertTrue(storyManager.hasNextStoryForChapter(12));
        assertFalse(storyManager.hasNextStoryForChapter(15));
        assertEquals(15, storyManager.nextChapterIdForChapter(12, "best"));
        assertEquals(-1, storyManager.nextChapterIdForChapter(12, null));
        assertEquals(13, storyManager.chapterIdForCast(kita, 9, "normal"));
        assertEquals(-1, storyManager.chapterIdForCast(kita, 9, "great"));
        assertEquals("washi", storyManager.nicknameOfCast(BLCast.castID(BLCast.Cast.washi)));
        assertEquals("喜多嶋", storyManager.getCastTitle());
    }

    @Test
    public void historySkipsTitlesAndTheLanguageSwitchGivesTheOtherText() {
        storyManager.moveNext();
        storyManager.moveNext();
        BLMessage line = current();
        assertEquals("喜多嶋", line.getCharacterName());
        line.replaceName("恋", "猫田");
        assertEquals("はじめまして、猫田さん。", line.getLine());

        ContentValues title = new ContentValues();
        title.put(BLMessage.MessageKeys.type.toString(), "*");
        title.put(BLMessage.MessageKeys.line.toString(), "title");
        storyManager.appendHistoryMessage(new BLMessage(title));
        storyManager.appendHistoryMessage(line);
        assertEquals("喜多嶋\nはじめまして、猫田さん。\n\n", storyManager.getHistory());

        storyManager.setLanguage(DataBaseAdapter.Language.en);
        storyManager.movePrev();
        storyManager.moveNext();
        assertEquals("Kitajima", current().getCharacterName());
        assertEquals("Nice to meet you, {last_name}.", current().getLine());
        storyManager.setLanguage(DataBaseAdapter.Language.zh);
        storyManager.movePrev();
        storyManager.moveNext();
        assertEquals("初次见面，{last_name}。", current().getLine());
    }
}
