/*
 * Drives the settings screen, the restriction screen and the key-hook screen by clicking their
 * views. It checks what they show, what they save to the keyhookconfig file, and which activities
 * and services they start or stop. Each test begins with a default config file, no licence and
 * cleared service instances. saved() reads the file back after each change, so assertions see what
 * the screens persisted. A WallpaperManager shadow captures the bitmap a screen sets, and pick()
 * stands in for the file picker by answering the screen's request with a path.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The settings screen, the restriction screen and the key-hook screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = SettingsTest.HostWallpaper.class)
public class SettingsTest {
    /** The head unit's wallpaper: Robolectric's own shadow needs a newer SDK than 35. */
    @Implements(WallpaperManager.class)
    public static class HostWallpaper {
        /**
         * Holds the last bitmap passed to setBitmap; it is static so the test can read it without
         * the manager instance.
         */
        static Bitmap wallpaper;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        Host.write(Host.storage("keyhookconfig"), new Gson().toJson(new Config()));
        // The licence flag and the machine code are static, so each test starts unlicensed.
        MapService.vipuser = false;
        MapService.Mid = "";
        HookService.instance = null;
        dlService.instance = null;
    }

    /**
     * Parses the config file from storage, so each call sees the current saved state rather than
     * the screen's in-memory copy.
     */
    private static Config saved() throws Exception {
        return new Gson().fromJson(Host.read(Host.storage("keyhookconfig")), Config.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        // performClick runs the view's click listener synchronously on the test thread, so its
        // effects can be asserted right after.
        activity.findViewById(id).performClick();
    }

    @Test
    public void togglesShowTheirStateAndPersist() throws Exception {
        // the first start: no config file yet, nor a config in memory
        Host.storage("keyhookconfig").delete();
        // With no file and no config in memory, opening the screen writes the defaults, such as
        // auto360Speed 12.
        setting.config = null;
        ActivityController<setting> controller = Robolectric.buildActivity(setting.class).setup();
        setting screen = controller.get();
        assertEquals(12, saved().auto360Speed);
        assertEquals("已启用", text(screen, R.id.w1));
        assertEquals("已禁用", text(screen, R.id.w5));
        // The w1 to w5 toggles act as a single choice: turning w5 on turns w1 off, and each click
        // is saved at once.
        click(screen, R.id.w5);
        assertEquals("已启用", text(screen, R.id.w5));
        assertEquals("已禁用", text(screen, R.id.w1));
        assertTrue(saved().widget5 && !saved().widget1);
        click(screen, R.id.w1);
        assertTrue(saved().widget1 && !saved().widget5);
        click(screen, R.id.khService);
        assertEquals("已启用", text(screen, R.id.khService));
        assertTrue(saved().khServiceAutoStart);

        ((EditText) screen.findViewById(R.id.auto360Speed)).setText("30");
        // The typed speed reaches the file when back is clicked.
        click(screen, R.id.back);
        assertEquals(30, saved().auto360Speed);

        // closed, the screen stops refreshing its machine code
        String shown = text(screen, R.id.MidInfo);
        controller.destroy();
        // A new machine code set after destroy must not reach the label within a second of looper
        // time.
        MapService.Mid = "0123456789ABCDEF";
        Host.idle(1000);
        assertEquals(shown, text(screen, R.id.MidInfo));
    }

    @Test
    public void gatedButtonsOpenOnlyWithALicence() throws Exception {
        MapService.Mid = "0123456789ABCDEF";
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        click(screen, R.id.reloadwxcode);
        int[] gated = {R.id.myStroe, R.id.installApk, R.id.goKeyHookSetting};
        // Without a licence, each gated button shows the no-permission toast and starts no
        // activity.
        for (int id : gated) {
            click(screen, id);
            assertEquals("没有权限使用此功能!", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
        Host.idle(200);
        // After 200 ms the machine-code label ends with the unlicensed marker.
        assertTrue(text(screen, R.id.MidInfo).endsWith("[未授权]"));

        // With the licence flag set, the same buttons open the store, the file explorer and the
        // key-hook screen, in that order.
        MapService.vipuser = true;
        Class<?>[] opened = {myAppStroe.class, FileExplorerActivity.class, MainActivity.class};
        for (int i = 0; i < gated.length; i++) {
            click(screen, gated[i]);
            assertEquals(opened[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void otherButtonsOpenTheirScreensAndResetTheMachineCode() throws Exception {
        MapService.getMid(false);
        String before = MapService.Mid;
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        int[] buttons = {R.id.driveLimit, R.id.openSetting, R.id.launcher};
        // Each button's started activity is checked by class name; the last two are system screens
        // outside the app.
        String[] opened = {drivelimit.class.getName(), "com.android.settings.Settings",
                "com.android.internal.app.ResolverActivity"};
        for (int i = 0; i < buttons.length; i++) {
            click(screen, buttons[i]);
            assertEquals(opened[i], shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // Reset hides its own button and makes a new 16-character code, which is written to
        // keyhookmid.
        click(screen, R.id.resetMid);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.resetMid).getVisibility());
        assertEquals(16, MapService.Mid.length());
        assertTrue(!MapService.Mid.equals(before));
        assertEquals(MapService.Mid, Host.read(Host.storage("keyhookmid")));
    }

    /**
     * Clicks the button, takes the activity request it started, and answers it with RESULT_OK and
     * a file_path extra, as a picker returns a choice. The screen's result handler runs inside
     * receiveResult.
     */
    private static void pick(setting screen, int button, File file) {
        click(screen, button);
        Intent request = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
    }

    @Test
    public void pickedFilesBecomeTheWallpaperOrAreInstalled() throws Exception {
        MapService.vipuser = true;
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        // An 8×8 PNG with an upper-case extension.
        File picture = Host.storage("Pictures/Road.PNG");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(screen, R.id.setPic, picture);
        assertEquals(picture.getPath(), saved().bg);
        assertEquals("壁纸设置成功 !", ShadowToast.getTextOfLatestToast());
        // The wallpaper is the picked picture itself, 8 pixels wide.
        assertEquals(8, HostWallpaper.wallpaper.getWidth());
        click(screen, R.id.resetPic);
        assertEquals("", saved().bg);

        File apk = Host.storage("Download/Nav.apk");
        apk.getParentFile().mkdirs();
        // A zip that holds just an empty manifest entry is the package to install.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        pick(screen, R.id.installApk, apk);
        // the install runs off the main thread, which shows its result when it ends
        assertEquals("准备安装 请稍等!", ShadowToast.getTextOfLatestToast());
        // Polled with await because the result toast comes later; once it shows,
        // target/pm-installed lists the file's path.
        Host.await(() -> "安装成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Host.read(new File("target/pm-installed")).contains(apk.getPath()));
        File notApk = Host.storage("Download/notes.apk");
        // A plain text file with the .apk extension ends in the failure toast.
        Host.write(notApk, "not a package");
        pick(screen, R.id.installApk, notApk);
        Host.await(() -> "安装失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void restrictionScreenSavesRestartsAndShowsTheDecision() throws Exception {
        // an empty file, as a cut-short write leaves it
        Host.write(Host.storage("keyhookconfig"), "");
        // The screen opens over the empty config file.
        drivelimit screen = Robolectric.buildActivity(drivelimit.class).setup().get();
        ((EditText) screen.findViewById(R.id.limitNum)).setText("1234");
        ((CheckBox) screen.findViewById(R.id.checkBox1)).setChecked(true);
        click(screen, R.id.save);
        assertEquals("1234", saved().limitNum);
        assertTrue(saved().lc1);
        // peek leaves the request queued, so startRequestedServices can then create dlService from
        // it.
        assertEquals(dlService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.startRequestedServices();
        Host.idle(1000);
        // The created service's decision reaches the screen's log within a second of looper time
        // and names the plate's parity.
        assertTrue(text(screen, R.id.log).contains("单双号限行开启 车牌双号"));

        // Saving again while the service runs stops it and then starts it again.
        click(screen, R.id.save);
        assertEquals(dlService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(dlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void keyHookScreenShowsReportsAndRestartsTheService() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildService(HookService.class).create();
        // Waits for the service to report its start in the screen's log.
        Host.await(() -> text(screen, R.id.log).contains("服务已启动"));

        assertEquals("已禁用", text(screen, R.id.hookOk));
        click(screen, R.id.hookOk);
        assertEquals("已启用", text(screen, R.id.hookOk));
        ((EditText) screen.findViewById(R.id.hookToStart)).setText("com.example.nav");
        // Save writes the toggled hookOk, the unchanged hookMode and the typed package, then stops
        // and restarts HookService.
        click(screen, R.id.save);
        assertTrue(saved().hookOk);
        assertFalse(saved().hookMode);
        assertEquals("com.example.nav", saved().hookToStart);
        assertEquals(HookService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HookService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
