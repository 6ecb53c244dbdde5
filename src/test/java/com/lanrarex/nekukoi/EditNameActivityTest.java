/*
 * Drives the name-entry screen and checks three things. The two fields start with the
 * protagonist's default names from resources. Each bad pair of names raises an alert for the
 * worrying field and saves nothing. A good pair is written to the config preferences, finishes the
 * activity and is shown again by a fresh instance. Every check goes through enter, which fills
 * both fields and presses the confirm view, the same click path a user takes.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditNameActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Both fields are set before the click because confirm is the step that reads and judges them;
     * a field left untouched keeps whatever the previous call put there.
     */
    private static void enter(EditNameActivity activity, String lastName, String firstName) {
        ((EditText) activity.findViewById(R.id.lastNameEditText)).setText(lastName);
        ((EditText) activity.findViewById(R.id.firstNameEditText)).setText(firstName);
        activity.findViewById(R.id.confirmImageView).performClick();
    }

    @Test
    public void showsDefaultNamesRefusesBadOnesAndSavesGoodOnes() {
        EditNameActivity activity = Robolectric.buildActivity(EditNameActivity.class).setup().get();
        assertEquals(activity.getString(R.string.protagonist_last_name),
                ((EditText) activity.findViewById(R.id.lastNameEditText)).getText().toString());
        assertEquals(activity.getString(R.string.protagonist_first_name),
                ((EditText) activity.findViewById(R.id.firstNameEditText)).getText().toString());

        SharedPreferences preferences = Util.getConfigSharedPreferences(activity);
        // Each row is {last, first}, and alerts[i] is the message expected for bad[i]. An empty or
        // six-character last name must raise the last-name alert. An empty first name or six Latin
        // letters must raise the first-name alert.
        String[][] bad = { { "", "恋" }, { "猫田猫田猫田", "恋" }, { "猫田", "" }, { "猫田", "abcdef" } };
        int[] alerts = { R.string.last_name_worrying, R.string.last_name_worrying, R.string.first_name_worrying,
                R.string.first_name_worrying };
        for (int i = 0; i < bad.length; i++) {
            enter(activity, bad[i][0], bad[i][1]);
            Dialog alert = TestSupport.latestDialog();
            assertTrue(alert.isShowing());
            assertEquals(activity.getString(alerts[i]), TestSupport.dialogText(alert));
            // Button 0 dismisses the alert. The checks after it prove the refusal wrote no
            // last_name key and kept the activity open, so the next row starts from the same
            // screen.
            TestSupport.tapDialogButton(alert, 0);
            assertFalse(alert.isShowing());
            assertFalse(preferences.contains(Util.ConfigKey.last_name.toString()));
            assertFalse(activity.isFinishing());
        }

        enter(activity, "猫田", "あいうえお");
        assertEquals("猫田", preferences.getString(Util.ConfigKey.last_name.toString(), null));
        assertEquals("あいうえお", preferences.getString(Util.ConfigKey.first_name.toString(), null));
        assertTrue(activity.isFinishing());

        // A second activity built after the save must read the stored names into its fields, so
        // saved values take the place of the resource defaults checked at the start.
        EditNameActivity again = Robolectric.buildActivity(EditNameActivity.class).setup().get();
        assertEquals("猫田", ((EditText) again.findViewById(R.id.lastNameEditText)).getText().toString());
        assertEquals("あいうえお", ((EditText) again.findViewById(R.id.firstNameEditText)).getText().toString());
    }
}
