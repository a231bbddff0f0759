/*
 * Runs the app as one drive on the simulated head unit. It sets the clock to now, mounts storage,
 * sends the boot broadcast and creates the services that broadcast requested. It then feeds one
 * fix with seven satellites, opens the dashboard and advances it about five seconds. Finally it
 * prints the dashboard's text views by resource name and copies its screenshot to
 * target/driving.png.
 */
package com.valrovo.keyhookbyexec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

/**
 * The start command (README): Robolectric as the head unit boots the app, gives one GPS fix
 * (-Dlatitude, -Dlongitude, -Dspeed in km/h), opens the dashboard, runs its ticks for about five
 * seconds, prints what it shows and saves it as target/driving.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class Launch {
    @Test
    public void headUnit() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Host.mountStorage();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(100);
        Host.startRequestedServices();
        // Position and speed come from system properties and default to 39.9087, 116.3975 and 42
        // km/h when none are passed.
        Host.gpsFix(Double.parseDouble(System.getProperty("latitude", "39.9087")),
                Double.parseDouble(System.getProperty("longitude", "116.3975")),
                Double.parseDouble(System.getProperty("speed", "42")), 7);
        driving dashboard = Robolectric.buildActivity(driving.class).setup().get();
        // 50 rounds of 100 ms looper time give the five seconds of ticks; the 60 ms real sleep in
        // each round lets worker threads progress alongside.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(60);
            Host.idle(100);
        }
        for (int id : new int[]{R.id.nowTime, R.id.nowDate, R.id.WeekDay, R.id.nowSpeed, R.id.GPSCount, R.id.travel,
                R.id.weather, R.id.root, R.id.server, R.id.update_text}) {
            // Newlines become " / " so that each view prints on one line.
            System.out.println(dashboard.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) dashboard.findViewById(id)).getText().toString().replace("\n", " / "));
        }
        Host.picture(dashboard, "driving");
        // Host.picture writes under target/screens; this copy replaces any earlier
        // target/driving.png.
        Files.copy(new File("target/screens/driving.png").toPath(), new File("target/driving.png").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        System.out.println("saved target/driving.png");
    }
}
