/*
 * Exercises four parts of the app under Robolectric: the FileExplorerActivity picker over a
 * directory tree, the apps_list grid of launchable apps, the FloatService overlay button, and
 * NotificationCollectorService together with the driving dashboard that shows the track it
 * collects. Each test builds its activity or service through Robolectric, then drives it with item
 * clicks, touch events or direct callbacks and checks views, activity results and static fields.
 * The collector keeps the current track in static fields (song, singer, songPic, musicPic,
 * change), which the tests read and reset directly. The posted helper builds the player
 * notifications that feed both notification tests.
 */
package com.valrovo.keyhookbyexec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The file picker, the apps grid, the floating button and the notification collector with its reader. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * The Robolectric application context, used to build notifications and to find this app's own
     * package among the grid entries.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.mountStorage();
    }

    private static FileExplorerActivity picker(File root) {
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class);
        // Both fields are written on the activity before setup() runs onCreate, so the first
        // listing already comes from root.
        controller.get().rootPath = controller.get().currentPath = root.getPath();
        return controller.setup().get();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(FileExplorerActivity picker) {
        ListView list = picker.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("name"));
        }
        return names;
    }

    private static void tap(FileExplorerActivity picker, String name) {
        // Looks the row up by its displayed name, so names must be unique in the listing; an
        // absent name gives index -1.
        shadowOf((ListView) picker.findViewById(R.id.list_view)).performItemClick(names(picker).indexOf(name));
    }

    @Test
    public void filePickerBrowsesAndReturnsAFile() throws Exception {
        File root = Host.storage("udisk");
        Host.write(new File(root, "b.txt"), "b");
        Host.write(new File(root, "Music/song.mp3"), "m");
        Host.write(new File(root, "Music/Live/one.mp3"), "l");
        Host.write(new File(root, "a.png"), "a");
        new File(root, "Photos").mkdirs();
        FileExplorerActivity picker = picker(root);
        List<String> names = names(picker);
        assertEquals("退出选择器", names.get(0));
        // Folders take indexes 1 and 2 and files take 3 and 4, but each pair is sorted before
        // comparing, so the order inside a group is not checked.
        assertEquals(List.of("Music", "Photos"), names.subList(1, 3).stream().sorted().toList());
        assertEquals(List.of("a.png", "b.txt"), names.subList(3, 5).stream().sorted().toList());

        tap(picker, "Music");
        // Inside Music the folder Live is listed before the file song.mp3.
        assertEquals(List.of("返回上一级", "Live", "song.mp3"), names(picker));
        tap(picker, "Live");
        assertEquals(List.of("返回上一级", "one.mp3"), names(picker));
        // Back goes up one level at a time: from Live to Music, then to root, where all five rows
        // are listed again.
        picker.onBackPressed();
        assertEquals(List.of("返回上一级", "Live", "song.mp3"), names(picker));
        picker.onBackPressed();
        assertEquals("退出选择器", names(picker).get(0));
        assertEquals(5, names(picker).size());

        // Tapping a file ends the picker with RESULT_OK and the file's full path under the
        // "file_path" extra.
        tap(picker, "b.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "b.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
        assertTrue(picker.isFinishing());

        // A root that does not exist lists only the exit row.
        assertEquals(List.of("退出选择器"), names(picker(new File(root, "absent"))));
    }

    @Test
    public void appsGridLaunchesOtherApps() {
        Host.installApp("com.example.nav", 1);
        apps_list grid = Robolectric.buildActivity(apps_list.class).setup().get();
        GridView view = grid.findViewById(R.id.apps_list);
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            packages.add(((ResolveInfo) view.getAdapter().getItem(i)).activityInfo.packageName);
        }
        assertTrue(packages.contains("com.example.nav"));
        shadowOf(view).performItemClick(packages.indexOf("com.example.nav"));
        // Clicking another app's entry starts an activity in that package.
        assertEquals("com.example.nav", shadowOf(grid).getNextStartedActivity().getComponent().getPackageName());
        // Clicking this app's own entry starts nothing, so getNextStartedActivity gives null.
        shadowOf(view).performItemClick(packages.indexOf(app.getPackageName()));
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void floatingButtonDragsAndShowsTheTime() {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1, after which the
        // button has been added to the window manager.
        FloatService service = Robolectric.buildService(FloatService.class).create().startCommand(0, 1).get();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The button is taken to be the last view added to the window manager.
        Button button = (Button) added.get(added.size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(300, params.x);
        long now = SystemClock.uptimeMillis();
        // Worked drag: the touch goes down at (100, 200) and moves to (130, 190), a shift of +30
        // and -10, so x goes from 300 to 330 and y from 300 to 290.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 130, 190, 0));
        assertEquals(330, params.x);
        assertEquals(290, params.y);
        button.performClick();
        // After a click the label must be ten or more digits and nothing else.
        assertTrue(button.getText().toString().matches("\\d{10,}"));
    }

    /** A player's notification: cover in the first row, title and singer in the second. */
    private StatusBarNotification posted(String packageName, final CharSequence title, final String singer, final Bitmap cover) {
        Notification notification = new Notification.Builder(app, "music").setContentTitle(title).build();
        if (cover != null) {
            // apply is overridden, so applying this content view builds the fixed tree below; the
            // list_item id only satisfies the constructor and is not inflated by this apply.
            notification.contentView = new RemoteViews(app.getPackageName(), R.layout.list_item) {
                @Override
                public View apply(Context context, ViewGroup parent) {
                    LinearLayout root = new LinearLayout(context);
                    LinearLayout image = new LinearLayout(context);
                    ImageView coverView = new ImageView(context);
                    coverView.setImageDrawable(new BitmapDrawable(context.getResources(), cover));
                    image.addView(coverView);
                    LinearLayout texts = new LinearLayout(context);
                    TextView titleView = new TextView(context);
                    titleView.setText(title);
                    TextView singerView = new TextView(context);
                    singerView.setText(singer);
                    texts.addView(titleView);
                    texts.addView(singerView);
                    root.addView(image);
                    root.addView(texts);
                    return root;
                }
            };
        }
        // Package and op package are both packageName, with id 7, no tag, this process's uid and
        // user, and the current time as the post time.
        return new StatusBarNotification(packageName, packageName, 7, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void notificationCollectorReadsThePlayer() throws Exception {
        // A fresh Config with widget5 on is placed in driving's static field before the service is
        // created.
        driving.config = new Config();
        driving.config.widget5 = true;
        NotificationCollectorService service = Robolectric.buildService(NotificationCollectorService.class).create().get();
        Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SpannableString title = new SpannableString("晴天");
        // The bold span covers both characters; asserting song against a plain String passes only
        // if the collector stored the title as equal plain text.
        title.setSpan(new StyleSpan(Typeface.BOLD), 0, 2, 0);
        service.onNotificationPosted(posted("com.example.player", title, "歌手甲", cover));
        assertEquals("晴天", NotificationCollectorService.song);
        assertEquals("歌手甲", NotificationCollectorService.singer);
        // The collector must keep the very Bitmap object it was given, not a copy.
        assertSame(cover, NotificationCollectorService.songPic);
        // musicPic is set later than the other fields, so the test waits for change before reading
        // it.
        Host.await(() -> NotificationCollectorService.change);
        // The title appears in the cover URL percent-encoded as UTF-8 bytes.
        assertEquals("http://pics.example/cover/%E6%99%B4%E5%A4%A9.png", NotificationCollectorService.musicPic);

        StatusBarNotification chat = posted("com.tencent.mm", "消息", null, null);
        // a custom layout of another shape leaves the track as it was
        chat.getNotification().contentView = new RemoteViews(app.getPackageName(), R.layout.list_item);
        service.onNotificationPosted(chat);
        service.onNotificationRemoved(chat);
        // One log line under each tag: one for the post and one for the removal.
        assertEquals(1, ShadowLog.getLogsForTag("微信").size());
        assertEquals(1, ShadowLog.getLogsForTag("删微信").size());
        assertEquals("晴天", NotificationCollectorService.song);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w1024dp-h600dp-land-mdpi")
    public void dashboardShowsTheCollectedTrack() throws Exception {
        Config config = new Config();
        config.widget5 = true;
        config.widget1 = false;
        // The settings file is written before the dashboard starts, with widget5 on and widget1
        // off.
        Host.write(Host.storage("keyhookconfig"), new Gson().toJson(config));
        driving dashboard = Robolectric.buildActivity(driving.class).setup().get();
        // Clears track state left in the static fields by any earlier post before the new
        // notification arrives.
        NotificationCollectorService.song = null;
        NotificationCollectorService.change = false;
        Robolectric.buildService(NotificationCollectorService.class).create().get().onNotificationPosted(
                posted("com.example.player", "晴天", "歌手甲", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // The dashboard fills its own songPic some time after the post, so the test polls for it.
        Host.await(() -> dashboard.songPic != null);
        // Title and singer are shown on two lines, joined by CRLF.
        assertEquals("晴天\r\n歌手甲", ((TextView) dashboard.findViewById(R.id.music)).getText().toString());
        // the stand-in's 64-pixel cover, not the notification's own
        assertEquals(64, ((BitmapDrawable) ((ImageView) dashboard.findViewById(R.id.musicPic)).getDrawable()).getBitmap().getWidth());
    }
}
