/*
 * Exercises the main screen: how it is launched, its sliding menu and the pages that menu opens.
 * Every test first resets shared state through TestSupport, and all but the launch test then work
 * on a MainActivity from TestSupport.launchMain(). The tests steer the screen through list clicks,
 * button clicks and touch events. They read back the fragment in the content frame and the main
 * layout's left margin, which the menu animation moves; slide() gives that animation 400 ms of
 * looper time. Further tests cover the title screen's name gate, image pages, help language and
 * the still gallery.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.lanrarex.nekukoi.models.BLUserState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by launch() and after recreateMain(), so every helper reads the current instance
     * instead of the one that existed before recreation.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void launch() {
        main = TestSupport.launchMain();
    }

    private Fragment page() {
        // The fragment in the content frame stands for the page the user sees; each menu pick
        // replaces it.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    private void selectMenuItem(int position) {
        ListView menu = (ListView) main.findViewById(R.id.menuListView);
        // The list's click listener is called directly with a null view and position used as both
        // position and id, which acts like a tap without needing a row view.
        menu.getOnItemClickListener().onItemClick(menu, null, position, position);
        TestSupport.idle();
    }

    private void slide() {
        // 400 ms of main looper time is what these tests allow the menu slide to take before they
        // read leftMargin().
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private int leftMargin() {
        return ((FrameLayout.LayoutParams) main.findViewById(R.id.mainRelativeLayout).getLayoutParams()).leftMargin;
    }

    private void touchPage() {
        View mainView = main.findViewById(R.id.mainRelativeLayout);
        // A single ACTION_DOWN at (10, 10) is handed straight to the main layout's touch listener,
        // with no UP after it, so the listener has to act on the down alone.
        shadowOf(mainView).getOnTouchListener().onTouch(mainView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        slide();
    }

    /** The images of an ImageScrollFragment, with or without its page-top button over them. */
    private int imageCount(Fragment fragment) {
        View content = ((ScrollView) TestSupport.view(fragment)).getChildAt(0);
        // An intro character page wraps its image list in a FrameLayout whose second child is the
        // page-top ImageButton; unwrapping to child 0 lets both kinds of page be counted the same
        // way.
        if (content instanceof FrameLayout) {
            assertTrue(((FrameLayout) content).getChildAt(1) instanceof android.widget.ImageButton);
            content = ((FrameLayout) content).getChildAt(0);
        }
        ViewGroup images = (ViewGroup) content;
        for (int i = 0; i < images.getChildCount(); i++) {
            // Every image must carry a drawable, so a page that adds empty ImageViews fails here
            // instead of passing on count alone.
            assertTrue(((ImageView) images.getChildAt(i)).getDrawable() != null);
        }
        return images.getChildCount();
    }

    @Test
    public void launchShowsTopAndOpensTitleScreenWhoseStartAsksForANameFirst() {
        // as Android launches it: the manifest's launcher activity
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent through the package manager proves the manifest names
        // MainActivity as the launcher, not just that MainActivity can be built.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.idle();
        assertTrue(page() instanceof TopFragment);

        Intent title = TestSupport.nextStarted(main, StartActivity.class);
        StartActivity start = TestSupport.start(StartActivity.class, title);
        // The start button is found by position, child 2 of the content view's first child, so
        // reordering that layout breaks this lookup.
        View startButton = TestSupport.child(start.findViewById(android.R.id.content), 0, 2);
        startButton.performClick();
        // With no last name saved yet, start must open name entry and keep the title screen open.
        TestSupport.nextStarted(start, EditNameActivity.class);
        assertFalse(start.isFinishing());

        // commit() writes synchronously, so the second click already sees a saved last name,
        // finishes the title screen and starts nothing.
        Util.getConfigSharedPreferences(start).edit().putString(Util.ConfigKey.last_name.toString(), "猫田").commit();
        startButton.performClick();
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void menuSlidesInAndOutAndItsNineItemsOpenTheirPages() {
        launch();
        View mainView = main.findViewById(R.id.mainRelativeLayout);
        View menuButton = main.findViewById(R.id.menuImageButton);
        int width = mainView.getWidth();
        menuButton.performClick();
        slide();
        // Opening shifts the main layout left by 84% of its width, truncated to int; for example,
        // a 480 px width gives 480 × 0.84 = 403.2, so the margin is -403.
        assertEquals(-(int) (width * 0.84), leftMargin());
        int[] onScreen = new int[2];
        menuButton.getLocationOnScreen(onScreen);
        // The menu button must lie inside the strip still on screen, width minus the slid amount
        // (77 px for a 480 px width), so it can still be tapped to close the menu.
        assertTrue(onScreen[0] >= 0 && onScreen[0] + menuButton.getWidth() <= width - (int) (width * 0.84));
        menuButton.performClick();
        slide();
        assertEquals(0, leftMargin());

        // a touch on the page's shown strip closes the open menu, and never opens a closed one
        touchPage();
        assertEquals(0, leftMargin());
        // Opened again, the menu is closed by the first touch, and a second touch on the closed
        // page must leave it closed.
        menuButton.performClick();
        slide();
        touchPage();
        assertEquals(0, leftMargin());
        touchPage();
        assertEquals(0, leftMargin());

        // a page picked from a sub-page leaves the menu closed
        selectMenuItem(3);
        // A character button on the intro page (position 3) opens a sub-page. Opening the menu
        // from there and picking position 4 must still slide the menu shut and clear
        // main.menuVisible.
        main.findViewById(R.id.kuzuImageButton).performClick();
        TestSupport.idle();
        menuButton.performClick();
        slide();
        selectMenuItem(4);
        slide();
        assertEquals(0, leftMargin());
        assertFalse(main.menuVisible);

        assertEquals(9, ((ListView) main.findViewById(R.id.menuListView)).getAdapter().getCount());
        // The index is the menu position. null marks position 6, which starts name entry instead
        // of swapping the page, so that case checks the started intent instead of page().
        Class<?>[] pages = { TopFragment.class, MyPageFragment.class, ImageScrollFragment.class, IntroCharacterFragment.class,
                ImageScrollFragment.class, ImageScrollFragment.class, null, PurchaseEndFragment.class, WebFragment.class };
        for (int position = pages.length - 1; position >= 0; position--) {
            selectMenuItem(position);
            if (pages[position] == null) {
                TestSupport.nextStarted(main, EditNameActivity.class);
            } else {
                assertEquals(pages[position], page().getClass());
            }
        }
    }

    @Test
    public void imagePagesShowTheirImagesAndEachCharacterOfTheIntroHasFour() {
        launch();
        // Each pair is {menu position, expected image count}: position 2 shows 4 images, position
        // 4 shows 1 and position 5 shows 5.
        int[][] pageImages = { { 2, 4 }, { 4, 1 }, { 5, 5 } };
        for (int[] pageImage : pageImages) {
            selectMenuItem(pageImage[0]);
            assertEquals(pageImage[1], imageCount(page()));
        }

        // a character's intro, with its page-top button, outlives a rotation
        selectMenuItem(3);
        // recreateMain rebuilds the activity as a rotation does. The reassigned main must still
        // hold the character page with its FrameLayout wrapper and its four images.
        main.findViewById(R.id.kitaImageButton).performClick();
        TestSupport.idle();
        main = TestSupport.recreateMain();
        assertTrue(((ScrollView) TestSupport.view(page())).getChildAt(0) instanceof FrameLayout);
        assertEquals(4, imageCount(page()));
        // Back from a character page must land on the intro list again; the loop below repeats the
        // open-count-back cycle for all six character buttons.
        main.onBackPressed();
        TestSupport.idle();
        int[] buttons = { R.id.okaImageButton, R.id.kitaImageButton, R.id.kishiImageButton, R.id.kuzuImageButton,
                R.id.washiImageButton, R.id.sunImageButton };
        for (int button : buttons) {
            main.findViewById(button).performClick();
            TestSupport.idle();
            assertEquals(4, imageCount(page()));
            main.onBackPressed();
            TestSupport.idle();
            assertTrue(page() instanceof IntroCharacterFragment);
        }
    }

    @Test
    public void helpOpensInTheChosenLanguage() throws Exception {
        launch();
        // The language is saved before the help page is opened, so the page builds its URL from
        // it: zh gives help_zh.html.
        Util.getConfigSharedPreferences(main).edit().putString(Util.ConfigKey.language.toString(), "zh").commit();
        selectMenuItem(8);
        WebView webView = (WebView) TestSupport.view(page());
        assertEquals("file:///android_asset/html/help_zh.html", shadowOf(webView).getLastLoadedUrl());
        // AssetManager.open throws when the asset is absent, so this proves help_zh.html really
        // ships, not only that its URL was requested.
        main.getAssets().open("html/help_zh.html").close();
        // After recreation the help page must load the same localized file again.
        main = TestSupport.recreateMain();
        assertEquals("file:///android_asset/html/help_zh.html", shadowOf((WebView) TestSupport.view(page())).getLastLoadedUrl());

        Util.getConfigSharedPreferences(main).edit().putString(Util.ConfigKey.language.toString(), "en").commit();
        // Moving to position 0 first makes position 8 build a new help page under the en setting,
        // which loads the plain help.html with no suffix.
        selectMenuItem(0);
        selectMenuItem(8);
        assertEquals("file:///android_asset/html/help.html", shadowOf((WebView) TestSupport.view(page())).getLastLoadedUrl());
    }

    @Test
    public void myPageShowsAchievedStillsWhichOpenTheStillViewer() throws Exception {
        // Stills are recorded before launch, so the personal page has them when it is first built.
        BLUserState.getInstance(RuntimeEnvironment.getApplication()).achieveStill("s_prologue");
        BLUserState.getInstance(RuntimeEnvironment.getApplication()).achieveStill("s_kuzu_2");
        // a still that only the downloaded archive holds
        BLUserState.getInstance(RuntimeEnvironment.getApplication()).achieveStill("s_complete");
        // The s_complete image is copied from the project's stub archive into .nekukoi on external
        // storage, the folder the page reads downloaded stills from.
        File folder = new File(Environment.getExternalStorageDirectory(), ".nekukoi");
        folder.mkdirs();
        Files.copy(Paths.get("stubs/image_archive/s_complete.png"), new File(folder, "s_complete.png").toPath());
        launch();
        selectMenuItem(1);
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.stillGridLayout);
        // The grid holds one cell per known still in allStills() order, so index i pairs a cell
        // with its name.
        assertEquals(BLUserState.allStills().length, grid.getChildCount());
        int shown = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView still = (ImageView) grid.getChildAt(i);
            still.performClick();
            // A locked cell starts nothing and this returns null; an achieved one starts the
            // viewer with its name in the still extra.
            Intent intent = shadowOf(main).getNextStartedActivity();
            if (BLUserState.allStills()[i].equals("s_complete")) {
                shown++;
                assertEquals("s_complete", intent.getStringExtra("still"));
                // That still has no drawable resource, so its bitmap's width of 320 shows the
                // downloaded file was decoded and set.
                assertEquals(320, ((BitmapDrawable) still.getDrawable()).getBitmap().getWidth());
            } else if (BLUserState.allStills()[i].equals("s_prologue") || BLUserState.allStills()[i].equals("s_kuzu_2")) {
                shown++;
                assertEquals(BLUserState.allStills()[i], intent.getStringExtra("still"));
                // Achieved stills that ship in the app show the drawable resource of the same
                // name.
                assertEquals(getResId(BLUserState.allStills()[i]), shadowOf(still.getDrawable()).getCreatedFromResId());
            } else {
                assertNull(intent);
                assertEquals(R.drawable.still_locked, shadowOf(still.getDrawable()).getCreatedFromResId());
            }
        }
        // Exactly the three achieved stills open the viewer; every other cell shows still_locked.
        assertEquals(3, shown);

        // The viewer is built straight from an intent. Its image is the content view's first
        // child, and tapping it finishes the viewer.
        StillActivity viewer = TestSupport.start(StillActivity.class, new Intent(main, StillActivity.class).putExtra("still", "s_kuzu_2"));
        ImageView image = (ImageView) TestSupport.child(viewer.findViewById(android.R.id.content), 0);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertTrue(viewer.isFinishing());
    }

    private int getResId(String name) {
        // Looks a drawable up by the still's name, so each bundled still needs a drawable resource
        // named exactly like it.
        return main.getResources().getIdentifier(name, "drawable", main.getPackageName());
    }
}
