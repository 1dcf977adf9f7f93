/*
 * Robolectric tests of the app jobs that make HTTP requests, answered by StubServer through the
 * JVM's http.proxyHost and http.proxyPort, so the app's URLs need no change. startServer writes a
 * 64x48 JPEG into a temporary folder that the server serves as tree.jpg. Before each test, start()
 * resets the server's latest version, registers MediaProvider under the "media" authority, builds
 * Main with its Recent list via AppTest.tab, and waits for the list's update-check thread. The
 * tests call the list's JavaScript interface directly, wait with AppTest.waitFor for the toast or
 * activity that background work posts, then compare saved files, wallpaper bitmaps and the
 * server's counters.
 */
package com.obderio.holidayhdwallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import example.StubServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs that reach the app's servers, played by stubs/example/StubServer through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The name tree.jpg matches the file that startServer writes, so the server answers this URL
     * with the jpeg bytes.
     */
    static final String IMAGE = "http://content.example/wallpapers/tree.jpg";
    /**
     * Static so both test classes share one server; startServer creates it only once.
     */
    static StubServer server;
    /**
     * The exact bytes the server sends for tree.jpg, used to check saved files byte for byte.
     */
    static byte[] jpeg;
    Main main;
    HolidayHDWallpapers list;

    /** Receives the media scanner's scan, which SDK 35 sends to the "media" provider. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Argument of the last call() the provider received; null means no scan has arrived, and
         * start() resets it for every test.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The test expects the argument to be the canonical path of the saved file.
            scanned = arg;
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be set up and used.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only call records anything; query and the other methods answer with null or zero.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Returns at once when a server already exists, as happens when AppTest already called
        // this method in the same class loader.
        if (server != null) {
            return;
        }
        File folder = Files.createTempDirectory("wallpapers").toFile();
        File tree = new File(folder, "tree.jpg");
        // An all-black RGB image of 64 by 48 pixels; setWallpaperSetsTheServedImage checks these
        // sizes on the wallpaper bitmap.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", tree);
        // Reading the written file back gives the bytes as ImageIO encoded them, which is what the
        // server will send.
        jpeg = Files.readAllBytes(tree.toPath());
        // Port 0 lets the system pick a free port, which port() then reports; "1.0" as the latest
        // version means the update check finds nothing newer by default.
        server = new StubServer(0, folder, "1.0");
        // With these properties, plain http connections go to the local server, which reads the
        // requested host from the Host header.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        try {
            // Android's URL.getContent() hands back an image's stream, the JVM's an ImageProducer
            URLConnection.setContentHandlerFactory(type -> type.startsWith("image/") ? new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            } : null);
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }

    @Before
    public void start() throws Exception {
        // Reset because startOffersOnlyANewerVersionAndKeepsItsInstallId raises it to 1.1.
        server.latest = "1.0";
        // Registered before Main is built so that a media scan made during the test reaches this
        // provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaProvider.scanned = null;
        main = Robolectric.buildActivity(Main.class).setup().get();
        list = AppTest.tab(main, "tid1");
        // Waits for the start-up update check so that its request and any dialog it shows are done
        // before the test begins.
        finishUpdateCheck(list);
    }

    static void finishUpdateCheck(Activity list) throws InterruptedException {
        // Joins the thread held in the list's private field checkUpdate for at most 10 seconds,
        // then idles the looper so the result it posted runs.
        ReflectionHelpers.<Thread>getField(list, "checkUpdate").join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File saved(String name) {
        // Where the app is expected to save wallpapers: the HolidayHDWallpapers folder under
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "HolidayHDWallpapers/" + name);
    }

    @Test
    public void saveWritesTheServedImageAndHasItScanned() throws Exception {
        AppTest.page(list).saveWallpaper(IMAGE);
        // Waits for both the scan and the toast, since the test asserts on both.
        AppTest.waitFor(() -> MediaProvider.scanned != null && ShadowToast.getLatestToast() != null);
        File file = saved("tree.jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(file.toPath()));
        assertEquals("Wallpaper saved success in " + file.getPath(), ShadowToast.getTextOfLatestToast());
        assertEquals(file.getCanonicalPath(), MediaProvider.scanned);
        // Clearing toasts makes the next waitFor wait for a new toast instead of the success toast
        // already shown.
        ShadowToast.reset();
        // The server answers 404 for this missing file, so the failure toast must show and no file
        // may remain.
        AppTest.page(list).saveWallpaper("http://content.example/wallpapers/none.jpg");
        AppTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wallpaper download failed. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(saved("none.jpg").exists());
    }

    @Test
    public void setWallpaperSetsTheServedImage() throws Exception {
        AppTest.page(list).setWallpaper(IMAGE);
        AppTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The wallpaper has been set success!", ShadowToast.getTextOfLatestToast());
        // The system wallpaper must be the served 64x48 image, and the image must also have been
        // saved to the app folder.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(list)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(64, wallpaper.getWidth());
        assertEquals(48, wallpaper.getHeight());
        assertTrue(saved("tree.jpg").exists());
    }

    @Test
    public void shareOffersTheSavedImage() throws Exception {
        AppTest.page(list).shareWallpaper(IMAGE);
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        AppTest.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals("Select an action for sharing", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream must be the file Uri of the saved copy, holding the served bytes.
        assertEquals(Uri.fromFile(saved("tree.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(jpeg, Files.readAllBytes(saved("tree.jpg").toPath()));
    }

    @Test
    public void wallpaperMenuSavesTheChosenLink() throws Exception {
        AppTest.page(list).showWallpaperMenu(IMAGE);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Options", shadowOf(options).getTitle().toString());
        String[] items = {"Save Wallpaper", "Set as Wallpaper", "Share Wallpaper"};
        // Exactly three items, in the order Save, Set and Share.
        assertEquals(items.length, shadowOf(options).getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((MenuItem) shadowOf(options).getAdapter().getItem(i)).getTitle());
        }
        // Item 0 is Save, so the served bytes must be written to tree.jpg.
        shadowOf(options).clickOnItem(0);
        AppTest.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertArrayEquals(jpeg, Files.readAllBytes(saved("tree.jpg").toPath()));
    }

    @Test
    public void ratingIsSentOnlyWhenGiven() throws Exception {
        // Built the way the server keys ratings, app and install id joined by "/", so
        // server.ratings can be read for this install.
        String key = list.getPackageName() + "/" + list.getSharedPreferences("MyAppPreferences", 0).getString("installid", null);
        AppTest.rate(list, 0, AlertDialog.BUTTON_POSITIVE);
        // A zero-star confirm must send nothing; this is checked at once, without waiting.
        assertNull(server.ratings.get(key));
        AppTest.rate(list, 3, AlertDialog.BUTTON_POSITIVE);
        // Three stars must reach the server as the text "3.0" from a background request, so the
        // test waits for it.
        AppTest.waitFor(() -> "3.0".equals(server.ratings.get(key)));
    }

    @Test
    public void startOffersOnlyANewerVersionAndKeepsItsInstallId() throws Exception {
        // A newer version on the server must make the next list's update check offer it.
        server.latest = "1.1";
        HolidayHDWallpapers second = AppTest.tab(main, "tid2");
        finishUpdateCheck(second);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version 1.1 available", shadowOf(update).getTitle().toString());
        assertEquals("Do you want download new version ?", shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must open the app page for the package.
        assertEquals("http://apps.example/id=com.obderio.holidayhdwallpapers",
                shadowOf(second).getNextStartedActivity().getDataString());
        server.latest = "1.0";
        // Back at 1.0, the third list's check must offer nothing, so the last alert is still a
        // ProgressDialog, a subclass of AlertDialog.
        finishUpdateCheck(AppTest.tab(main, "tid3"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        String installId = list.getSharedPreferences("MyAppPreferences", 0).getString("installid", null);
        // Three checks share one install id, from tid1 in start() and from tid2 and tid3 here, so
        // the id read from preferences stays the same across them.
        assertEquals(3, (int) server.checks.get(installId));
    }
}
