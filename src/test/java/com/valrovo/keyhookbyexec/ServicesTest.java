/*
 * Exercises the boot receiver and the services through the static fields they expose. It covers
 * which services boot requests, the config file boot leaves, how MapService tracks a fix and
 * reports it, and how dlService decides, rechecks and announces the day's driving restriction from
 * the plate and mode flags in the config. Each test starts from the wall clock, mounted storage
 * and cleared service statics, because statics keep their values between tests in one process.
 * Proxy properties that one test sets are cleared after it.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Boot, MapService and dlService as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // the head unit's clock is the wall clock
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Host.mountStorage();
        MapService.instance = null;
        HookService.instance = null;
        dlService.instance = null;
        // isLimit is static and read by limit(), so it starts from 0 in each test.
        MapService.isLimit = 0;
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Returns the short class names of the services the boot broadcast asked to start, in order.
     * It also empties the queue so the next call sees only its own requests; the services
     * themselves are not created.
     */
    private List<String> bootStarts() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(100);
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName());
        }
        return started;
    }

    @Test
    public void bootWritesADefaultConfigAndStartsTheServices() throws Exception {
        // With no config file, boot writes the defaults and starts just these two services;
        // khServiceAutoStart is off in those defaults.
        assertEquals(List.of(".MapService", ".dlService"), bootStarts());
        Config written = new Gson().fromJson(Host.read(Host.storage("keyhookconfig")), Config.class);
        assertEquals("com.tencent.qqmusiccar", written.app1);
        assertFalse(written.khServiceAutoStart);

        Host.write(Host.storage("keyhookconfig"), "{\"khServiceAutoStart\":true}");
        // A config that turns on khServiceAutoStart puts HookService ahead of the other two.
        assertEquals(List.of(".HookService", ".MapService", ".dlService"), bootStarts());

        // an empty file, as a cut-short write leaves it: the defaults again
        Host.write(Host.storage("keyhookconfig"), "");
        assertEquals(List.of(".MapService", ".dlService"), bootStarts());
        // no file, in a fresh process, while the key-hook screen is open
        ActivityController<MainActivity> keyHook = Robolectric.buildActivity(MainActivity.class).setup();
        Host.storage("keyhookconfig").delete();
        // The receiver's static config is cleared, so this boot cannot reuse the config left from
        // the previous call.
        AutoStartReceiver.config = null;
        assertEquals(List.of(".MapService", ".dlService"), bootStarts());
        Host.storage("keyhookconfig").delete();
        // dlService gets the same treatment, with no file and no static config. It still ends its
        // log on the no-restriction line and writes a default config back to storage.
        dlService.config = null;
        Robolectric.buildService(dlService.class).create();
        assertTrue(dlService.limitLog.endsWith("今日不限行"));
        assertEquals("com.tencent.qqmusiccar", new Gson().fromJson(Host.read(Host.storage("keyhookconfig")), Config.class).app1);
        keyHook.destroy();
    }

    @Test
    public void mapServiceFollowsTheFixAndReportsWithoutLicence() throws Exception {
        Robolectric.buildService(MapService.class).create();
        String mid = MapService.Mid;
        // The machine code is 16 characters long and is saved to keyhookmid when the service is
        // created.
        assertEquals(16, mid.length());
        assertEquals(mid, Host.read(Host.storage("keyhookmid")));

        Host.gpsFix(31.2304, 121.4737, 72, 6);
        assertEquals("31.2304", MapService.nowLatitud);
        assertEquals("121.4737", MapService.nowLongitude);
        // Speed is read back in km/h: 72 km/h was sent as 20 m/s and comes back as "72.0".
        assertEquals("72.0", MapService.nowSpeed);
        assertEquals(6, MapService.GPSStarCount);

        int before = MapService.updataCount;
        File reports = new File("target/stand-in-reports.log");
        // Waits until a report line with the machine code, position and speed reaches the log file
        // and the update counter has moved past its earlier value.
        Host.await(() -> Host.read(reports).contains(mid + " 31.2304 121.4737 72.0") && MapService.updataCount > before);
        assertTrue(MapService.updataOk);
        assertFalse(MapService.vipuser);

        // the server out of reach
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        Host.await(() -> !MapService.updataOk);

        // a reset makes and keeps a new machine code
        MapService.getMid(true);
        // After getMid(true) the code differs from the first one, and keyhookmid holds the new
        // value.
        assertNotEquals(mid, MapService.Mid);
        assertEquals(MapService.Mid, Host.read(Host.storage("keyhookmid")));
    }

    /**
     * Writes the given config text, creates a fresh dlService that reads it, and returns isLimit
     * and limitLog joined by a space, such as "2 …"; callers check the leading digit or the log's
     * ending.
     */
    private String limit(String config) throws Exception {
        Host.write(Host.storage("keyhookconfig"), config);
        Robolectric.buildService(dlService.class).create();
        return MapService.isLimit + " " + dlService.limitLog;
    }

    @Test
    public void dlServiceDecidesTodaysRestriction() throws Exception {
        LocalDate today = LocalDate.now();
        int day = today.getDayOfMonth();
        boolean weekend = today.getDayOfWeek() == DayOfWeek.SATURDAY || today.getDayOfWeek() == DayOfWeek.SUNDAY;
        // Plates are chosen by the parity of today's day. On the 14th, samePlate is 1234 (even,
        // like the day) and otherPlate is 1235; on the 15th they swap.
        String samePlate = day % 2 == 0 ? "1234" : "1235";
        String otherPlate = day % 2 == 0 ? "1235" : "1234";

        // With odd-even mode lc1 on, a plate that matches the day's parity gives 2 and the other
        // plate gives 1.
        assertTrue(limit("{\"lc1\":true,\"limitNum\":\"" + samePlate + "\"}").startsWith("2 "));
        assertTrue(limit("{\"lc1\":true,\"limitNum\":\"" + otherPlate + "\"}").startsWith("1 "));
        // lc2 turns the mismatched plate into 2 on Saturday and Sunday only.
        assertTrue(limit("{\"lc1\":true,\"lc2\":true,\"limitNum\":\"" + otherPlate + "\"}")
                .startsWith(weekend ? "2 " : "1 "));
        // weekday mode overrides the plate: lc5..lc11 open Monday..Sunday
        String open = "\"lc" + (4 + today.getDayOfWeek().getValue()) + "\":true";
        // With lc4 on, setting today's flag gives 2 even for the mismatched plate; on a Wednesday
        // (value 3), for example, the flag is lc7. Without today's flag, even the matching plate
        // gives 1.
        assertTrue(limit("{\"lc1\":true,\"lc4\":true," + open + ",\"limitNum\":\"" + otherPlate + "\"}").startsWith("2 "));
        assertTrue(limit("{\"lc1\":true,\"lc4\":true,\"limitNum\":\"" + samePlate + "\"}").startsWith("1 "));
        // a plate that is no number
        String log = limit("{\"lc1\":true,\"limitNum\":\"京A\"}");
        // A non-numeric plate yields 0 and a log that ends on the error line; the log also serves
        // as the assertion's message.
        assertTrue(log, log.startsWith("0 ") && log.endsWith("限行分析出错"));
        // both modes off after a restricted day, and an empty file: no restriction
        assertTrue(limit("{}").startsWith("2 "));
        assertTrue(limit("").endsWith("最终判断结果: 今日不限行"));
    }

    @Test
    public void dlServiceRechecksAtMidnightUntilDestroyed() throws Exception {
        // the next midnight after which the day's parity changes (not the 31st to the 1st)
        LocalDate next = LocalDate.now().plusDays(1);
        // Skips days whose parity equals the day before; the 31st to the 1st, for example, keeps
        // odd parity. The loop stops at the first midnight where parity flips.
        while (next.getDayOfMonth() % 2 == next.minusDays(1).getDayOfMonth() % 2) {
            next = next.plusDays(1);
        }
        // The clock is set two seconds before that midnight, so the recheck falls inside the 3000
        // ms idled below; if the next such day is the 15th, that is 23:59:58 on the 14th, with
        // plate 1235.
        SystemClock.setCurrentTimeMillis(next.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 2000);
        String plate = next.getDayOfMonth() % 2 == 0 ? "1234" : "1235";
        // Before midnight the plate does not match today's parity, so it gives 1; once midnight
        // passes it matches, and isLimit becomes 2.
        assertTrue(limit("{\"lc1\":true,\"limitNum\":\"" + plate + "\"}").startsWith("1 "));
        Host.idle(3000);
        assertEquals(2, MapService.isLimit);

        dlService.instance.onDestroy();
        Host.idle(1000);
        // Zero means the main looper has no task scheduled, so destroying the service also removed
        // the midnight recheck.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void dlServiceAnnouncesARestrictedDay() throws Exception {
        Context context = app;
        // Registers a 1500 ms duration for the raw limit0 sound so that the shadow media player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://com.valrovo.keyhookbyexec/" + R.raw.limit0)), new ShadowMediaPlayer.MediaInfo(1500, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int day = LocalDate.now().getDayOfMonth();

        limit("{\"lc0\":true,\"lc1\":true,\"limitNum\":\"" + (day % 2 == 0 ? "1234" : "1235") + "\"}");
        Host.idle(100);
        // The matching plate leads to no audio focus request, so nothing is announced.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        limit("{\"lc0\":true,\"lc1\":true,\"limitNum\":\"" + (day % 2 == 0 ? "1235" : "1234") + "\"}");
        Host.idle(100);
        // The mismatched plate, with lc0 on, requests transient audio focus for the announcement.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }
}
