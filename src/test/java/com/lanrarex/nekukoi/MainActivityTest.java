package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launchShowsTopAndOpensTitleScreenWhoseStartAsksForANameFirst() {
        // as Android launches it: the manifest's launcher activity
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentFrame) instanceof TopFragment);

        Intent title = TestSupport.nextStarted(main, StartActivity.class);
        StartActivity start = TestSupport.start(StartActivity.class, title);
        View startButton = TestSupport.child(start.findViewById(android.R.id.content), 0, 2);
        startButton.performClick();
        TestSupport.nextStarted(start, EditNameActivity.class);
        assertFalse(start.isFinishing());

        Util.getConfigSharedPreferences(start).edit().putString(Util.ConfigKey.last_name.toString(), "猫田").commit();
        startButton.performClick();
        assertTrue(start.isFinishing());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }
}
