/*
 * Opens each activity of the app in a 1024×600 landscape configuration with native graphics. It
 * checks that every listed view id resolves to a view of the expected widget type and saves one
 * screenshot per screen under target/screens. A default config is written to storage before each
 * test, so the screens start from the settings the boot broadcast would leave. opens does all the
 * work; the two tests only list screens, types and ids.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Every screen opens from its layout, finds the views its code looks up, and draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        // the boot broadcast writes it before any screen opens
        Host.write(Host.storage("keyhookconfig"), new Gson().toJson(new com.valrovo.keyhookbyexec.Config()));
    }

    /**
     * idsAndTypes mixes classes and ids: a class sets the expected type for the ids after it,
     * starting from View. For example, (ProgressBar.class, R.id.progressBar2, TextView.class,
     * R.id.lrc) checks progressBar2 as a ProgressBar and lrc as a TextView. A missing id gives
     * null, which isInstance rejects, so the failure message names the screen and the id's
     * resource name.
     */
    private static void opens(Class<? extends Activity> screen, Object... idsAndTypes) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // the store's catalogue arrives on a worker thread and shows two seconds in
        Thread.sleep(500);
        // The 3000 ms of looper time leaves a second of margin past that two-second delay; the
        // screenshot is taken only after it.
        Host.idle(3000);
        Class<?> type = View.class;
        for (Object item : idsAndTypes) {
            if (item instanceof Class) {
                type = (Class<?>) item;
            } else {
                // Any item that is not a class must be an Integer id, or the cast throws
                // ClassCastException.
                View view = activity.findViewById((Integer) item);
                assertTrue(screen.getSimpleName() + " " + activity.getResources().getResourceEntryName((Integer) item),
                        type.isInstance(view));
            }
        }
        // The screenshot is named after the activity class, such as target/screens/driving.png.
        Host.picture(activity, screen.getSimpleName());
    }

    @Test
    public void dashboard() throws Exception {
        // The dashboard is checked against its progress bar, then its text views, then its image
        // views.
        opens(driving.class, ProgressBar.class, R.id.progressBar2,
                TextView.class, R.id.lrc, R.id.music, R.id.GPSCount, R.id.server, R.id.travel, R.id.travel2,
                R.id.travel3, R.id.travel4, R.id.log, R.id.update_text, R.id.weather, R.id.cpu, R.id.cputemp, R.id.ram,
                R.id.disk, R.id.root, R.id.nowSpeed, R.id.updataCount, R.id.WeekDay, R.id.nowTime, R.id.nowDate,
                ImageView.class, R.id.wxacode, R.id.app1_bg, R.id.app2_bg, R.id.app3_bg, R.id.app4_bg, R.id.app5_bg,
                R.id.rootUser, R.id.BindWX, R.id.GPSStatus, R.id.bgPic, R.id.musicpre, R.id.musicnext, R.id.musicplay,
                R.id.weather_bg, R.id.gpsstatus_bg, R.id.server_bg, R.id.addr_bg, R.id.travel2_bg, R.id.travel3_bg,
                R.id.speed_bg, R.id.HWstatus_bg, R.id.p1, R.id.p2, R.id.p3, R.id.gosetting, R.id.log_bg, R.id.music_bg,
                R.id.halo, R.id.QQmusic_bg, R.id.musicPic, R.id.musicPicCover);
    }

    @Test
    public void otherScreens() throws Exception {
        // The six other screens open in turn within one test, so the first screen that fails stops
        // the later ones from being checked.
        opens(setting.class, Button.class, R.id.start360Onetime, R.id.myStroe, R.id.setPic, R.id.resetPic,
                R.id.openSetting, R.id.installApk, R.id.driveLimit, R.id.launcher, R.id.reloadwxcode, R.id.resetMid,
                R.id.w1, R.id.w2, R.id.w3, R.id.w4, R.id.w5, R.id.auto360, R.id.autoAP, R.id.back, R.id.launcherMode,
                R.id.goKeyHookSetting, R.id.khService, EditText.class, R.id.auto360Speed, ImageView.class, R.id.wxacode,
                TextView.class, R.id.MidInfo, R.id.appInfo);
        opens(drivelimit.class, EditText.class, R.id.limitNum, Button.class, R.id.save, R.id.back,
                TextView.class, R.id.log, CheckBox.class, R.id.checkBox0, R.id.checkBox1, R.id.checkBox2,
                R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7, R.id.checkBox8,
                R.id.checkBox9, R.id.checkBox10, R.id.checkBox11);
        opens(FileExplorerActivity.class, ListView.class, R.id.list_view);
        opens(apps_list.class, GridView.class, R.id.apps_list, Button.class, R.id.back);
        opens(myAppStroe.class, RecyclerView.class, R.id.storeList, R.id.dlList, Button.class, R.id.button);
        opens(MainActivity.class, TextView.class, R.id.log, Button.class, R.id.hookOk, R.id.hookMode,
                R.id.hookPower, R.id.hookHome, R.id.save, R.id.stop, EditText.class, R.id.hookToStart,
                R.id.hookToStartlong);
    }
}
