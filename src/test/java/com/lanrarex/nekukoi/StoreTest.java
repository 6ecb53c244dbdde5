/*
 * Tests the screens that sell or spend access to stories: character select, the story purchase
 * page, the free read, the continue page, tickets and end purchases. Each test starts from a
 * launched MainActivity and its user-state singleton. A purchase takes three steps.
 * IabHelper.approveForTest first marks a SKU as approved. A button then starts
 * StorePurchaseActivity for a result, and answerPurchase builds that activity and feeds its result
 * back to MainActivity. Without the approval step the same flow comes back unpaid and no story
 * starts. Stories are bought with request code 10000 plus the cast ID, and kishi_good, listed
 * fifth among ends, with 20004.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLSaveData;
import com.lanrarex.nekukoi.models.BLUserState;
import com.lanrarex.nekukoi.util.IabHelper;
import com.lanrarex.nekukoi.util.StorePurchaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The screens that talk to the store, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * These SKU strings are also the saveDataIdentifier values that purchased stories are started
     * with.
     */
    static final String KITA = "com.lanrarex.nekukoi.story.kita";
    static final String KUZU = "com.lanrarex.nekukoi.story.kuzu";

    /**
     * Reassigned after recreateMain, so page() and the button helpers read the live instance.
     */
    MainActivity main;
    BLUserState userState;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        main = TestSupport.launchMain();
        // The user-state singleton is read and changed directly to set up owned stories, saves,
        // ends and tickets.
        userState = BLUserState.getInstance(main);
    }

    Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    void openCharacterSelect() {
        main.switchToSelectCharacter();
        TestSupport.idle();
    }

    /** The purchase page's overlaid buttons: the free read (kuzu only), then the two purchase buttons. */
    TextView[] purchaseButtons() {
        // Child 0 of the page's frame is the preview list and children 1 onward are the buttons,
        // so the array is one shorter than the child count; a frame of 3 children gives 2 buttons.
        ViewGroup frame = (ViewGroup) ((ViewGroup) TestSupport.view(page())).getChildAt(0);
        TextView[] buttons = new TextView[frame.getChildCount() - 1];
        for (int i = 1; i < frame.getChildCount(); i++) {
            buttons[i - 1] = (TextView) frame.getChildAt(i);
        }
        return buttons;
    }

    /** The store's purchase screen answers; its result goes back to MainActivity. */
    ShadowActivity.IntentForResult answerPurchase() {
        // The for-result record keeps the request code the caller checks.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TestSupport.nextStarted(main, StorePurchaseActivity.class);
        Activity store = TestSupport.start(StorePurchaseActivity.class, started.intent);
        // The store screen's result code and data go to MainActivity's result handling with the
        // original intent, as Android does once the store screen finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        TestSupport.idle();
        return started;
    }

    /** The ticket page, then its use-ticket page. */
    void openUseTicket() {
        // The ticket page must be shown before its ticket button exists to click.
        main.switchToTicket();
        TestSupport.idle();
        main.findViewById(R.id.ticketImageButton).performClick();
        TestSupport.idle();
    }

    /**
     * Approval has to come before the click. The SKU comes from the string resource named after
     * the cast's nickname, such as story_kita_purchase_id. The last button is a purchase one, and
     * the final getNextStartedActivity takes the story launch off the queue so later checks see
     * only what they start.
     */
    void buyStory(int castID) {
        main.switchToPurchaseStory(castID);
        TestSupport.idle();
        IabHelper.approveForTest(getString("story_" + BLCast.castNickname(castID) + "_purchase_id"));
        purchaseButtons()[purchaseButtons().length - 1].performClick();
        answerPurchase();
        shadowOf(main).getNextStartedActivity();
    }

    String getString(String name) {
        // Resolves a string resource by name, so SKU resource names can be built at run time.
        return main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()));
    }

    @Test
    public void characterSelectOpensPurchasePagesKeepsWashiLockedAndShowsOwnedStories() {
        openCharacterSelect();
        ImageView washi = (ImageView) main.findViewById(R.id.washiImageView);
        // Washi starts locked: its view is disabled and shows the generated AutoButtonBgDrawable
        // instead of a resource image.
        assertFalse(washi.isEnabled());
        assertTrue(washi.getDrawable() instanceof Util.AutoButtonBgDrawable);
        main.findViewById(R.id.kitaImageView).performClick();
        TestSupport.idle();
        assertEquals(BLCast.castID(BLCast.Cast.kita), ((PurchaseStoryFragment) page()).castID);
        // The chosen cast ID must survive recreation, and kita's page keeps its two purchase
        // buttons.
        main = TestSupport.recreateMain();
        assertEquals(BLCast.castID(BLCast.Cast.kita), ((PurchaseStoryFragment) page()).castID);
        assertEquals(2, purchaseButtons().length);

        buyStory(BLCast.castID(BLCast.Cast.kita));
        // After kita is bought and three normal ends are recorded, kita shows its play image and
        // is selected while kishi is not, and washi now opens its purchase page.
        userState.achieveEndID("kita_normal");
        userState.achieveEndID("kishi_normal");
        userState.achieveEndID("kuzu_normal");
        openCharacterSelect();
        ImageView kita = (ImageView) main.findViewById(R.id.kitaImageView);
        assertEquals(R.drawable.chara_sel_kita_play, shadowOf(kita.getDrawable()).getCreatedFromResId());
        assertTrue(kita.isSelected());
        assertFalse(main.findViewById(R.id.kishiImageView).isSelected());
        main.findViewById(R.id.washiImageView).performClick();
        TestSupport.idle();
        assertEquals(BLCast.castID(BLCast.Cast.washi), ((PurchaseStoryFragment) page()).castID);
    }

    @Test
    public void purchasePageShowsPreviewsAndListingAndOpensTheStoryOnlyOncePaid() {
        int kita = BLCast.castID(BLCast.Cast.kita);
        main.switchToPurchaseStory(kita);
        TestSupport.idle();
        ViewGroup frame = (ViewGroup) ((ViewGroup) TestSupport.view(page())).getChildAt(0);
        // The preview list holds five entries above the buttons.
        assertEquals(5, ((LinearLayout) frame.getChildAt(0)).getChildCount());
        TextView[] buttons = purchaseButtons();
        assertEquals(2, buttons.length);
        // The first button's label joins the story's listing name with its price.
        assertEquals("喜多嶋・本編 を購入 ¥360", buttons[0].getText().toString());

        buttons[0].performClick();
        // Unapproved, the purchase returns with request code 10000 + kita and starts no story.
        ShadowActivity.IntentForResult unpaid = answerPurchase();
        assertEquals(10000 + kita, unpaid.requestCode);
        assertNull(shadowOf(main).getNextStartedActivity());

        main.switchToPurchaseStory(kita);
        TestSupport.idle();
        IabHelper.approveForTest(KITA);
        purchaseButtons()[1].performClick();
        answerPurchase();
        Intent story = TestSupport.nextStarted(main, StoryActivity.class);
        // Once paid, the story starts with the SKU as saveDataIdentifier and kita's cast ID.
        assertEquals(KITA, story.getStringExtra("saveDataIdentifier"));
        assertEquals(kita, story.getIntExtra("castID", 0));

        // owned: the buttons read play, and a save asks restart or continue
        userState.updateSaveData(new BLSaveData(KITA, kita));
        // With the story owned and a save present, the first button reads as play and asks whether
        // to delete the save or continue.
        main.switchToPurchaseStory(kita);
        TestSupport.idle();
        assertEquals("喜多嶋・本編 を読む", purchaseButtons()[0].getText().toString());
        purchaseButtons()[0].performClick();
        Dialog ask = TestSupport.latestDialog();
        assertEquals(main.getString(R.string.had_save_delete_or_continue), TestSupport.dialogText(ask));
        TestSupport.tapDialogButton(ask, 0);
        // Button 0 deletes the save before the story starts.
        assertNull(userState.saveData(KITA));
        TestSupport.nextStarted(main, StoryActivity.class);
    }

    @Test
    public void freeReadOfKuzuPlaysInStoryAdActivityWithAnAdAtTheChapterEnd() {
        main.switchToPurchaseStory(BLCast.castID(BLCast.Cast.kuzu));
        TestSupport.idle();
        // For kuzu the first button is the free read, and it starts StoryAdActivity instead of
        // StoryActivity.
        TextView freeRead = purchaseButtons()[0];
        assertEquals(main.getString(R.string.read_free), freeRead.getText().toString());
        freeRead.performClick();
        StoryActivity story = TestSupport.start(StoryAdActivity.class, TestSupport.nextStarted(main, StoryAdActivity.class));
        // Three advances reach the end of chapter 1 in this story data.
        for (int i = 0; i < 3; i++) {
            StoryActivityTest.advance(story);
        }
        boolean adShown = false;
        // Every dialog shown so far is scanned, because the latest one is the save prompt shown
        // after the ad, not the ad itself. A dialog counts as the ad when its content's first
        // child is a TextView reading AD.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(android.R.id.content);
            adShown |= content != null && TestSupport.child(content, 0) instanceof TextView
                    && "AD".equals(((TextView) TestSupport.child(content, 0)).getText().toString());
        }
        assertTrue(adShown);
        assertEquals(main.getString(R.string.saved) + main.getString(R.string.ask_continue_story),
                TestSupport.dialogText(TestSupport.latestDialog()));
    }

    @Test
    public void continuePageListsSavesResetsPlaysAndDropsUnownedSavesButKuzus() {
        int kuzu = BLCast.castID(BLCast.Cast.kuzu);
        BLSaveData kuzuSave = new BLSaveData(KUZU, kuzu);
        // Set to chapter 8 with setActNo(1, 6); the row shows chapter 8 and getLineID reports 6
        // until a reset confirms.
        kuzuSave.setChapterNo(8);
        kuzuSave.setActNo(1, 6);
        userState.updateSaveData(kuzuSave);
        // Kita is not owned, so opening the continue page drops its save. Kuzu's save is kept even
        // though kuzu was not bought either.
        userState.updateSaveData(new BLSaveData(KITA, BLCast.castID(BLCast.Cast.kita)));
        // Page 0 is the top page, where the continue button is visible once saves exist.
        main.switchToPage(0);
        TestSupport.idle();
        View continueButton = main.findViewById(R.id.continueImageButton);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();
        TestSupport.idle();

        assertNull(userState.saveData(KITA));
        LinearLayout kitaRow = (LinearLayout) main.findViewById(R.id.kitaRow);
        // A row without a save is labelled with the cast name plus not_play, and its play button
        // is disabled.
        assertEquals("喜多嶋・" + main.getString(R.string.not_play), ((Button) kitaRow.findViewById(R.id.playButton)).getText().toString());
        assertFalse(kitaRow.findViewById(R.id.playButton).isEnabled());
        LinearLayout kuzuRow = (LinearLayout) main.findViewById(R.id.kuzuRow);
        assertEquals("葛原・第8話", ((Button) kuzuRow.findViewById(R.id.playButton)).getText().toString());

        kuzuRow.findViewById(R.id.playButton).performClick();
        // Play starts the story with kuzu's identifier as saveDataIdentifier.
        Intent play = TestSupport.nextStarted(main, StoryActivity.class);
        assertEquals(KUZU, play.getStringExtra("saveDataIdentifier"));

        kuzuRow.findViewById(R.id.resetButton).performClick();
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 1);
        assertEquals(6, userState.saveData(KUZU).getLineID());
        kuzuRow.findViewById(R.id.resetButton).performClick();
        Dialog reset = TestSupport.latestDialog();
        assertEquals(main.getString(R.string.reset_alert), TestSupport.dialogText(reset));
        // Button 0 confirms: the line goes to 0 and the row is relabelled chapter 0.
        TestSupport.tapDialogButton(reset, 0);
        assertEquals(0, userState.saveData(KUZU).getLineID());
        assertEquals("葛原・第0話", ((Button) kuzuRow.findViewById(R.id.playButton)).getText().toString());
    }

    @Test
    public void ticketPageAndUseTicketSpendATicketOnAStoryWithoutASave() {
        main.switchToTicket();
        TestSupport.idle();
        // The ticket page's two buttons lead to end purchase and back to top.
        main.findViewById(R.id.purchaseEndButton).performClick();
        TestSupport.idle();
        assertTrue(page() instanceof PurchaseEndFragment);
        main.switchToTicket();
        TestSupport.idle();
        main.findViewById(R.id.backTopButton).performClick();
        TestSupport.idle();
        assertTrue(page() instanceof TopFragment);

        openUseTicket();
        assertTrue(page() instanceof UseTicketFragment);
        // Washi's button on the use-ticket page stays disabled while washi is locked.
        assertFalse(main.findViewById(R.id.washiImageButton).isEnabled());

        main.findViewById(R.id.kishiImageButton).performClick();
        Dialog none = TestSupport.latestDialog();
        assertEquals(main.getString(R.string.not_has_ticket), TestSupport.dialogText(none));
        // With no ticket, picking a cast raises not_has_ticket, and OK returns to the top page.
        TestSupport.tapDialogButton(none, 0);
        assertTrue(page() instanceof TopFragment);

        userState.updateSaveData(new BLSaveData(KUZU, BLCast.castID(BLCast.Cast.kuzu)));
        // One ticket from kita_good and a save for kuzu. Picking kuzu asks about its save, and
        // button 1 just dismisses that.
        userState.achieveTicketWithEndID("kita_good");
        openUseTicket();
        main.findViewById(R.id.kuzuImageButton).performClick();
        Dialog hasSave = TestSupport.latestDialog();
        assertEquals(main.getString(R.string.had_save_to_top_select_continue), TestSupport.dialogText(hasSave));
        TestSupport.tapDialogButton(hasSave, 1);

        main.findViewById(R.id.kishiImageButton).performClick();
        Dialog use = TestSupport.latestDialog();
        // Kishi has no save, so picking it offers to spend the ticket, with the cast name filled
        // into use_ticket_to.
        assertEquals(String.format(main.getString(R.string.use_ticket_to), "岸"), TestSupport.dialogText(use));
        TestSupport.tapDialogButton(use, 0);
        // Confirming records kita_good as used and starts kishi's story identifier.
        assertTrue(userState.usedTickets().contains("kita_good"));
        Intent story = TestSupport.nextStarted(main, StoryActivity.class);
        assertEquals("com.lanrarex.nekukoi.story.kishi", story.getStringExtra("saveDataIdentifier"));
    }

    @Test
    public void aTicketReadOfAnUnownedStoryAsksToBuyAfterChapterOneAndGoesOnOncePaid() {
        int kita = BLCast.castID(BLCast.Cast.kita);
        // A kuzu_good ticket opens kita, which is not owned; three advances bring the purchase
        // question at the end of chapter 1.
        userState.achieveTicketWithEndID("kuzu_good");
        openUseTicket();
        main.findViewById(R.id.kitaImageButton).performClick();
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        ShadowActivity.IntentForResult read = shadowOf(main).getNextStartedActivityForResult();
        StoryActivity story = TestSupport.start(StoryActivity.class, read.intent);
        for (int i = 0; i < 3; i++) {
            StoryActivityTest.advance(story);
        }
        Dialog ask = TestSupport.latestDialog();
        assertEquals(main.getString(R.string.used_ticket_continue_purchase), TestSupport.dialogText(ask));
        TestSupport.tapDialogButton(ask, 0);
        // Yes finishes the story, and its result must bring MainActivity to kita's purchase page,
        // with character select one back press behind.
        assertTrue(story.isFinishing());
        shadowOf(main).receiveResult(read.intent, shadowOf(story).getResultCode(), shadowOf(story).getResultIntent());
        TestSupport.idle();
        assertEquals(kita, ((PurchaseStoryFragment) page()).castID);
        main.onBackPressed();
        assertTrue(page() instanceof SelectCharacterFragment);

        // paid, the story goes on past chapter 1 without asking again
        main.switchToPurchaseStory(kita);
        // Once paid, the story starts with no dialog showing, and one tap moves it straight to
        // chapter 8.
        TestSupport.idle();
        IabHelper.approveForTest(KITA);
        purchaseButtons()[1].performClick();
        answerPurchase();
        story = TestSupport.start(StoryActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertFalse(TestSupport.latestDialog().isShowing());
        StoryActivityTest.tap(story);
        assertEquals("Chapter 8: Confession", StoryActivityTest.title(story));
    }

    @Test
    public void endPurchaseListsTwelveEndsAndAPaidOneOpensChapterNineOfItsRank() {
        // Page 7 is end purchase: twelve ends, kita's normal end at index 0 through washi's best
        // end at index 11.
        main.switchToPage(7);
        TestSupport.idle();
        LinearLayout ends = (LinearLayout) main.findViewById(R.id.endLinearLayout);
        assertEquals(12, ends.getChildCount());
        assertEquals("喜多嶋・" + main.getString(R.string.normal_end), ((Button) ends.getChildAt(0)).getText().toString());
        assertEquals("鷲見・" + main.getString(R.string.best_end), ((Button) ends.getChildAt(11)).getText().toString());

        ends.getChildAt(4).performClick();
        ShadowActivity.IntentForResult unpaid = answerPurchase();
        // Index 4 is kishi_good: unpaid, it returns with request code 20004 and its SKU in the sku
        // extra, and no story starts.
        assertEquals(20004, unpaid.requestCode);
        assertEquals("com.lanrarex.nekukoi.end.kishi_good", unpaid.intent.getStringExtra("sku"));
        assertNull(shadowOf(main).getNextStartedActivity());

        ShadowActivity.IntentForResult started = null;
        StoryActivity story = null;
        // Bought twice: the first run starts chapter 9 at once, and the second finds the save left
        // by the first and asks, where button 1 continues. Both runs start kishi's story with
        // request code 0.
        for (int purchase = 0; purchase < 2; purchase++) {
            main.switchToPage(7);
            TestSupport.idle();
            IabHelper.approveForTest("com.lanrarex.nekukoi.end.kishi_good");
            ((LinearLayout) main.findViewById(R.id.endLinearLayout)).getChildAt(4).performClick();
            answerPurchase();
            if (purchase == 1) {
                Dialog ask = TestSupport.latestDialog();
                assertEquals(main.getString(R.string.had_save_delete_or_continue), TestSupport.dialogText(ask));
                TestSupport.tapDialogButton(ask, 1);
            }
            started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(0, started.requestCode);
            story = TestSupport.start(StoryActivity.class, started.intent);
            assertEquals("Chapter 9: Good End", StoryActivityTest.title(story));
            assertEquals(BLCast.castID(BLCast.Cast.kishi), started.intent.getIntExtra("castID", 0));
        }
        // Meanwhile the top page is shown, with its purchased-ends button visible.
        assertTrue(page() instanceof TopFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.purchasedEndImageButton).getVisibility());

        // its clear hands the ticket page back to MainActivity
        for (int i = 0; i < 3; i++) {
            // Three advances reach the end's clear dialog.
            StoryActivityTest.advance(story);
        }
        // Button 0 is accepted, and the story's result is then handed to MainActivity.
        TestSupport.tapDialogButton(TestSupport.latestDialog(), 0);
        shadowOf(main).receiveResult(started.intent, shadowOf(story).getResultCode(), shadowOf(story).getResultIntent());
        TestSupport.idle();
        assertTrue(page() instanceof TicketFragment);
    }
}
