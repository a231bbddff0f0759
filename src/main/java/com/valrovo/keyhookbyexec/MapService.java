/*
 * Runs as a started service that keeps live state in public static fields for the other screens.
 * GPS fixes and satellite counts arrive through listener callbacks. A main-thread Handler timer
 * fires every REPORT_MS and runs the network report on a fresh thread. A one-off thread compares
 * the server's version string with the build's. onCreate loads or creates the machine code first,
 * because each report sends it and checks the answer against it. onDestroy stops the timer and
 * location updates before clearing instance.
 */
package com.valrovo.keyhookbyexec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Started-only service: GPS position, speed and satellites, the machine code, the periodic report
 * to the server (server status, upload count and the licence answer) and the version check.
 * The dashboard and the other screens read its static fields.
 */
public class MapService extends Service {
    private static final String TAG = "MapService";
    private static final String API = "http://car.example/api_new.php";
    //上报间隔
    private static final int REPORT_MS = 5000;

    /**
     * Set in onCreate and cleared in onDestroy; the tests also set it by hand.
     */
    public static MapService instance;
    public static errLogUtil errLog;
    //限行 0 判断失败 1 限行 2 不限行 (dlService 写入)
    public static int isLimit = 0;
    //定位
    public static String nowSpeed = "0";
    public static String nowLatitud = "0";
    public static String nowLongitude = "0";
    /**
     * The raw doubles are kept alongside the strings; report sends the strings.
     */
    public static double fullnowLatitud = 0;
    public static double fullnowLongitude = 0;
    public static int GPSStarCount = 0;
    //服务器
    public static boolean updataOk = false;
    public static int updataCount = 0;
    public static boolean needUpdate = false;
    public static String needUpdatever = "";
    /**
     * Compared for plain inequality with the first field of the version answer.
     */
    public static String ver = BuildConfig.VERSION_NAME;
    //机器码与授权
    public static String Mid = "";
    public static boolean vipuser = false;

    private LocationManager locationManager;
    /**
     * Created with the service, on its main looper. It drives the report timer and also carries
     * the GNSS callbacks.
     */
    private final Handler reportHandler = new Handler();

    public MapService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        errLog = new errLogUtil(false);
        Log.i(TAG, "服务启动");
        // Runs before the first report is posted so that report can carry the code. If storage
        // fails, Mid stays "".
        getMid(false);
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Asks for a fix every 1000 ms with no minimum distance. Any exception, such as a
            // SecurityException without location permission, is logged and the service keeps
            // running without fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            locationManager.registerGnssStatusCallback(gnssCallback, reportHandler);
        } catch (Exception e) {
            Log.w(TAG, "定位启动失败 " + e);
            errLog.w(TAG, "定位启动失败 \n" + e.toString());
        }
        checkVersion();
        // The first report runs on the next loop pass and then reschedules itself.
        reportHandler.post(report);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the timer first stops new reports; a report thread already started may still
        // finish and write the statics.
        reportHandler.removeCallbacks(report);
        try {
            // Exceptions here are only logged, so instance is still cleared below.
            locationManager.removeUpdates(locationListener);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        } catch (Exception e) {
            Log.w(TAG, "定位停止失败 " + e);
        }
        instance = null;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fullnowLatitud = location.getLatitude();
            fullnowLongitude = location.getLongitude();
            nowLatitud = String.valueOf(fullnowLatitud);
            nowLongitude = String.valueOf(fullnowLongitude);
            // m/s to km/h
            nowSpeed = String.format(Locale.US, "%.1f", location.getSpeed() * 3.6);
        }
    };

    private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts only satellites used in the fix, not every satellite visible.
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            GPSStarCount = used;
        }
    };

    //定时上报 主线程计时 网络在子线程
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            // A new thread on each tick keeps the network call off the main thread. If a request
            // takes longer than REPORT_MS, threads overlap.
            new Thread() {
                @Override
                public void run() {
                    report();
                }
            }.start();
            // Rescheduled whatever the outcome of the report.
            reportHandler.postDelayed(this, REPORT_MS);
        }
    };

    /**
     * The server answers "ok||Mid||1" for a licensed machine code and "ok||Mid||0" otherwise.
     */
    private static void report() {
        try {
            // Only Mid is URL-encoded; the coordinates and speed are plain decimal strings.
            String answer = get(API + "?Mid=" + URLEncoder.encode(Mid, "UTF-8") + "&latitude=" + nowLatitud
                    + "&longitude=" + nowLongitude + "&speed=" + nowSpeed);
            // For example, "ok||0123456789ABCDEF||1" splits into ok, the code and "1". When the
            // code equals Mid, vipuser becomes true.
            String[] info = answer.trim().split("\\|\\|");
            if (!info[0].equals("ok")) {
                throw new Exception("服务器应答错误 " + answer);
            }
            // Any other field count, a different code or a flag other than "1" clears the licence.
            vipuser = info.length == 3 && info[1].equals(Mid) && info[2].equals("1");
            updataCount++;
            updataOk = true;
        } catch (Exception e) {
            // A failure leaves vipuser and updataCount as they were.
            updataOk = false;
            Log.w(TAG, "上报失败 " + e);
        }
    }

    //版本检查 应答 version||apk url
    private void checkVersion() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // For example, "2.0||…" gives info[0] = "2.0". Any difference from ver, older
                    // or newer, marks an update.
                    String[] info = get(API + "?checkver=1").trim().split("\\|\\|");
                    if (!info[0].equals(ver)) {
                        needUpdatever = info[0];
                        needUpdate = true;
                        Log.i(TAG, "发现新版本 " + needUpdatever);
                        // Hands off only when the dashboard exists and is not already updating;
                        // otherwise needUpdate stays set for later.
                        if (driving.instance != null && !driving.isUpdata) {
                            driving.instance.goCheckUpdata();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "版本检查失败 " + e);
                }
            }
        }.start();
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8.
     */
    private static String get(String address) throws Exception {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        InputStream in = new URL(address).openStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            builder.write(buffer, 0, len);
        }
        in.close();
        return builder.toString("UTF-8");
    }

    /**
     * Loads the machine code from keyhookmid beside keyhookconfig; with none there, or on reset,
     * makes a new random one and writes it. Mid stays "" while it cannot be kept.
     */
    public static void getMid(boolean reset) {
        File midFile = new File(Environment.getExternalStorageDirectory() + "/keyhookmid");
        try {
            // A single read of at most 64 bytes; surrounding whitespace is trimmed.
            if (!reset && midFile.exists()) {
                FileInputStream in = new FileInputStream(midFile);
                byte[] buffer = new byte[64];
                int len = in.read(buffer);
                in.close();
                Mid = len > 0 ? new String(buffer, 0, len, "UTF-8").trim() : "";
            }
            // A UUID without dashes has 32 hex digits. The first 16 are uppercased, giving a code
            // shaped like 0123456789ABCDEF.
            if (reset || Mid.equals("")) {
                String newMid = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
                FileOutputStream out = new FileOutputStream(midFile);
                out.write(newMid.getBytes("UTF-8"));
                out.close();
                Mid = newMid;
            }
            Log.i(TAG, "机器码 " + Mid);
        } catch (Exception e) {
            Log.w(TAG, "机器码读写失败 " + e);
        }
    }
}
