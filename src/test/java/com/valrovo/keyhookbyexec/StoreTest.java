/*
 * Drives the myAppStroe activity through Robolectric: two packages are installed, the store is
 * started, and once its catalogue list fills the test clicks through a download and an install,
 * checking button labels, progress, downloaded files and the install record. The helpers rows and
 * collect search the view tree under a list for views with one id, so index 0 is the first match
 * in layout order. setUp runs before each test. tearDown removes the proxy system properties,
 * which are JVM-wide and would otherwise still be set when later tests run.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app store against the store stand-in, licensed by the test. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Assigned inside each test; rows reads it, so it must be set before any helper is called.
     */
    private myAppStroe store;

    @Before
    public void setUp() {
        Host.mountStorage();
        MapService.vipuser = true;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Pre-order depth-first search: a view is checked before its children, and children in index
     * order, so matches come out top to bottom.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The views with that id in the list's rows, top to bottom. */
    private List<View> rows(int list, int id) {
        List<View> found = new ArrayList<>();
        collect(store.findViewById(list), id, found);
        return found;
    }

    /**
     * Each match is cast to Button, so any other view type with the id button2 would throw a
     * ClassCastException.
     */
    private List<String> buttons(int list) {
        List<String> texts = new ArrayList<>();
        for (View button : rows(list, R.id.button2)) {
            texts.add(((Button) button).getText().toString());
        }
        return texts;
    }

    @Test
    public void catalogueDownloadAndInstall() throws Exception {
        Host.installApp("com.example.carnav", 20);
        Host.installApp("com.example.carradio", 10);
        ActivityController<myAppStroe> controller = Robolectric.buildActivity(myAppStroe.class).setup();
        store = controller.get();
        // The list fills after setup returns, so the test polls for three buttons instead of
        // asserting at once.
        Host.await(() -> buttons(R.id.storeList).size() == 3);
        assertEquals(List.of("已安装", "可更新", "下载"), buttons(R.id.storeList));

        rows(R.id.storeList, R.id.button2).get(2).performClick();
        assertEquals("安装中", buttons(R.id.storeList).get(2));
        // A second click on the same row is what adds the entry to dlList; the first click only
        // changes its label.
        rows(R.id.storeList, R.id.button2).get(2).performClick();
        assertEquals(1, buttons(R.id.dlList).size());
        Host.await(() -> buttons(R.id.dlList).get(0).equals("点击安装"));
        assertEquals(100, ((ProgressBar) rows(R.id.dlList, R.id.progressBar).get(0)).getProgress());
        File apk = Host.storage("Download/行车记录.apk");
        // The server's archive holds a stored 256 KB filler entry plus a manifest entry and zip
        // headers, so only a complete download is larger than 256 * 1024 bytes.
        assertTrue(apk.length() > 256 * 1024);

        rows(R.id.dlList, R.id.button2).get(0).performClick();
        // the install runs off the main thread, which shows its result when it ends
        assertEquals("安装中", buttons(R.id.dlList).get(0));
        Host.await(() -> buttons(R.id.dlList).get(0).equals("安装成功"));
        // Success is also checked through target/pm-installed, which must name the downloaded
        // file's path.
        assertTrue(Host.read(new File("target/pm-installed")).contains(apk.getPath()));

        File other = Host.storage("Download/other.apk");
        // try-with-resources closes the zip, so the file is complete before the install message
        // points at it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        // Sends the install message straight to the store's handler, with no download list entry
        // behind it.
        store.appstoreHandler.sendMessage(myAppStroe.installApk(other.getPath()));
        Host.await(() -> Host.read(new File("target/pm-installed")).contains(other.getPath()));

        store.findViewById(R.id.button).performClick();
        assertTrue(store.isFinishing());
        // closed, the store stops refreshing its lists
        controller.destroy();
        Host.idle(2000);
        // Robolectric reports Duration.ZERO when the main looper has nothing queued, so any task
        // still posting itself after destroy would fail this.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aProxyClosesTheStore() throws Exception {
        // Set before buildActivity, so they are already in place when the activity's onCreate
        // runs; the 2500 ms idle is how long the test allows before it expects the store to be
        // finishing.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8888");
        store = Robolectric.buildActivity(myAppStroe.class).setup().get();
        Host.idle(2500);
        assertTrue(store.isFinishing());
    }
}
