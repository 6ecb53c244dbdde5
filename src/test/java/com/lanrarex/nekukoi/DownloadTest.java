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
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Download fetches the image archive from this machine (R.string.image_archive_url). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    HttpServer server;
    byte[] archive;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("s_kita_4_1.png"));
        zip.write(Files.readAllBytes(Paths.get("src/main/res/drawable/s_kita_1.png")));
        zip.closeEntry();
        zip.close();
        archive = bytes.toByteArray();
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/nekukoi_images.zip", exchange -> {
            exchange.sendResponseHeaders(200, archive.length);
            OutputStream out = exchange.getResponseBody();
            out.write(archive);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void aStoryStartFetchesTheArchiveOnceAndAFailedFetchLeavesNoFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryActivity.class)
                .putExtra("saveDataIdentifier", "story.kuzu").putExtra("castID", BLCast.castID(BLCast.Cast.kuzu));
        StoryActivity story = TestSupport.start(StoryActivity.class, intent);
        Download download = TestSupport.start(Download.class, TestSupport.nextStarted(story, Download.class));
        assertTrue(download.isFinishing());
        File folder = new File(Environment.getExternalStorageDirectory(), ".nekukoi");
        assertTrue(new File(folder, "s_kita_4_1.png").isFile());

        StillActivity still = TestSupport.start(StillActivity.class, new Intent(download, StillActivity.class).putExtra("still", "s_kita_4_1"));
        ImageView image = (ImageView) TestSupport.child(still.findViewById(android.R.id.content), 0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        StoryActivity again = TestSupport.start(StoryActivity.class, intent);
        assertNull(shadowOf(again).getNextStartedActivity());

        // a failed fetch says so and leaves no folder, so the next story tries again
        Download.deleteDirectory(folder);
        server.removeContext("/nekukoi_images.zip");
        Download failed = Robolectric.buildActivity(Download.class).setup().get();
        TestSupport.idle();
        assertTrue(failed.isFinishing());
        assertEquals(failed.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists());
    }
}
