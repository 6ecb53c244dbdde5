/*
 * Walks through story playback: typed-out lines with the player's names, stills, vibration, the
 * header controls, choices and their points, ends with tickets and unlocks, and resuming from a
 * save. Setup saves a last and first name for lines to fill in. startStory builds the intent with
 * a save identifier, cast ID and optional rank. Every tap goes to the story's content frame.
 * advance taps once and, if the typewriter is still running, taps again so a whole line shows.
 * returnToMain hands the story's result to MainActivity, so tests can check which page it lands
 * on.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLUserState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class StoryActivityTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        main = TestSupport.launchMain();
        // Both names are needed: lines print the first name then the last name, and the speaker
        // box shows the last name.
        Util.getConfigSharedPreferences(main).edit().putString(Util.ConfigKey.last_name.toString(), "猫田")
                .putString(Util.ConfigKey.first_name.toString(), "恋").commit();
    }

    StoryActivity startStory(Class<? extends StoryActivity> type, BLCast.Cast cast, String identifier, String rank) {
        Intent intent = new Intent(main, type);
        Bundle bundle = new Bundle();
        bundle.putString("saveDataIdentifier", identifier);
        bundle.putInt("castID", BLCast.castID(cast));
        if (rank != null) {
            // The rank extra is set only when given; the end stories are started with normal, good
            // or best, and null leaves it absent.
            bundle.putString("rank", rank);
        }
        intent.putExtras(bundle);
        return TestSupport.start(type, intent);
    }

    /** Goes on to the next message and shows it whole. */
    static void advance(StoryActivity story) {
        tap(story);
        // A tap during animation completes the line instead of moving on, so the second tap runs
        // only when the first one started typing.
        if (((TypeWriterTextView) story.findViewById(R.id.messageTextView)).isAnimating()) {
            tap(story);
        }
    }

    static String title(StoryActivity story) {
        return ((TextView) story.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** Hands the story's result to MainActivity as Android does. */
    void returnToMain(StoryActivity story) {
        assertTrue(story.isFinishing());
        // onActivityResult is called directly with request code 0, so no recorded start intent is
        // needed.
        main.onActivityResult(0, shadowOf(story).getResultCode(), shadowOf(story).getResultIntent());
        TestSupport.idle();
    }

    Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    static void tap(StoryActivity story) {
        // The content frame also hosts the history, config and choice overlays, so taps land where
        // those appear.
        story.findViewById(R.id.contentFrame).performClick();
        TestSupport.idle();
    }

    static String message(StoryActivity story) {
        return ((TextView) story.findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void prologueTypesItsLinesWithTheNamesRecordsItsStillVibratesAndEndsAtCharacterSelect() {
        main.findViewById(R.id.prologueImageButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        StoryActivity story = TestSupport.start(StoryActivity.class, started.intent);
        assertEquals("Prologue", ((TextView) story.findViewById(R.id.titleTextView)).getText().toString());

        // The first tap starts typing: mid-animation the text is a proper prefix of the line, and
        // a second tap completes it.
        tap(story);
        TypeWriterTextView messageView = (TypeWriterTextView) story.findViewById(R.id.messageTextView);
        assertTrue(messageView.isAnimating());
        assertTrue("Spring, the first day at a new office.".startsWith(message(story)));
        assertFalse("Spring, the first day at a new office.".equals(message(story)));
        tap(story);
        assertFalse(messageView.isAnimating());
        assertEquals("Spring, the first day at a new office.", message(story));

        // The two taps move on a line and complete it; the text fills in the first name, then the
        // last name.
        tap(story);
        tap(story);
        assertEquals("I am 恋 猫田. From today I watch over cats in love.", message(story));
        assertEquals("猫田", ((TextView) story.findViewById(R.id.nameTextView)).getText().toString());

        tap(story);
        tap(story);
        // s_prologue is recorded by this point while nothing vibrates yet; two taps later the
        // vibrator has run for 400 ms.
        assertTrue(BLUserState.getInstance(story).achievedStills().contains("s_prologue"));
        Vibrator vibrator = (Vibrator) story.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        tap(story);
        tap(story);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());

        // The last tap finishes the story without a dialog, and its result takes main to character
        // select.
        tap(story);
        assertTrue(story.isFinishing());
        assertFalse(TestSupport.latestDialog().isShowing());
        shadowOf(main).receiveResult(started.intent, shadowOf(story).getResultCode(), shadowOf(story).getResultIntent());
        TestSupport.idle();
        assertTrue(page() instanceof SelectCharacterFragment);
    }

    @Test
    public void controlsShowHistoryConfigLanguageBreakAndTheHeader() {
        StoryActivity story = startStory(StoryActivity.class, BLCast.Cast.prologue, "prologue", null);
        View header = story.findViewById(R.id.headerLayout);
        View toggle = story.findViewById(R.id.toggleImageButton);
        // The header starts hidden. The toggle shows header and footer together, and a second
        // toggle hides them again.
        assertEquals(View.INVISIBLE, header.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.VISIBLE, story.findViewById(R.id.footerFrameLayout).getVisibility());
        toggle.performClick();
        assertEquals(View.INVISIBLE, story.findViewById(R.id.footerFrameLayout).getVisibility());

        advance(story);
        advance(story);
        FrameLayout contentFrame = (FrameLayout) story.findViewById(R.id.contentFrame);
        // History is the only overlay. It lists earlier lines, with the speaker's name on a line
        // of its own before the message. Config is disabled while history is open, and back closes
        // history.
        story.findViewById(R.id.historyImageButton).performClick();
        assertEquals(1, contentFrame.getChildCount());
        String history = ((TextView) contentFrame.findViewById(R.id.historyTextView)).getText().toString();
        assertTrue(history.contains("Spring, the first day at a new office."));
        assertTrue(history.contains("猫田\nI am 恋 猫田."));
        assertFalse(story.findViewById(R.id.configImageButton).isEnabled());
        story.onBackPressed();
        assertEquals(0, contentFrame.getChildCount());

        // config: speed and vibration, kept for the next story
        story.findViewById(R.id.configImageButton).performClick();
        // Slow speed and vibration off each switch their buttons to the matching image.
        View config = contentFrame.getChildAt(0);
        config.findViewById(R.id.speedSlowImageButton).performClick();
        config.findViewById(R.id.vibeOffImageButton).performClick();
        assertEquals(R.drawable.btn_slow, shadowOf(((ImageButton) config.findViewById(R.id.speedSlowImageButton)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_off, shadowOf(((ImageButton) config.findViewById(R.id.vibeOffImageButton)).getDrawable()).getCreatedFromResId());
        // Pressing config again closes it and stores the speed as slow.
        story.findViewById(R.id.configImageButton).performClick();
        assertEquals(0, contentFrame.getChildCount());
        assertEquals("slow", Util.getConfigSharedPreferences(story).getString(Util.ConfigKey.speed.toString(), null));

        // language: en, zh, ja, en again, the line shown anew
        int[] images = { R.drawable.btn_top_language_zh, R.drawable.btn_top_language_ja, R.drawable.btn_top_language_en };
        String[] lines = { "我是猫田恋。从今天起守护猫的恋爱。", "私は猫田恋。今日から猫の恋を見守る。", "I am 恋 猫田. From today I watch over cats in love." };
        // Each press moves to the next language and re-shows the current line. If that line is
        // typing again, a tap completes it before the compare.
        for (int i = 0; i < lines.length; i++) {
            ImageButton language = (ImageButton) story.findViewById(R.id.languageImageButton);
            language.performClick();
            TestSupport.idle();
            if (((TypeWriterTextView) story.findViewById(R.id.messageTextView)).isAnimating()) {
                tap(story);
            }
            assertEquals(lines[i], message(story));
        }

        // A new story advanced four times with vibration off records 0 ms, so the setting carried
        // over.
        StoryActivity again = startStory(StoryActivity.class, BLCast.Cast.prologue, "prologue", null);
        for (int i = 0; i < 4; i++) {
            advance(again);
        }
        Vibrator vibrator = (Vibrator) again.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        // back asks, and yes returns to the top
        again.findViewById(R.id.backImageButton).performClick();
        Dialog alert = TestSupport.latestDialog();
        assertEquals(again.getString(R.string.break_game_warning), TestSupport.dialogText(alert));
        // Button 1 cancels and keeps the story open. Back then asks the same question, and button
        // 0 finishes the story, landing main on the top page.
        TestSupport.tapDialogButton(alert, 1);
        assertFalse(again.isFinishing());
        again.onBackPressed();
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        returnToMain(again);
        assertTrue(page() instanceof TopFragment);
    }

    @Test
    public void choiceSavesItsPointsAndChapterEightEndsInTheChapterNineOfThatRank() {
        StoryActivity story = startStory(StoryActivity.class, BLCast.Cast.kuzu, "story.kuzu", null);
        assertEquals("Chapter 1: Meeting", title(story));
        // Three advances reach the save prompt at the end of chapter 1, and button 1 continues
        // into chapter 8.
        advance(story);
        advance(story);
        advance(story);
        Dialog saved = TestSupport.latestDialog();
        assertEquals(story.getString(R.string.saved) + story.getString(R.string.ask_continue_story), TestSupport.dialogText(saved));
        TestSupport.tapDialogButton(saved, 1);
        assertEquals("Chapter 8: Confession", title(story));
        advance(story);
        advance(story);

        FrameLayout contentFrame = (FrameLayout) story.findViewById(R.id.contentFrame);
        // Choices are numbered overlay views, and the third is the best one.
        TextView best = (TextView) contentFrame.findViewById(R.id.branchTextView3);
        assertEquals("3. Me too", best.getText().toString());
        assertEquals("2. Tell me", ((TextView) contentFrame.findViewById(R.id.branchTextView2)).getText().toString());
        best.performClick();
        Dialog confirm = TestSupport.latestDialog();
        // Picking a choice asks for confirmation, quoting its text; OK removes the choice overlay.
        assertEquals("「Me too」でよろしいですか？", TestSupport.dialogText(confirm));
        TestSupport.tapDialogButton(confirm, 0);
        assertEquals(0, contentFrame.getChildCount());
        tap(story);
        assertEquals("Really? I am so happy!", message(story));
        // The choice's points are stored in the save at once, 70 after the third pick.
        assertEquals(70, BLUserState.getInstance(story).saveData("story.kuzu").point());

        advance(story);
        assertEquals("See you tomorrow.", message(story));
        advance(story);
        // At the end of chapter 8, continuing opens chapter 9 of the rank the points reached, the
        // best rank here.
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 1);
        assertEquals("Chapter 9: Best End", title(story));

        // Started with a rank, an end story opens that rank's chapter 9 directly.
        StoryActivity good = startStory(StoryActivity.class, BLCast.Cast.kishi, "end.kishi_good", "good");
        assertEquals("Chapter 9: Good End", title(good));
    }

    @Test
    public void clearsRecordEndsGiveOneTicketACastUnlockWashiAndFinallyTheCompleteStill() {
        BLUserState userState = BLUserState.getInstance(main);
        // Clearing kita_normal records that end and s_kita_1. The clear dialog begins with the end
        // and clear strings, and OK's result sends main to the ticket page.
        StoryActivity story = startStory(StoryActivity.class, BLCast.Cast.kita, "end.kita_normal", "normal");
        advance(story);
        advance(story);
        assertTrue(userState.achievedEnds().contains("kita_normal"));
        assertTrue(userState.achievedStills().contains("s_kita_1"));
        Dialog ticket = TestSupport.latestDialog();
        assertTrue(TestSupport.dialogText(ticket).startsWith(story.getString(R.string.normal_end) + story.getString(R.string.story_clear)));
        TestSupport.tapDialogButton(ticket, 0);
        returnToMain(story);
        assertTrue(page() instanceof TicketFragment);

        // After this second clear there is still one ticket. The dialog offers top or end
        // purchase, and button 1 leads to PurchaseEndFragment.
        story = startStory(StoryActivity.class, BLCast.Cast.kita, "end.kita_best", "best");
        advance(story);
        advance(story);
        advance(story);
        assertEquals(1, userState.achievedTickets().size());
        Dialog topOrEnd = TestSupport.latestDialog();
        assertEquals(story.getString(R.string.best_end) + story.getString(R.string.story_clear) + "\n"
                + story.getString(R.string.restart_or_purchase_end), TestSupport.dialogText(topOrEnd));
        TestSupport.tapDialogButton(topOrEnd, 1);
        returnToMain(story);
        assertTrue(page() instanceof PurchaseEndFragment);

        // With kishi_good already recorded, clearing kuzu_good unlocks washi and says so at the
        // end of the dialog; the result lands on character select.
        userState.achieveEndID("kishi_good");
        story = startStory(StoryActivity.class, BLCast.Cast.kuzu, "end.kuzu_good", "good");
        advance(story);
        advance(story);
        advance(story);
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).endsWith(story.getString(R.string.washi_unlock)));
        assertTrue(userState.canPlay("washi"));
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        returnToMain(story);
        assertTrue(page() instanceof SelectCharacterFragment);

        // Clearing washi_best grants s_complete, and its result opens MyPageFragment.
        story = startStory(StoryActivity.class, BLCast.Cast.washi, "end.washi_best", "best");
        advance(story);
        advance(story);
        advance(story);
        assertTrue(userState.achievedStills().contains("s_complete"));
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).endsWith(story.getString(R.string.got_complete_still)));
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        returnToMain(story);
        assertTrue(page() instanceof MyPageFragment);
    }

    @Test
    public void aStoryStartedAgainResumesAtTheSavedLineWithItsSceneTitle() {
        StoryActivity story = startStory(StoryActivity.class, BLCast.Cast.kuzu, "story.kuzu", null);
        advance(story);
        advance(story);
        assertEquals("I look forward to working with you.", message(story));
        // Finishing mid-chapter leaves the save at the current line, so a new story with the same
        // identifier shows the chapter title and exactly that line.
        story.finish();

        StoryActivity again = startStory(StoryActivity.class, BLCast.Cast.kuzu, "story.kuzu", null);
        assertEquals("Chapter 1: Meeting", title(again));
        assertEquals("I look forward to working with you.", message(again));
        advance(again);
        assertEquals(again.getString(R.string.saved) + again.getString(R.string.ask_continue_story),
                TestSupport.dialogText(TestSupport.latestDialog()));

        // left at the first line of a branch, it resumes on that line
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 1);
        // After button 1 continues past the save prompt, branch 1 is chosen and confirmed, and a
        // new instance resumes on that branch's first line.
        advance(again);
        advance(again);
        again.findViewById(R.id.branchTextView1).performClick();
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        tap(again);
        assertEquals("I see... another time, then.", message(again));
        again.finish();
        assertEquals("I see... another time, then.", message(startStory(StoryActivity.class, BLCast.Cast.kuzu, "story.kuzu", null)));
    }
}
