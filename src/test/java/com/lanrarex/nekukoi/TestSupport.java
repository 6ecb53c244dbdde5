package com.lanrarex.nekukoi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrarex.nekukoi.models.BLUserState;
import com.lanrarex.nekukoi.util.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/** Shared steps of the tests: fresh singletons, the main looper, dialogs and started activities. */
final class TestSupport {

    private TestSupport() {
    }

    /** The app keeps BLUserState and StoryManager for the process; each test starts anew. */
    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] { BLUserState.class, StoryManager.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        IabHelper.resetForTest();
        // AsyncTasks (the story loader, the download) run at once on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable runnable) {
                runnable.run();
            }
        });
    }

    private static ActivityController<MainActivity> mainController;

    /** MainActivity launched, the title screen it opens over itself left unstarted. */
    static MainActivity launchMain() {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idle();
        nextStarted(main, StartActivity.class);
        return main;
    }

    /** MainActivity made anew from its saved state, as after a rotation. */
    static MainActivity recreateMain() {
        MainActivity main = mainController.recreate().get();
        idle();
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.contentTextView)).getText().toString();
    }

    /** Taps the alert's button of that index (its tag, as Util.showAlert gives it). */
    static void tapDialogButton(Dialog dialog, int index) {
        dialog.findViewById(index == 0 ? R.id.button1 : R.id.button2).performClick();
        idle();
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The view a support fragment made (r7 wraps it in a NoSaveStateFrameLayout). */
    static View view(android.support.v4.app.Fragment fragment) {
        return ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    static View child(View parent, int... indexes) {
        View view = parent;
        for (int index : indexes) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }
}
