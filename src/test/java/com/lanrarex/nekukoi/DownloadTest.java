/*
 * Runs a Python script as a local server on port 8765 that serves the image archive, then drives a
 * story start through Download. The test checks that the folder and its stills appear, that the
 * story and still screens show them, that a second start skips the download, and that with the
 * server stopped the download fails with a toast and leaves no folder.
 */
package com.lanrarex.nekukoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.lanrarex.nekukoi.models.BLCast;
import com.lanrarex.nekukoi.models.BLUserState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Download fetches the image archive from its stand-in server on this machine (stubs/image_archive). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Started in setUp and stopped in tearDown, which the test also calls itself to make the fetch
     * fail.
     */
    Process server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new ProcessBuilder("python3", "stubs/image_archive/serve.py").inheritIO().start();
        // up to 10 s for it to listen
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", 8765)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        server.destroy();
        // Waits for the process to exit, so the port is free for the next test.
        server.waitFor();
    }

    @Test
    public void aStoryStartFetchesTheArchiveOnceWhoseStillsThePlayerShowsAndAFailedFetchLeavesNoFolder() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryActivity.class).putExtra("saveDataIdentifier", "end.kita_good")
                .putExtra("castID", BLCast.castID(BLCast.Cast.kita)).putExtra("rank", "good");
        StoryActivity story = TestSupport.start(StoryActivity.class, intent);
        // The story start must have started Download; TestSupport.start then runs it.
        Download download = TestSupport.start(Download.class, TestSupport.nextStarted(story, Download.class));
        assertTrue(download.isFinishing());
        File folder = new File(Environment.getExternalStorageDirectory(), ".nekukoi");
        assertTrue(new File(folder, "s_complete.png").isFile());

        // the good end's second line shows its downloaded still, and earns it
        story.findViewById(R.id.fowardImageButton).performClick();
        story.findViewById(R.id.fowardImageButton).performClick();
        ImageView background = (ImageView) story.findViewById(R.id.bgImageView);
        // 320 is the width of the still decoded from the downloaded file.
        assertEquals(320, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        assertTrue(BLUserState.getInstance(story).achievedStills().contains("s_kita_4_1"));

        StillActivity still = TestSupport.start(StillActivity.class, new Intent(download, StillActivity.class).putExtra("still", "s_kita_4_1"));
        ImageView image = (ImageView) TestSupport.child(still.findViewById(android.R.id.content), 0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        StoryActivity again = TestSupport.start(StoryActivity.class, intent);
        // The folder now exists, so this start launches no Download.
        assertNull(shadowOf(again).getNextStartedActivity());

        // a failed fetch says so and leaves no folder, so the next story tries again
        Download.deleteDirectory(folder);
        // Stops the server, so the connection fails and the IOException path runs.
        tearDown();
        Download failed = Robolectric.buildActivity(Download.class).setup().get();
        TestSupport.idle();
        assertTrue(failed.isFinishing());
        assertEquals(failed.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // The failure branch deletes the temporary folder and never renames, so ".nekukoi" stays
        // absent.
        assertFalse(folder.exists());
    }
}
