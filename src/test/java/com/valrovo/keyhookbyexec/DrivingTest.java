/*
 * Opens the dashboard activity driving under Robolectric on a fixed landscape screen. Host.idle
 * lets its periodic work run, so each assertion sees what it drew from MapService's static fields,
 * the keyhookconfig file and the server answers. setUp resets the statics the tests read, because
 * their values otherwise carry over between tests. Further tests cover the control buttons, the
 * music widget driven by a status file, the self-update refusal, and the static helpers for
 * distance, date formatting, week day and round bitmaps.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.TimeZone;

/** The dashboard as the launcher opens it, ticking on the main looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class DrivingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private driving dashboard;

    @Before
    public void setUp() {
        // Aligns the emulated clock with the wall clock, so the dashboard's date and week day
        // match LocalDate.now in the assertions.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Host.mountStorage();
        // No running service by default; tests that need one set it or start it themselves.
        MapService.instance = null;
        MapService.nowSpeed = "0";
        MapService.nowLatitud = "0";
        MapService.nowLongitude = "0";
        MapService.Mid = "";
        MapService.needUpdate = false;
        MapService.vipuser = false;
        driving.instance = null;
        driving.w5Setting = false;
        // Clears the weather and address flags and locks so every test begins with no fetch marked
        // as done or in progress.
        driving.getweather = driving.getweatherlock = driving.getAddr = driving.getAddrlock = false;
    }

    @After
    public void tearDown() {
        // Clears the proxy so the unreachable one set in the weather test cannot break HTTP in
        // later tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void open() {
        // setup runs the activity through create, start, resume and visible, so its periodic work
        // is already scheduled.
        dashboard = Robolectric.buildActivity(driving.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return dashboard.findViewById(id).getVisibility();
    }

    private int drawable(int id) {
        // Compares by the resource id the drawable was created from, matching it against
        // R.drawable constants.
        return shadowOf(((ImageView) dashboard.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes the file, raises the reload flag the way MainActivity.saveConfig does, then idles one
     * tick so the dashboard rereads it.
     */
    private void config(Config config) throws Exception {
        Host.write(Host.storage("keyhookconfig"), new Gson().toJson(config));
        driving.needReloadWidget = true;
        Host.idle(1000);
    }

    @Test
    public void showsTheHostTheSpeedTheRulesAndTheWidgets() throws Exception {
        // no config file, in a fresh process, while the key-hook screen is open: a default one is written
        ActivityController<MainActivity> keyHook = Robolectric.buildActivity(MainActivity.class).setup();
        // Deleted after MainActivity has already loaded, and driving.config is nulled, so the
        // dashboard starts with no file and no cached config.
        Host.storage("keyhookconfig").delete();
        driving.config = null;
        open();
        keyHook.destroy();
        // The rewritten file parses, and its first app slot holds Config's default value.
        assertEquals("com.tencent.qqmusiccar", new Gson().fromJson(Host.read(Host.storage("keyhookconfig")), Config.class).app1);
        // get() without create sets instance only, so the dashboard sees a service with no
        // location callbacks; the speeds below are written by hand.
        MapService.instance = Robolectric.buildService(MapService.class).get();
        Host.idle(1000);
        assertTrue(text(R.id.cpu).startsWith("内存容量 ") && text(R.id.disk).startsWith("磁盘剩余 "));
        assertEquals(LocalDate.now().toString(), text(R.id.nowDate));
        assertTrue(text(R.id.nowTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(driving.getWeekDay(), text(R.id.WeekDay));

        // Each speed shows its integer part and picks a halo band. For example, "45.6" shows "45"
        // with the _50 halo, and "123.0" shows "123" with the _90 halo.
        String[] speeds = {"0", "5.5", "45.6", "123.0"};
        int[] halos = {R.drawable.bg_dashbroad_circle, R.drawable.bg_dashbroad_circle_10,
                R.drawable.bg_dashbroad_circle_50, R.drawable.bg_dashbroad_circle_90};
        for (int i = 0; i < speeds.length; i++) {
            MapService.nowSpeed = speeds[i];
            Host.idle(1000);
            assertEquals(speeds[i].split("\\.")[0], text(R.id.nowSpeed));
            assertEquals(halos[i], drawable(R.id.halo));
        }
        assertEquals(R.drawable.pwarning, drawable(R.id.p1));

        String[] limits = {"限行分析 服务异常", "今日限行", "今日不限行"};
        // isLimit 0, 1 and 2 map in order to the failure, limited and not-limited texts.
        for (int i = 0; i < 3; i++) {
            MapService.isLimit = i;
            Host.idle(1000);
            assertEquals(limits[i], text(R.id.root));
        }
        MapService.updataOk = false;
        Host.idle(1000);
        assertEquals("服务器状态\n已断开", text(R.id.server));
        MapService.updataOk = true;
        Host.idle(1000);
        assertEquals("服务器状态\n已连接", text(R.id.server));

        // widget3 off hides the travel card, widget5 on shows the music and weather cards, and an
        // unreadable wallpaper path falls back to bg_2.
        Config config = new Config();
        config.widget3 = false;
        config.widget5 = true;
        config.bg = "/mnt/udisk1/missing-wallpaper.png";
        config(config);
        assertEquals(View.INVISIBLE, shown(R.id.travel));
        assertEquals(View.VISIBLE, shown(R.id.musicPic));
        assertEquals(View.VISIBLE, shown(R.id.weather));
        assertEquals(R.drawable.bg_2, drawable(R.id.bgPic));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void addressAndWeatherComeFromTheServerForTheFix() throws Exception {
        open();
        Host.startRequestedServices();
        Host.gpsFix(22.5431, 114.0579, 30, 5);
        // Fetches the same URLs the dashboard uses, so the expected text follows the server's
        // answer. Weather fields 0, 1, 2 and 5 are shown.
        String[] weather = get("http://car.example/weather.php?longitude=114.0579&latitude=22.5431").split("\\|");
        String address = get("http://car.example/addr.php?longitude=114.0579&latitude=22.5431");
        Host.await(() -> text(R.id.weather).equals(weather[0] + "\n\n" + weather[1] + "\n" + weather[2] + "\n" + weather[5])
                && text(R.id.travel).contains("起 " + address));

        // Routes HTTP through a local port that is not expected to answer, so the refresh click
        // fails and shows the error text.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        dashboard.findViewById(R.id.weather_bg).performClick();
        Host.await(() -> text(R.id.weather).startsWith("获取天气信息出错"));
    }

    @Test
    public void controlsSendLaunchAndOpen() throws Exception {
        open();
        dashboard.findViewById(R.id.musicpre).performClick();
        dashboard.findViewById(R.id.musicplay).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Previous is sent as a key down and play/pause as a key up; both go out as media-button
        // broadcasts.
        KeyEvent previous = sent.get(sent.size() - 2).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        KeyEvent play = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(sent.size() - 1).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, previous.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, previous.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, play.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, play.getAction());

        // An installed app 1 launches; app 2 is not installed, so it only toasts and starts
        // nothing.
        Host.installApp("com.tencent.qqmusiccar", 1);
        dashboard.findViewById(R.id.app1_bg).performClick();
        assertEquals("com.tencent.qqmusiccar", shadowOf(dashboard).getNextStartedActivity().getComponent().getPackageName());
        dashboard.findViewById(R.id.app2_bg).performClick();
        assertEquals("没有安装 com.autonavi.amapauto", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        dashboard.findViewById(R.id.app5_bg).performClick();
        assertEquals(apps_list.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        dashboard.findViewById(R.id.gosetting).performClick();
        assertEquals(setting.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        dashboard.findViewById(R.id.BindWX).performClick();
        assertEquals("未获取设备码,无法请求绑定码,请重试", ShadowToast.getTextOfLatestToast());
        // Without Mid the bind button only toasts. With one, it shows the code image, which loads
        // asynchronously and hides on tap.
        MapService.Mid = "0123456789ABCDEF";
        ImageView code = dashboard.findViewById(R.id.wxacode);
        dashboard.findViewById(R.id.BindWX).performClick();
        assertEquals(View.VISIBLE, code.getVisibility());
        Host.await(() -> code.getDrawable() != null);
        code.performClick();
        assertEquals(View.GONE, code.getVisibility());

        // needUpdate alone does not open the store; vipuser must also be true.
        MapService.needUpdate = true;
        dashboard.findViewById(R.id.update_text).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        MapService.vipuser = true;
        dashboard.findViewById(R.id.update_text).performClick();
        assertEquals(myAppStroe.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // 35 taps start nothing; the 36th opens MainActivity.
        for (int i = 0; i < 35; i++) {
            dashboard.findViewById(R.id.GPSStatus).performClick();
        }
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        dashboard.findViewById(R.id.GPSStatus).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicWidgetFollowsThePlayerStatus() throws Exception {
        Config config = new Config();
        config.widget5 = true;
        config.widget1 = false;
        Host.write(Host.storage("keyhookconfig"), new Gson().toJson(config));
        open();
        // Reads the private static status-file path by reflection, so the test writes where the
        // dashboard reads.
        Field field = driving.class.getDeclaredField("JsonPlayStatus");
        field.setAccessible(true);
        File status = (File) field.get(null);
        String fresh = "{\"name\":\"晴天\",\"singer\":\"歌手甲\",\"lrc\":\"故事的小黄花\",\"currTime\":30,\"totalTime\":120,"
                + "\"isPlaying\":true,\"img\":\"\",\"time\":";
        // A time stamp of now makes the status fresh. With currTime 30 of totalTime 120, the bar
        // shows 30 * 100 / 120 = 25.
        Host.write(status, fresh + System.currentTimeMillis() + "}");
        Host.idle(1000);
        assertEquals("晴天\r\n歌手甲", text(R.id.music));
        assertEquals("故事的小黄花", text(R.id.lrc));
        assertEquals(25, ((ProgressBar) dashboard.findViewById(R.id.progressBar2)).getProgress());

        // A stamp 60 s old counts as stale, so the music card is replaced by the log.
        Host.write(status, fresh + (System.currentTimeMillis() - 60000) + "}");
        Host.idle(1000);
        assertEquals(View.INVISIBLE, shown(R.id.musicPic));
        assertEquals(View.VISIBLE, shown(R.id.log));
        assertEquals("\n音乐控制", text(R.id.music));

        Host.write(status, fresh + System.currentTimeMillis() + "}");
        Host.idle(1000);
        assertEquals(View.VISIBLE, shown(R.id.musicPic));
        assertEquals(View.INVISIBLE, shown(R.id.log));

        // no player to open: the cover falls back to app1
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes unresolved starts throw, so both the player list and the
        // app-1 fallback fail with toasts.
        dashboard.findViewById(R.id.musicPicCover).performClick();
        assertTrue(ShadowToast.showedToast("进入小云音乐播放列表失败,请升级小云音乐"));
        assertEquals("没有安装 com.tencent.qqmusiccar", ShadowToast.getTextOfLatestToast());

        // a zero total time: the tick survives and the clock goes on
        Host.write(status, fresh.replace("\"totalTime\":120", "\"totalTime\":0") + System.currentTimeMillis() + "}");
        String before = text(R.id.nowTime);
        Host.idle(2000);
        assertTrue(!text(R.id.nowTime).equals(before));
        // the status file's path is fixed for the whole run: later tests start without a player
        status.delete();
    }

    @Test
    public void selfUpdateRefusesAnApkWithAnotherSignature() throws Exception {
        open();
        Host.startRequestedServices();
        // Waits for the refusal, then checks the download finished, the update flag stayed set and
        // the file is over 256 KB.
        Host.await(() -> text(R.id.log).contains("安装包签名校验失败,已取消安装"));
        assertTrue(text(R.id.log).contains("下载完成..."));
        assertTrue(MapService.needUpdate);
        assertTrue(Host.storage("binyuetool.apk").length() > 256 * 1024);
    }

    @Test
    public void rules() {
        // One degree of longitude at the equator gives 6378137 m × π / 180 = 111319.4908 m.
        // Arguments go longitude then latitude, the distance is symmetric, and equal points give
        // 0.
        assertEquals(111319.4908, driving.getDistance(0, 0, 1, 0), 1e-9);
        assertEquals(driving.getDistance(116.3975, 39.9087, 121.4737, 31.2304),
                driving.getDistance(121.4737, 31.2304, 116.3975, 39.9087), 1e-9);
        assertEquals(0, driving.getDistance(121.4737, 31.2304, 121.4737, 31.2304), 0);

        // UTC pins the output. 0 yields "", and 86400 + 3660 s is one day, one hour and one minute
        // after the epoch: "01-02 01:01".
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("", driving.formatData("MM-dd HH:mm", 0));
        assertEquals("01-02 01:01", driving.formatData("MM-dd HH:mm", 86400 + 3660));
        String[] days = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
        // getValue is 1 for Monday, so the table starts on Monday.
        assertEquals(days[LocalDate.now().getDayOfWeek().getValue() - 1], driving.getWeekDay());

        Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap round = driving.circleBitmap(square);
        // The corners of a 20×20 square fall outside the circle and become transparent; the centre
        // keeps its red.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(0, Color.alpha(round.getPixel(19, 19)));
        assertEquals(Color.RED, round.getPixel(10, 10));
    }
}
