/*
 * Runs HookService against key events written to the queue file named by GETEVENT_QUEUE. Each test
 * checks what a press does: launch an app, send a media-key broadcast, write a key code to the
 * file named by INPUT_LOG, or only log. start writes keyhookconfig and opens MainActivity, so the
 * service's log lines land in its TextView. It then creates the service and waits for the
 * listening message before any key is pressed.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Locale;

/** HookService with the device stand-ins: key events go in through getevent's queue. */
@RunWith(RobolectricTestRunner.class)
public class HookServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both variables must be set for the run; new File with a null path throws a
     * NullPointerException when the test class is instantiated.
     */
    private final File queue = new File(System.getenv("GETEVENT_QUEUE"));
    private final File keys = new File(System.getenv("INPUT_LOG"));
    private ServiceController<HookService> service;
    private MainActivity screen;
    /**
     * Event time stamp in seconds. Each press moves it 10 s on, so presses never overlap in time.
     */
    private double seconds = 1000;

    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        Host.write(queue, "");
        // The queue and its .taken companion are reset together, along with the key log.
        Host.write(new File(queue + ".taken"), "0");
        Host.write(keys, "");
        Host.installApp("com.example.nav", 1);
        Host.installApp("com.example.radio", 1);
    }

    private void start(String config) throws Exception {
        Host.write(Host.storage("keyhookconfig"), config);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only create runs; the service is never given a start command.
        service = Robolectric.buildService(HookService.class).create();
        Host.await(() -> log().contains("Root权限获取成功 开始监听"));
    }

    @After
    public void tearDown() throws Exception {
        // the service stops reading, and its su shell (with the getevent it runs) ends
        service.destroy();
        // Gives the ending shell time before the next setUp truncates the shared files.
        Thread.sleep(300);
    }

    private String log() {
        return ((TextView) screen.findViewById(R.id.log)).getText().toString();
    }

    /** A press and release of the key, with their sync events, as the input device reports them. */
    private void press(String code, double held) throws Exception {
        // For press("02ea", 0.3) at 1000 s, the lines are "1000.000000 0001 02ea 00000001", a sync
        // line, then "1000.300000 0001 02ea 00000000" and another sync. The gap decides short or
        // long.
        String format = "%.6f %s\n";
        try (FileWriter out = new FileWriter(queue, true)) {
            out.write(String.format(Locale.US, format, seconds, "0001 " + code + " 00000001")
                    + String.format(Locale.US, format, seconds, "0000 0000 00000000")
                    + String.format(Locale.US, format, seconds + held, "0001 " + code + " 00000000")
                    + String.format(Locale.US, format, seconds + held, "0000 0000 00000000"));
        }
        seconds += 10;
    }

    private String launched() throws Exception {
        // Waits for a started activity, then consumes it, so the next call sees only later
        // launches.
        Host.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void keysDoWhatTheOptionsSay() throws Exception {
        start("{\"hookMode\":true,\"hookOk\":true,\"hookPower\":true,\"hookHome\":true,"
                + "\"hookToStart\":\"com.example.nav\",\"hookToStartlong\":\"com.example.radio\"}");
        // A 0.3 s press starts hookToStart and a 2.5 s press starts hookToStartlong. Once that
        // package is removed, the long press only logs the failure.
        press("02ea", 0.3);
        assertEquals("com.example.nav", launched());
        press("02ea", 2.5);
        assertEquals("com.example.radio", launched());
        shadowOf(app.getPackageManager()).removePackage("com.example.radio");
        press("02ea", 2.5);
        Host.await(() -> log().contains("启动失败 没有安装 com.example.radio"));

        // A short OK press sends play/pause. A 3 s hold on OK, then on 02ed, each appends "4" to
        // the key log.
        press("0235", 0.2);
        Host.await(() -> log().contains("监听[方控OK]键已开启 执行设定操作 播放/暂停"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent media = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, media.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, ((KeyEvent) media.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
        press("0235", 3);
        Host.await(() -> Host.read(keys).equals("4\n"));
        press("02ed", 3);
        Host.await(() -> Host.read(keys).equals("4\n4\n"));

        // This code launches the app's own package.
        press("0234", 0.2);
        assertEquals(app.getPackageName(), launched());

        // An unknown code only logs its raw down line. The sleep gives a wrong launch time to
        // appear before the null check.
        press("0100", 0.2);
        Host.await(() -> log().contains("检测到未定义按键操作 短按\n键值[ 0001 0100 00000001 ]"));
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEmptyConfigIsAReadFailure() throws Exception {
        // The screen loads its config before the file is emptied, so only the service's read meets
        // the empty file.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.write(Host.storage("keyhookconfig"), "");
        service = Robolectric.buildService(HookService.class).create();
        Host.await(() -> log().contains("读取本地配置文件失败"));
        assertFalse(log().contains("开始监听"));
    }

    @Test
    public void modeKeyOffStartsNothing() throws Exception {
        // With hookMode off, the mode key logs that it is disabled and starts nothing.
        start("{\"hookMode\":false,\"hookToStart\":\"com.example.nav\"}");
        press("02ea", 0.3);
        Host.await(() -> log().contains("监听[方控MODE]键未开启 未执行设定操作"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(log().contains("启动 "));
    }
}
