/*
 * Test helpers that play the head unit around the app under Robolectric. They grant fine location
 * and mount external storage, and read and write files there. They also step the main looper's
 * clock, create the services the app asked to start, feed GPS fixes with satellite status, install
 * launcher apps and save screenshots. Every test calls mountStorage before it touches storage or
 * location. Looper time moves only when idle is called, so gpsFix and await both idle it; worker
 * threads run on real time, which await covers by also sleeping.
 */
package com.valrovo.keyhookbyexec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The head unit's part in the tests: storage, the main looper, started services, files. */
final class Host {
    /**
     * No instances; every member is static.
     */
    private Host() {
    }

    static void mountStorage() {
        // Fine location is granted here, so the app's location requests are allowed from the first
        // fix on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Resolves name under the external storage root; for example, storage("keyhookconfig") is the
     * config file that the tests and the app both read and write.
     */
    static File storage(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static void write(File file, String text) throws Exception {
        // Creates any missing parent folders, such as Pictures/ or Download/ under storage, so
        // that writing a nested path works on a fresh storage.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper's tasks due in the next ms milliseconds of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper's clock and worker threads run until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of wall time. Each round sleeps 50 ms for worker threads and
        // then advances the looper 100 ms, so at most about 400 rounds fit in that limit.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
            idle(100);
        }
    }

    /** Creates each service the app asked to start since the last call, as the system would. */
    @SuppressWarnings("unchecked")
    static void startRequestedServices() throws Exception {
        Intent intent;
        // Drains the queue of start requests until it returns null, so each request is handled
        // once; the service class comes from the intent's component, which must be set.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create followed by startCommand (flags 0, startId 1) follows the system's onCreate
            // then onStartCommand order.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** One GPS fix at the position and speed (km/h), with that many satellites used in it. */
    static void gpsFix(double latitude, double longitude, double kmh, int satellites) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Location speed is in m/s: 72 km/h becomes 72 / 3.6 = 20 m/s.
        location.setSpeed((float) (kmh / 3.6));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Reports satellites + 2 GPS satellites with ids from 1 and azimuths 0, 30, 60 and so on.
        // Only the first satellites of them are marked as used in the fix; for example, 6 gives 8
        // entries, of which 6 are used.
        for (int i = 0; i < satellites + 2; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, i * 30, true, true, i < satellites,
                    false, 0, false, 0);
        }
        shadowOf(manager).simulateGnssStatus(status.build());
        // Lets the main looper deliver the location and status callbacks before the caller checks
        // them.
        idle(10);
    }

    /** Installs a package with a launcher activity, as the head unit's package manager knows it. */
    static void installApp(String packageName, int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        // The launcher activity is named by appending .Main to the package, and the MAIN/LAUNCHER
        // filter makes it answer launcher queries.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** Saves what the activity shows as target/screens/NAME.png. */
    static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up;
        // a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process's working directory.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
