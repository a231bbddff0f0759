/*
 * Drives a landscape dashboard screen. onCreate picks one of three layouts by screen density and
 * size, binds the views, loads the JSON config, and starts MapService (plus HookService when
 * configured). It then posts a Runnable that reposts itself every 100 ms on the main thread and
 * does its real work on every tenth tick. That loop reads speed, GPS and server state from
 * MapService's static fields, adds up trip time and distance, and starts address and weather
 * lookups on worker threads. Those threads report back only through this class's static fields and
 * lock flags. Music data comes from a play-status JSON file or from NotificationCollectorService.
 */
package com.valrovo.keyhookbyexec;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

public class driving extends AppCompatActivity {
    /**
     * Created in onCreate on the main thread and kept static so static helpers and worker threads
     * (getDistance, the update thread, installapk) can append lines to the on-screen log box; it
     * stays null until onCreate reaches that assignment, so those callers must only run
     * afterwards.
     */
    public static Handler logHandler;
    /**
     * When true, getDistance posts every distance increment to the log box, one line per
     * one-second pass of the loop.
     */
    public static boolean printlog = false;  //输出日志到页面日志框
    public static boolean debug=false;
    public static boolean isUpdata=false;
    /**
     * Built in onCreate with errLogUtil(false); the crash handler, the catch blocks and the static
     * helpers here all write through it, so it has to be set before any of them fail.
     */
    public static errLogUtil errLog;
    /**
     * Filled by reloadConfig from configPath; its widget flags drive reloadWidget and the loop,
     * its app slots drive openApp, and checkNEM may flip widget1 and widget5 in memory without
     * writing them back to the file.
     */
    public static Config config;

    private static final double EARTH_RADIUS = 6378137.0;
    private static final String TAG = "driving";
    /**
     * Play-status JSON that checkNEM re-reads once per second whenever the file exists and widget5
     * or w5Setting is on.
     */
    private static File JsonPlayStatus =new File(Environment.getExternalStorageDirectory()+"/NEM/json/PlayStatus");
    /**
     * Last status parsed by checkNEM; the loop spins the cover art on every tick while it is
     * non-null and its isPlaying is true.
     */
    private static NEMplayStatus NEM ;
    /**
     * True while the play-status timestamp is under 3 s old; while it is true, the
     * notification-based music text is not used.
     */
    private static boolean NEMisRunning = false ;
    /**
     * Cover URL of the last status; a different value clears songPic and starts a new image load.
     */
    private static String prePicUrl="";
    /**
     * Counts taps on the GPS icon; the 36th tap (0x24) opens MainActivity and starts the count
     * again from zero.
     */
    public int superMode =0;
    /**
     * Set in onCreate: true for medium-density screens other than 1024x600, false for other
     * densities; the 1024x600 branch leaves its previous value.
     */
    public static boolean isBattle =false ;
    public static String carModel ="";

    /**
     * Trip bounds in epoch milliseconds, written by getAddr's worker thread: the first successful
     * lookup sets both start and end, later lookups move only the end; 0 means no trip yet, which
     * keeps the duration and travel texts unset.
     */
    public static long startTime=0;
    public static long endTime=0;
    public static String startAddr="";
    public static String endAddr="";
    /**
     * Trip distance in metres, the sum of the per-second getDistance results between consecutive
     * MapService positions.
     */
    public static double distance=0;
    /**
     * cutTime counts slow seconds (speed below 5) only after cutTimeFlag has seen 120 consecutive
     * slow seconds, then adds one for each further slow second; any faster second resets
     * cutTimeFlag to 0, so two slow minutes split by one fast second add nothing.
     */
    public static int cutTime=0;
    public static int cutTimeFlag=0;
    /**
     * getweather marks a successful weather fetch and is cleared on the hour or by tapping the
     * weather widget; getweatherlock is held while a request is in flight so the per-second loop
     * does not start a second one.
     */
    public static boolean getweather=false;
    public static boolean getweatherlock=false;
    /**
     * getAddr stays false until the first address arrives, which decides whether the lookup sets
     * the trip start; getAddrlock blocks new lookups and, after a success, stays set until the
     * five-minute clear in the loop.
     */
    public static boolean getAddr=false;
    public static boolean getAddrlock=false;
    public static String city="定位中";
    public static String temp="天气获取中";
    public static String todayweather="";
    public static String wdws="";
    /**
     * Counts 100 ms ticks; the loop does its main work only when Tick is a multiple of 10.
     */
    public static int Tick=0;
    /**
     * Public and static so any class can request a config and widget reload; the loop clears it
     * and reloads on its next one-second pass.
     */
    public static boolean needReloadWidget=false;
    public static boolean isLimit=false;
    /**
     * JSON config file read by readconfig and written by saveConfig.
     */
    private File configPath = new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");
    private boolean isroot = false;
    private Process mprocess;
    /**
     * Copy of widget5 as read from the file. checkNEM sets config.widget5 false when the player
     * goes stale, and this copy keeps the loop polling the status file so widget5 can be turned
     * back on.
     */
    public static boolean w5Setting=false;
    /**
     * Set at the start of onCreate to the newest instance of this activity.
     */
    public static driving instance;

    public TextView cpu, cputemp, ram, disk, root, weekDay, nowTime, nowDate, log,nowSpeed, music, lrc,GPSCount,travel,travel2,travel3,travel4,server,update_text,weather,updataCount;
    public ImageView bgPic, GPSStatus, wxacode,musicPic,QQmusic_bg;
    public ImageView addr_bg,rootUser,BindWX,HWstatus_bg,server_bg,weather_bg,speed_bg,travel3_bg,travel2_bg,musicPicCover,gosetting,log_bg,music_bg,gpsstatus_bg;
    public ImageView app1_bg,app2_bg,app3_bg,app4_bg,app5_bg,halo,p1,p2,p3;
    public ProgressBar musicprogressBar;
    public ImageView premusic,playmusic,nextmusic;
    /**
     * df prints whole numbers ("0"), df1 pads to two digits ("00", so 7 becomes "07") for the
     * clock and durations, and df2 keeps one decimal ("0.0") for distances.
     */
    public DecimalFormat df = new DecimalFormat("0"),df1=new DecimalFormat("00"),df2= new DecimalFormat("0.0");
    public String Json = "";
    /**
     * Previous and current positions used to add up distance; a zero previous longitude or
     * latitude means not yet seeded, so the first pass only stores the position.
     */
    public double prelongitude=0,prelatitue=0,nowlongitude=0,nowlatitue=0,preSpeed=0;
    public Bitmap songPic=null;
    /**
     * Cover art angle in degrees, advanced by 1 every 100 ms tick while playing, so one full turn
     * takes about 36 s.
     */
    public int Rotation=0;

    /**
     * Order matters in onCreate. The crash handler is installed first, and views are bound before
     * reloadConfig and reloadWidget touch them. The config is read before HookService's auto-start
     * flag is checked, and the refresh loop and log handler are created last. Each stage has its
     * own try block, so a failure in one is logged and the next still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps the previous default handler: writes a timestamp, the message and the full stack
        // trace to errLog, then hands the exception on so the platform's usual crash handling
        // still happens.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                        long thisTime=System.currentTimeMillis();
                        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        String date=simpleDateFormat.format(new Date(thisTime));
                        StringBuilder sb = new StringBuilder(date);
                        sb.append(":\n");
                        sb.append(e.getMessage()).append("\n");
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        sb.append(sw.toString());

                errLog.w(TAG, "===============\ndriving服务崩溃日志 \n" + sb.toString() + "\n====================\n");
                defaultHandler.uncaughtException(t,e);
            }
            });
            try {
                instance=driving.this;
                errLog = new errLogUtil(false);
                errLog.i(TAG, "日志记录服务测试");


                // Landscape is requested before the layout is inflated.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.i(TAG, "driving启动\n系统版本 : " + Build.VERSION.SDK_INT);
                // From Lollipop the status bar is painted black with translucency cleared and the
                // window goes fullscreen; earlier versions only get a translucent status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
                    window.setStatusBarColor(Color.BLACK);

                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Log.i(TAG,
                        "\n分辨率：" + metrics.widthPixels + "X" + metrics.heightPixels + " Dpi：" + metrics.densityDpi);

                //根据DPI来自动适配布局
                if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
                    // A medium-density 1024x600 screen gets the boyue layout, other medium-density
                    // screens get the default layout with isBattle set, and every other density
                    // gets the qs layout. All three layouts are expected to define each id looked
                    // up below, since a missing one leaves its field null.
                    if (metrics.widthPixels==1024&&metrics.heightPixels==600){
                        carModel = "boyue";
                        setContentView(R.layout.driving_boyue_space_traveler);
                    }else{
                        setContentView(R.layout.driving_space_traveler);
                        isBattle=true;
                    }
                }else{
                    setContentView(R.layout.driving_qs_space_traveler);
                    isBattle=false;
                }

                //读取控件
                musicprogressBar=(ProgressBar)  findViewById(R.id.progressBar2);
                lrc=(TextView)  findViewById(R.id.lrc);
                music=(TextView)  findViewById(R.id.music);
                GPSCount = (TextView) findViewById(R.id.GPSCount);
                server = (TextView) findViewById(R.id.server);
                travel = (TextView) findViewById(R.id.travel);
                travel2 = (TextView) findViewById(R.id.travel2);
                travel3 = (TextView) findViewById(R.id.travel3);
                travel4 = (TextView) findViewById(R.id.travel4);

                log = (TextView) findViewById(R.id.log);
                // The scrolling movement method lets refreshViewToBottom move the log text with
                // scrollTo.
                log.setMovementMethod(ScrollingMovementMethod.getInstance());

                update_text = (TextView) findViewById(R.id.update_text);
                weather = (TextView) findViewById(R.id.weather);
                cpu = (TextView) findViewById(R.id.cpu);
                cputemp = (TextView) findViewById(R.id.cputemp);
                ram = (TextView) findViewById(R.id.ram);
                disk = (TextView) findViewById(R.id.disk);
                root = (TextView) findViewById(R.id.root);
                nowSpeed = (TextView) findViewById(R.id.nowSpeed);
                updataCount =findViewById(R.id.updataCount);

                weekDay = (TextView) findViewById(R.id.WeekDay);
                nowTime = (TextView) findViewById(R.id.nowTime);
                nowDate = (TextView) findViewById(R.id.nowDate);

                wxacode = (ImageView) findViewById(R.id.wxacode);
                app1_bg = (ImageView) findViewById(R.id.app1_bg);
                app2_bg = (ImageView) findViewById(R.id.app2_bg);
                app3_bg = (ImageView) findViewById(R.id.app3_bg);
                app4_bg = (ImageView) findViewById(R.id.app4_bg);
                app5_bg = (ImageView) findViewById(R.id.app5_bg);
                rootUser = (ImageView) findViewById(R.id.rootUser);
                BindWX=(ImageView) findViewById(R.id.BindWX);
                GPSStatus = (ImageView) findViewById(R.id.GPSStatus);

                bgPic = (ImageView) findViewById(R.id.bgPic);

                premusic=(ImageView)  findViewById(R.id.musicpre);
                nextmusic=(ImageView) findViewById(R.id.musicnext);
                playmusic=(ImageView)  findViewById(R.id.musicplay);

                weather_bg=(ImageView)findViewById(R.id.weather_bg);
                gpsstatus_bg=(ImageView)findViewById(R.id.gpsstatus_bg);
                server_bg=(ImageView)findViewById(R.id.server_bg);
                addr_bg=(ImageView)findViewById(R.id.addr_bg);
                travel2_bg=(ImageView)findViewById(R.id.travel2_bg);
                travel3_bg=(ImageView)findViewById(R.id.travel3_bg);
                speed_bg=(ImageView)findViewById(R.id.speed_bg);
                HWstatus_bg=(ImageView)findViewById(R.id.HWstatus_bg);
                p1=(ImageView)findViewById(R.id.p1);
                p2=(ImageView)findViewById(R.id.p2);
                p3=(ImageView)findViewById(R.id.p3);
                gosetting=(ImageView)findViewById(R.id.gosetting);
                log_bg=(ImageView)findViewById(R.id.log_bg);
                music_bg=(ImageView)findViewById(R.id.music_bg);
                halo=(ImageView)findViewById(R.id.halo);
                QQmusic_bg=(ImageView)findViewById(R.id.QQmusic_bg);
                musicPic=(ImageView)findViewById(R.id.musicPic);
                musicPicCover=(ImageView)findViewById(R.id.musicPicCover);

            } catch (Exception e) {
                // One failed lookup skips every assignment after it in this block.
                e.printStackTrace();
                errLog.w(TAG, "初始化变量失败 \n" + e.toString());
            }


        try {
            // reloadConfig runs before the services start because HookService's auto-start reads
            // config.khServiceAutoStart, and before reloadWidget, which reads every widget flag.
            reloadConfig();

            // MapService is started only while its static instance is null; it supplies the speed,
            // position, GPS and server fields the loop reads.
            if (MapService.instance == null) {
                Intent i = new Intent(this, MapService.class);
                startService(i);
            }
            if (HookService.instance == null&&config.khServiceAutoStart) {
                Intent i = new Intent(this, HookService.class);
                startService(i); // 按键监听服务启动
                Log.i(TAG, "启动按键监听服务");
            }

            reloadWidget();

        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "初始化启动服务出错 \n" + e.toString());
        }


        // 更新硬件信息
        try {
            // The cpu view shows total memory and cputemp shows total storage, in whole MB and GB.
            // Free memory under 300 MB or free storage under 3 GB switches the hardware icon to
            // the warning image; the -1 returned when storage is not mounted also counts as under
            // 3.
            double memo = totalMem();
            double totaldisk = getTotalSize();
            double availmem = availMem();
            double availdisk = getAvailableSize();
            cpu.setText("内存容量 " + df.format(memo) + " M");
            cputemp.setText("磁盘容量 " + df.format(totaldisk) + " G");
            ram.setText("内存剩余 " + df.format(availmem) + " M");
            disk.setText("磁盘剩余 " + df.format(availdisk) + " G");
            if (availmem < 300 || availdisk < 3) {
                HWstatus_bg.setImageResource(R.drawable.warning);
            }
            weekDay.setText(getWeekDay());
        } catch (Exception e) {
            errLog.w(TAG, "更新硬件信息出错 \n" + e.toString());
        }

        // 更新 1 秒刷新的UI数据:  NEM控件 speed

        final Handler mHandler = new Handler();
        // Reposts itself every 100 ms on the main thread, and each tenth tick (about once a
        // second) updates the readouts. Only the isDestroyed check ends it, so it keeps running
        // while the activity is merely in the background.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 页面销毁后停止刷新
                if (isDestroyed()) {
                    return;
                }
                try {
                        // The cover spins on every tick, not only the tenth, so rotation is smooth
                        // at about 10 degrees per second.
                        if (NEM != null && NEM.isPlaying) {
                            Rotation++;
                            if (Rotation>=360){
                                Rotation=0;
                            }
                            musicPic.setRotation(Rotation);
                        }

                    if (Tick%10 ==0){
                        // The reload runs here, on the main thread, because reloadConfig and
                        // reloadWidget both touch views.
                        if (needReloadWidget){
                            needReloadWidget=false;
                            reloadConfig();
                            reloadWidget();
                        }
                        if (JsonPlayStatus.exists()&&(config.widget5||w5Setting)){
                            checkNEM();
                        }
                        // Notification music is shown only when the play-status file is stale or
                        // absent, widget5 is on and the collector has a song.
                        if (!NEMisRunning&&config.widget5&&NotificationCollectorService.song!=null){
                            checkNotificationMusic();
                        }

                        // Speed bar: speed as a percent of 150, capped at 100, drawn at 1.2 px per
                        // percent plus 1. For example 0 gives 1 px, 75 gives 50% and 61 px, and
                        // 200 is capped at 121 px. Speeds above 80 switch p1 to the warning image.
                        // A non-numeric MapService.nowSpeed throws here, and the catch below
                        // retries on the next tick.
                        double nowSpeed_d=Double.parseDouble(MapService.nowSpeed);
                        double Speed_percent=nowSpeed_d/150f*100f;
                        if (Speed_percent>100f) Speed_percent =100f;
                        if (nowSpeed_d>80){
                            p1.setImageResource(R.drawable.pwarning);
                        }else {
                            p1.setImageResource(R.drawable.pfine);
                        }
                        ViewGroup.LayoutParams lp_p=p1.getLayoutParams();
                        lp_p.height= (int) (Speed_percent*1.2)+1;
                        // Change since the previous pass, where a change of 10 counts as 100%.
                        // Going from 40 to 46 gives 60%, so p2 turns to the warning image and
                        // grows to 73 px while p3 collapses to 2 px. Slowing down uses p3 the same
                        // way. Unlike p1, these heights are not capped, so a change of 20 gives
                        // 241 px.
                        double Speed_add =nowSpeed_d-preSpeed;
                        double add_percent=Speed_add/10*100;
                        preSpeed=nowSpeed_d;
                        if (add_percent<0){
                            if (add_percent*(-1)>50){
                                p3.setImageResource(R.drawable.pwarning);
                                p2.setImageResource(R.drawable.pfine);
                            }else{
                                p3.setImageResource(R.drawable.pfine);
                                p2.setImageResource(R.drawable.pfine);
                            }
                            ViewGroup.LayoutParams lp_p3=p3.getLayoutParams();
                            lp_p3.height= (int) (add_percent*(-1)*1.2)+1;
                            ViewGroup.LayoutParams lp_p2=p2.getLayoutParams();
                            lp_p2.height=2;
                        }else{
                            if (add_percent>50){
                                p2.setImageResource(R.drawable.pwarning);
                                p3.setImageResource(R.drawable.pfine);
                            }else{
                                p2.setImageResource(R.drawable.pfine);
                                p3.setImageResource(R.drawable.pfine);
                            }
                            ViewGroup.LayoutParams lp_p3=p3.getLayoutParams();
                            lp_p3.height= 2;
                            ViewGroup.LayoutParams lp_p2=p2.getLayoutParams();
                            lp_p2.height=(int) (add_percent*1.2)+1;
                        }


                        // android.text.format.Time counts months from 0, hence the +1; the hour
                        // runs from 0 to 23.
                        Time t = new Time();
                        t.setToNow();
                        // get system time
                        int year = t.year;
                        int month=t.month+1;
                        int day = t.monthDay;
                        int hour = t.hour; // 0-23
                        int minute = t.minute;
                        int second = t.second;

                        nowDate.setText(year +"-"+ df1.format(month)+"-"+df1.format(day));
                        nowTime.setText(df1.format(hour) + ":" + df1.format(minute) +":"+ df1.format(second));
                        GPSCount.setText("GPS状态\n"+MapService.GPSStarCount);
                        // Three or more satellites counts as a usable position for the status
                        // icon.
                        if (MapService.GPSStarCount>=3){
                            gpsstatus_bg.setImageResource(R.drawable.fine);
                        }else{
                            gpsstatus_bg.setImageResource(R.drawable.warning);
                        }

                        //计算行驶时长
                        long thisTime = System.currentTimeMillis();
                        // Elapsed trip time split into hours, minutes and seconds: 5,025,000 ms
                        // gives 1 h, 23 min and 45 s, shown as 01:23:45. From 4 hours on, the
                        // duration icon switches to warning. Timing starts only when getAddr first
                        // succeeds, because that is what sets startTime.
                        if (startTime!=0){
                            long mHour=(thisTime-startTime)/1000/60/60;
                            long mMin=((thisTime-startTime)/1000/60)%60;
                            long mSec=((thisTime-startTime)/1000)%60;
                            travel2.setText("行驶时长\n "+df1.format(mHour)+":"+df1.format(mMin)+":"+df1.format(mSec));
                            if (mHour>=4){
                                travel2_bg.setImageResource(R.drawable.warning);
                            }
                        }
                        // The first pass with a zero previous position only stores MapService's
                        // position. Later passes add the great-circle distance from the previous
                        // position and then move it forward, so distance grows once per second.
                        if (prelongitude!=0&&prelatitue!=0){
                            nowlongitude=MapService.fullnowLongitude;
                            nowlatitue=MapService.fullnowLatitud;
                            double now_distance=getDistance(prelongitude, prelatitue, nowlongitude, nowlatitue);
                            distance+=now_distance;
                            prelongitude=nowlongitude;
                            prelatitue=nowlatitue;
                        }else{
                            prelongitude=MapService.fullnowLongitude;
                            prelatitue=MapService.fullnowLatitud;
                        }
                        // Up to 1000 m the total is shown in metres, above that in km with one
                        // decimal (12,345 m shows as 12.3 KM); beyond 400 km the distance icon
                        // turns to warning.
                        if (distance>1000){
                            double KMdistance=distance/1000;
                            travel3.setText("行驶距离\n"+df2.format(KMdistance)+" KM" );
                            if (distance>400000){
                                travel3_bg.setImageResource(R.drawable.warning);
                            }
                        }else{
                            travel3.setText("行驶距离\n"+df2.format(distance)+" M" );
                        }
                        if (Double.parseDouble(MapService.nowSpeed)<5){
                            if (cutTimeFlag>=120){
                                cutTime++;
                            }
                            cutTimeFlag++;
                        }else{
                            cutTimeFlag=0;
                        }
                        // Average speed is metres times 3.6 divided by whole elapsed seconds:
                        // 18,000 m over 1,800 s gives 36 KM/H, and 80 or more shows the warning
                        // image.
                        if (distance>0&&(thisTime-startTime)>0){
                            travel4.setText("平均时速\n"+df1.format(distance*3.6/((thisTime-startTime)/1000))+" KM/H" );
                            if (distance*3.6/((thisTime-startTime)/1000)>=80){
                                speed_bg.setImageResource(R.drawable.warning);
                            }else{
                                speed_bg.setImageResource(R.drawable.fine);
                            }
                        }

                        // Starts an address lookup once MapService has a latitude other than "0".
                        // The lock stays held afterwards, so lookups repeat only when the
                        // five-minute check below clears it, or right away if getAddr's worker
                        // fails and clears it itself.
                        if (!MapService.nowLatitud.equals("0")&&!getAddrlock){
                            getAddrlock=true;
                            getAddr();
                        }
                        if (startTime!=0){
                            // formatData takes seconds, so the millisecond times are divided by
                            // 1000 first.
                            travel.setText(formatData("MM-dd HH:mm", startTime / 1000)+"\n起 "+startAddr+"\n\n"+formatData("MM-dd HH:mm", endTime / 1000)+"\n至 "+endAddr);
                        }
                        // Clears the address lock at second 0 of every fifth minute; this happens
                        // only when a one-second pass lands inside that second.
                        if (minute%5==0&&second==0){
                            Log.i(TAG,"再次获取位置");
                            getAddrlock=false;
                        }

                        // A lookup starts only with a position, no successful result yet and no
                        // request in flight; getWeather clears the lock on both success and
                        // failure.
                        if (!MapService.nowLatitud.equals("0")&&!getweather&&!getweatherlock){
                            getweatherlock=true;
                            getWeather();
                        }
                        weather.setText(city+"\n\n"+temp+"\n"+todayweather+"\n"+wdws);
                        // The warning image shows for any precipitation, ice or thunder word in
                        // the forecast, a minus sign in the temperature, or a wind text containing
                        // 8 to 12. These are substring tests, so a wind text containing 18 also
                        // matches on 8.
                        if(todayweather.contains("雨")||todayweather.contains("雪")||todayweather.contains("冰")||todayweather.contains("雷")||temp.contains("-")||wdws.contains("8")||wdws.contains("9")||wdws.contains("10")||wdws.contains("11")||wdws.contains("12")){
                            weather_bg.setImageResource(R.drawable.warning);
                        }else{
                            weather_bg.setImageResource(R.drawable.fine);
                        }
                        // Clearing getweather on the hour lets the next pass fetch the weather
                        // again.
                        if (minute==0&&second==0){
                            Log.i(TAG,"再次获取天气");
                            getweather=false;
                        }

                        // Memory and storage figures refresh on seconds 0 and 30; the weekday
                        // refreshes every ten seconds during minute 0 of each hour, which also
                        // catches the change at midnight.
                        if (second%30==0){
                            cpu.setText("内存容量 " + df.format(totalMem()) + " M");
                            cputemp.setText("磁盘容量 " + df.format(getTotalSize()) + " G");
                            ram.setText("内存剩余 " + df.format(availMem()) + " M");
                            disk.setText("磁盘剩余 " + df.format(getAvailableSize()) + " G");
                        }
                        if (minute==0&&second%10==0){
                            weekDay.setText(getWeekDay());
                        }

                        // The halo ring comes from the integer part of the speed string: "57.3"
                        // splits to 57 and picks the _60 image. Exactly 0 has its own image, 1 to
                        // 9 uses _10, each further ten up to 79 uses the next image, and 80 or
                        // more uses _90. A negative value matches no branch and keeps the old
                        // image.
                        if (MapService.instance != null ) {
                            String str[]=MapService.nowSpeed.split("\\.");
                            nowSpeed.setText(str[0]);
                            int a=Integer.parseInt(str[0]);
                            if (a==0){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle);
                            }else if(a>=0&&a<10){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_10);
                            }else if(a>=10&&a<20){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_20);
                            }else if(a>=20&&a<30){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_30);
                            }else if(a>=30&&a<40){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_40);
                            }else if(a>=40&&a<50){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_50);
                            }else if(a>=50&&a<60){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_60);
                            }else if(a>=60&&a<70){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_70);
                            }else if(a>=70&&a<80){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_80);
                            }else if(a>=80){
                                halo.setImageResource(R.drawable.bg_dashbroad_circle_90);
                            }

                            updataCount.setText(MapService.updataCount+" ");
                        }

                        // updataOk sets both the GPS icon and the server status text and icon.
                        if (MapService.updataOk){
                            GPSStatus.setImageResource(R.drawable.gps2);
                            server.setText("服务器状态\n已连接");
                            server_bg.setImageResource(R.drawable.fine);
                        }else{
                            GPSStatus.setImageResource(R.drawable.gps);
                            server.setText("服务器状态\n已断开");
                            server_bg.setImageResource(R.drawable.warning);
                        }
                        if (MapService.needUpdate){
                            update_text.setVisibility(View.VISIBLE);
                            update_text.setText("请升级客户端至 "+MapService.needUpdatever+" 当前版本 "+MapService.ver);
                        }else{
                            update_text.setVisibility(View.INVISIBLE);
                        }
                        // isLimit 0 shows the restriction service as failing, 1 shows restricted
                        // today and 2 shows not restricted; any other value leaves the previous
                        // text and icon in place.
                        if (MapService.isLimit == 0) {
                            root.setText("限行分析 " + "服务异常");
                            rootUser.setImageResource(R.drawable.warning);
                        } else if (MapService.isLimit == 1) {
                            root.setText("今日限行");
                            rootUser.setImageResource(R.drawable.warning);
                        } else if (MapService.isLimit == 2) {
                            root.setText("今日不限行");
                            rootUser.setImageResource(R.drawable.fine);
                        }
                    }


                    // Tick advances only on a clean pass. When a pass throws, the catch reposts
                    // without advancing Tick, so Tick stays on a multiple of 10 and the full
                    // update is retried every 100 ms until it succeeds.
                    Tick++;
                    mHandler.postDelayed(this, 100);




                } catch (Exception e) {
                    e.printStackTrace();
                    errLog.w(TAG, "刷新主界面信息出错 \n" + e.toString());
                    mHandler.postDelayed(this, 100);
                }
            }
        }, 100);

        try{
            // Created on the main thread, so messages posted from worker threads are handled here
            // on the UI thread. Only the "value" string set by getMessage is read and msg.what is
            // ignored; each message appends one line and scrolls so the newest line stays in view.
            logHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        String arr = msg.getData().getString("value");

                        log.append(arr + "\n");
                        refreshViewToBottom(log);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errLog.w(TAG, "读取日志错误1 \n" + e.toString());
                    }
                }
            };
        }catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取日志错误2 \n" + e.toString());
        }

        //打开设置页面
        gosetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(driving.this, setting.class);
                startActivity(i);
            }
        });
                // Tapping the weather widget clears getweather, so the next one-second pass
                // fetches again unless a request is already in flight.
                weather_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            Log.i(TAG,"再次获取天气");
                            getweather=false;
                        }
                });
                premusic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        musicControl(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    }
                });
                nextmusic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        musicControl(KeyEvent.KEYCODE_MEDIA_NEXT);
                    }
                });
                playmusic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        musicControl(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    }
                });
                wxacode.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wxacode.setVisibility(View.GONE);
                    }
                });

                //打开应用
                app1_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp(1);
                    }
                });
                app2_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp(2);
                    }
                });
                app3_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp(3);
                    }
                });
                app4_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApp(4);
                    }
                });
                app5_bg.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //自定义页面
                        openApp(5);
                    }
                });
                // Opens one player activity by explicit package and class name; if that fails, a
                // toast is shown and slot 1 is launched through openApp.
                musicPicCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            Intent intent = new Intent();
                            intent.setClassName("com.valrovo.nem","com.valrovo.nem.player");
                            startActivity(intent);
                        }catch (Exception e){
                            Toast.makeText(driving.this,"进入小云音乐播放列表失败,请升级小云音乐",Toast.LENGTH_SHORT).show();
                            openApp(1);
                        }
                    }
                });
                rootUser.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }

                });
                update_text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store screen opens only when MapService reports a required update
                        // and vipuser is set.
                        if (MapService.needUpdate&&MapService.vipuser) {
                            Intent i = new Intent();
                            i.setClass(driving.this, myAppStroe.class);
                            startActivity(i);
                        }
                    }
                });
                BindWX.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The code image is fetched by Glide from the server with MapService.Mid
                        // as a parameter, so it is requested only once a device id is known;
                        // tapping the image hides it again.
                        if (MapService.Mid.equals("")){
                            Toast.makeText(driving.this,"未获取设备码,无法请求绑定码,请重试",Toast.LENGTH_SHORT).show();
                        }else{
                            wxacode.setVisibility(View.VISIBLE);
                            Glide.with(driving.this).load("http://car.example/api_new.php?wxacode=1&Mid=" + MapService.Mid).into(wxacode);
                            Log.i(TAG,"获取程序码 http://car.example/api_new.php?wxacode=1&Mid=" + MapService.Mid);
                        }
                    }
                });
                GPSStatus.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are counted with no time limit, so the 36 taps may be spread over
                        // any length of time.
                        superMode++;
                        if (superMode == 0x24) {
                            superMode = 0;
                            Intent i = new Intent();
                            i.setClass(driving.this, MainActivity.class);
                            startActivity(i);
                        }
                    }
                });
                bgPic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 获取到launcherIntent:
                        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(
                                Intent.CATEGORY_HOME);
                    }
                });
    }
    /**
     * Reads the play-status file whole, parses it with Gson into NEMplayStatus, and treats it as
     * live only when its time is under 3000 ms old. While live, it fills the title, singer, lyric,
     * progress and cover art, and forces the music card on (widget1 off, widget5 on). Once stale,
     * it restores widget1, hides widget5 and clears NEMisRunning. These flag changes stay in
     * memory and are not saved.
     */
    private void checkNEM(){
        try{

            StringBuilder json = new StringBuilder("");
            // Bytes are decoded chunk by chunk with the platform default charset.
            FileInputStream inStream = new FileInputStream(JsonPlayStatus);
            byte[] buffer = new byte[1024];
            int length = inStream.read(buffer);
            while (length > 0) {
                json.append(new String(buffer, 0, length));
                length = inStream.read(buffer);
            }
            inStream.close();
            String text=json.toString();
            if (text==null){
                Log.i(TAG,"读取本地配置文件失败 初始化配置");
                saveConfig();
                return;
            }else try{
                NEM = new Gson().fromJson(text, NEMplayStatus.class);
                // NEM.time is compared with the local clock, so the writer's timestamp is expected
                // in epoch milliseconds.
                if (System.currentTimeMillis()-NEM.time<3000){
                    NEMisRunning=true;
                    music.setText(NEM.name + "\r\n" + NEM.singer);

                    lrc.setText(NEM.lrc);
                    // Progress as a whole percent: currTime 90,000 of totalTime 240,000 gives 37.
                    long percent=(NEM.currTime*100)/NEM.totalTime;
                    musicprogressBar.setProgress((int) ( percent));
                    if (songPic!=null){
                        musicPic.setImageBitmap(songPic);
                    }else{
                        musicPic.setImageResource(R.drawable.car_main_desk_local_music_back_image);
                    }
                    boolean newPic=false;
                    // A changed URL clears songPic, so the default image shows until Glide
                    // delivers the new cover on a later pass.
                    if (!prePicUrl.equals(NEM.img)){
                        songPic=null;
                        prePicUrl=NEM.img;
                        newPic=true;
                    }
                    if (newPic){
                        // Image strings of 10 characters or fewer count as no image and load the
                        // bundled default instead; longer ones get a fixed query suffix appended
                        // before loading. Both results are cropped to a circle by circleBitmap.
                        if (NEM.img.length()<=10){
                            Glide.with(this)
                                    .load(R.drawable.car_main_desk_local_music_back_image)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            songPic =circleBitmap(resource);
                                            Log.w(TAG,"收到更新歌曲图片事件 更新失败 默认图片");
                                        }
                                    });
                        }else {
                            Glide.with(this).load(NEM.img+"?param=130y130").asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    songPic =circleBitmap(resource);
                                    Log.w(TAG,"收到更新歌曲图片事件 已更新");
                                }
                            });
                        }
                    }

                    // The flags are flipped only when needed, so reloadWidget runs once per change
                    // rather than every second.
                    if (!config.widget5){
                        config.widget1=false;
                        config.widget5=true;
                        reloadWidget();
                    }
                }else{
                    if (isBattle){
                        music.setText("\n音乐控制");
                    }else{
                        music.setText("\n音乐控制");
                    }
                    if (config.widget5){
                        config.widget1=true;
                        config.widget5=false;
                        reloadWidget();
                    }

                    NEMisRunning=false;
                }

            }catch (Exception e){
                Log.i(TAG,"读取NEM文件失败");
            }

        }catch (Exception e){
            Log.w(TAG,"读取本地数据失败");
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the title text on every pass but reloads cover art only when the collector's
     * change flag is set. The flag is cleared before loading, so a later change is caught on the
     * next pass. A non-empty musicPic string is loaded with Glide; otherwise the collector's
     * bitmap or the bundled default is used. Each is cropped by circleBitmap.
     */
    private void checkNotificationMusic(){
        music.setText(NotificationCollectorService.song + "\r\n" + NotificationCollectorService.singer);
        if (NotificationCollectorService.change){
            NotificationCollectorService.change=false;
            if (NotificationCollectorService.musicPic!=null&&NotificationCollectorService.musicPic.length()>0){
                Glide.with(this).load(NotificationCollectorService.musicPic).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        songPic =circleBitmap(resource);
                        musicPic.setImageBitmap(songPic);
                    }
                });
            }else{
                songPic =circleBitmap(NotificationCollectorService.songPic!=null ? NotificationCollectorService.songPic
                        : BitmapFactory.decodeResource(getResources(),R.drawable.car_main_desk_local_music_back_image));
                musicPic.setImageBitmap(songPic);
            }
        }
    }

    /**
     * Reads configPath into config. A null read result keeps any config already in memory (or
     * creates a default) and writes it back. A parse failure replaces config with defaults and
     * overwrites the file; this includes an empty file, for which Gson yields null and
     * requireNonNull throws. The method then sets the background, so it must run on the main
     * thread after views are bound.
     */
    public void reloadConfig() {
        //读取用户配置
        try {
            String configStr = readconfig();
            if (configStr != null) {
                config = Objects.requireNonNull(new Gson().fromJson(configStr, Config.class));
                w5Setting=config.widget5;
                Log.i(TAG, "读取本地配置文件成功");
                if (MainActivity.mActivity !=null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "读取本地配置文件成功\n"  ));
                }
            } else {
                Log.i(TAG, "读取本地配置文件失败 初始化配置");
                if (config == null) {
                    config = new Config();
                }
                saveConfig();
            }
        } catch (Exception e) {
            Log.i(TAG, "读取本地配置文件出错 尝试初始化");
            config = new Config();
            saveConfig();
            errLog.w(TAG, "读取本地配置文件出错 尝试初始化\n" + e.toString());
            if (MainActivity.mActivity !=null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "读取本地配置文件失败\n"  ));
            }
        }

        //更新背景
        try {
            // A background path longer than 10 characters that exists on disk is decoded at full
            // size; anything else, or an exception while decoding, falls back to bg_2.
            File BgPath = new File(String.valueOf(config.bg));
            if (config.bg.length()>10 && BgPath.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(BgPath));
                bgPic.setImageBitmap(bitmap);
            } else {
                bgPic.setImageResource(R.drawable.bg_2);
            }
        } catch (Exception e) {
            Toast.makeText(driving.this, "壁纸加载出错,壁纸文件可能过大或者已删除,已恢复默认壁纸", Toast.LENGTH_SHORT).show();
            bgPic.setImageResource(R.drawable.bg_2);
            errLog.w(TAG, "壁纸加载出错,壁纸文件可能过大或者已删除 \n" + e.toString());
        }
    }


    /**
     * Shows or hides five widget groups: log and status (widget1), speed gauge (widget2), trip
     * (widget3), weather and hardware (widget4) and the music card (widget5). widget1 and widget5
     * share the music title and buttons. Because widget5 is handled last, it decides them; with
     * widget5 off they stay visible only if widget1 is on. Views become INVISIBLE, not GONE, so
     * the layout keeps their space.
     */
    public void reloadWidget() {
        try {

            //log
            if (config.widget1) {
                log_bg.setVisibility(View.VISIBLE);
                log.setVisibility(View.VISIBLE);
                gpsstatus_bg.setVisibility(View.VISIBLE);
                GPSCount.setVisibility(View.VISIBLE);
                server_bg.setVisibility(View.VISIBLE);
                server.setVisibility(View.VISIBLE);
                music_bg.setVisibility(View.VISIBLE);
                music.setVisibility(View.VISIBLE);
                playmusic.setVisibility(View.VISIBLE);
                nextmusic.setVisibility(View.VISIBLE);
                premusic.setVisibility(View.VISIBLE);
                musicprogressBar.setVisibility(View.INVISIBLE);
                lrc.setVisibility(View.INVISIBLE);

            } else {
                log_bg.setVisibility(View.INVISIBLE);
                log.setVisibility(View.INVISIBLE);
                gpsstatus_bg.setVisibility(View.INVISIBLE);
                GPSCount.setVisibility(View.INVISIBLE);
                server_bg.setVisibility(View.INVISIBLE);
                server.setVisibility(View.INVISIBLE);
                music_bg.setVisibility(View.INVISIBLE);
                music.setVisibility(View.INVISIBLE);
                playmusic.setVisibility(View.INVISIBLE);
                nextmusic.setVisibility(View.INVISIBLE);
                premusic.setVisibility(View.INVISIBLE);
            }

            //mapservice
            if (config.widget2) {
                halo.setVisibility(View.VISIBLE);
                nowSpeed.setVisibility(View.VISIBLE);
                p1.setVisibility(View.VISIBLE);
                p2.setVisibility(View.VISIBLE);
                p3.setVisibility(View.VISIBLE);
            } else {
                halo.setVisibility(View.INVISIBLE);
                nowSpeed.setVisibility(View.INVISIBLE);
                p1.setVisibility(View.INVISIBLE);
                p2.setVisibility(View.INVISIBLE);
                p3.setVisibility(View.INVISIBLE);
            }

            //travel
            if (config.widget3) {
                addr_bg.setVisibility(View.VISIBLE);
                travel.setVisibility(View.VISIBLE);
                travel2_bg.setVisibility(View.VISIBLE);
                travel2.setVisibility(View.VISIBLE);
                travel3_bg.setVisibility(View.VISIBLE);
                travel3.setVisibility(View.VISIBLE);
                speed_bg.setVisibility(View.VISIBLE);
                travel4.setVisibility(View.VISIBLE);

            } else {
                addr_bg.setVisibility(View.INVISIBLE);
                travel.setVisibility(View.INVISIBLE);
                travel2_bg.setVisibility(View.INVISIBLE);
                travel2.setVisibility(View.INVISIBLE);
                travel3_bg.setVisibility(View.INVISIBLE);
                travel3.setVisibility(View.INVISIBLE);
                speed_bg.setVisibility(View.INVISIBLE);
                travel4.setVisibility(View.INVISIBLE);
            }

            //weather
            if (config.widget4) {
                weather_bg.setVisibility(View.VISIBLE);
                weather.setVisibility(View.VISIBLE);
                HWstatus_bg.setVisibility(View.VISIBLE);
                cpu.setVisibility(View.VISIBLE);
                cputemp.setVisibility(View.VISIBLE);
                ram.setVisibility(View.VISIBLE);
                disk.setVisibility(View.VISIBLE);
                rootUser.setVisibility(View.VISIBLE);
                root.setVisibility(View.VISIBLE);

            } else {
                weather_bg.setVisibility(View.INVISIBLE);
                weather.setVisibility(View.INVISIBLE);
                HWstatus_bg.setVisibility(View.INVISIBLE);
                cpu.setVisibility(View.INVISIBLE);
                cputemp.setVisibility(View.INVISIBLE);
                ram.setVisibility(View.INVISIBLE);
                disk.setVisibility(View.INVISIBLE);
                rootUser.setVisibility(View.INVISIBLE);
                root.setVisibility(View.INVISIBLE);
            }

            //QQMusic
            if (config.widget5) {
                // Also resets the title to the music header, which the next checkNEM or
                // notification pass overwrites.
                musicPicCover.setVisibility(View.VISIBLE);
                QQmusic_bg.setVisibility(View.VISIBLE);
                musicPic.setVisibility(View.VISIBLE);
                music.setVisibility(View.VISIBLE);
                playmusic.setVisibility(View.VISIBLE);
                nextmusic.setVisibility(View.VISIBLE);
                premusic.setVisibility(View.VISIBLE);
                musicprogressBar.setVisibility(View.VISIBLE);
                lrc.setVisibility(View.VISIBLE);
                if (isBattle){

                    music.setText("音乐控制");
                }else{

                    music.setText("音乐控制");
                }
            } else {
                musicPicCover.setVisibility(View.INVISIBLE);
                QQmusic_bg.setVisibility(View.INVISIBLE);
                musicPic.setVisibility(View.INVISIBLE);
                musicprogressBar.setVisibility(View.INVISIBLE);
                lrc.setVisibility(View.INVISIBLE);
                if (config.widget1) {
                    music.setVisibility(View.VISIBLE);
                    playmusic.setVisibility(View.VISIBLE);
                    nextmusic.setVisibility(View.VISIBLE);
                    premusic.setVisibility(View.VISIBLE);
                }
                if (isBattle){
                    music.setText("\n音乐控制");
                }else{
                    music.setText("\n音乐控制");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "重载挂件 出错 \n" + e.toString());
        }
    }

    /***
     * 发送媒体按键广播 播放/暂停发送up事件，其余发送down事件
     *
     * @param command  键码 88 上一首, 87 下一首, 85 播放/暂停
     */

    private void musicControl(int command) {
        // Sends one key event per press, never a down and up pair, as an implicit media-button
        // broadcast; whichever receivers handle it decide the effect.
        try {
            Log.i(TAG, "音乐控制 " + command);
            Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
            if (command != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, command));
            } else {
                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, command));
            }
            sendBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "音乐控制出错 \n" + e.toString());
        }
    }

    /* 经纬度转换成弧度 */
    private static double rad(double d) {
        // Degrees to radians, e.g. 180 gives π.
        return d * Math.PI / 180.0;
    }

    //计算两点之间距离 单位米
    public static double getDistance(double longitude1, double latitude1, double longitude2,
                                     double latitude2) {
        // Haversine distance in metres on a sphere of radius EARTH_RADIUS; note the
        // longitude-first argument order. A latitude step of 0.001 degrees at equal longitude
        // gives about 111.3 m. Any exception yields 0, which adds nothing to the trip.
        try {
            // 纬度
            double lat1 = rad(latitude1);
            double lat2 = rad(latitude2);
            // 经度
            double lon1 = rad(longitude1);
            double lon2 = rad(longitude2);

            double lonDiff = lon1 - lon2;
            double latDiff = lat1 - lat2;
            // 此计算方式无需判断两点的方位，两点间的计算结果都是正值
            double s = 2 * Math.asin(Math.sqrt(
                    Math.pow(Math.sin(latDiff / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(
                            Math.sin(lonDiff / 2), 2)));
            // Rounds to four decimal places, i.e. tenths of a millimetre: scale by 10000, round,
            // then divide back.
            s = s * EARTH_RADIUS * 10000;
            s = Math.round(s) / 10000.0;
            if (printlog) logHandler.sendMessage(getMessage(0, "里程+ " + (s)));
            return s;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "计算距离失败 \n" + e.toString());
            return 0;
        }
    }

    /**
     * timeStamp is in seconds and is scaled to milliseconds. A value of 0 returns an empty string,
     * so the trip text shows no time before the first address.
     */
    public static String formatData(String dataFormat, long timeStamp) {
        String result = "";
        try {
            if (timeStamp == 0) {
                return result;
            }
            timeStamp = timeStamp * 1000;
            SimpleDateFormat sdf = new SimpleDateFormat(dataFormat);
            result = sdf.format(new Date(timeStamp));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "格式化数据 失败 \n" + e.toString());
            return "未知错误";
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value maps to one
     * weekday name in the device's default time zone.
     */
    public static String getWeekDay() {
        try {
            Date date = new Date();
            String result = "";
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int week = calendar.get(Calendar.DAY_OF_WEEK);
            if (week == 1)
                result += "星期日";
            if (week == 2)
                result += "星期一";
            if (week == 3)
                result += "星期二";
            if (week == 4)
                result += "星期三";
            if (week == 5)
                result += "星期四";
            if (week == 6)
                result += "星期五";
            if (week == 7)
                result += "星期六";
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "计算星期失败 \n" + e.toString());
            return "未知错误";
        }
    }


    /**
     * Counts the thermal_zoneN entries under /sys/class/thermal and reads zones 0 to count-1 in
     * order, so numbering is assumed to be contiguous. A zone whose type contains "cpu" is read as
     * millidegrees (45000 gives "45.0"). A "tsens_tz_sensor" zone above 100 is read as tenths (452
     * gives "45.2"), otherwise as whole degrees. A later matching zone overwrites an earlier one,
     * and "Unknow" is returned when none matches.
     */
    public static String getCpuTemp() {
        String cpu = "Unknow";
        FileReader fr = null;
        BufferedReader br = null;
        try {
            FileFilter cpuFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String path = pathname.getName();
                    if (path.startsWith("thermal_zone")) {
                        return Pattern.matches("thermal_zone[0-9]+", path);
                    }
                    return false;
                }
            };
            File dir = new File("/sys/class/thermal/");
            int core = dir.listFiles(cpuFilter).length;
            String tzType = "";

            // 任一温区读取失败即结束遍历，返回已取得的温度
            for (int i = 0; i < core; ++i) {
                fr = new FileReader("/sys/class/thermal/thermal_zone" + i + "/type");
                br = new BufferedReader(fr);
                String tmp = br.readLine();
                if (tmp != null) {
                    tzType = tmp;
                }
                br.close();

                fr = new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp");
                br = new BufferedReader(fr);
                String line = br.readLine();
                if (line != null) {
                    long temp;
                    if (tzType.contains("cpu")) {
                        temp = Long.parseLong(line);

                        if (temp >= 0L) {
                            cpu = (float) (temp / 1000.0) + "";
                        } else {
                            cpu = "Unknow";
                        }
                    } else if (tzType.contains("tsens_tz_sensor")) {
                        temp = Long.parseLong(line);
                        if (temp >= 0L) {
                            if (temp > 100L) {
                                cpu = (float) (temp / 10.0) + "";
                            } else {
                                cpu = "" + temp;
                            }
                        } else {
                            cpu = "Unknow";
                        }
                    }
                }
                br.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "获取温度失败");
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e) {
                    Log.i(TAG, "获取温度失败 2");
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    Log.i(TAG, "获取温度失败 3");
                }
            }

        }

        return cpu;
    }

    /**
     * Starts su, writes exit and treats exit code 0 as root granted; on success a second su
     * process is started and kept in mprocess. Any exception counts as not rooted.
     */
    private boolean isRoot() {
        boolean isRooted = false;
        try {
            mprocess = Runtime.getRuntime().exec("su");
            mprocess.getOutputStream().write("exit\n".getBytes());
            mprocess.getOutputStream().flush();
            int value = mprocess.waitFor();
            if (value == 0) {
                mprocess = Runtime.getRuntime().exec("su");
                isRooted = true;
            }

        } catch (Exception ex) {

        }
        return isRooted;
    }


    /**
     * Reads the whole config file through a byte buffer and decodes it with the default charset.
     * On any failure it logs, notifies MainActivity's handler and returns null, which reloadConfig
     * treats as a missing config.
     */
    private String readconfig() {
        try {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            FileInputStream inStream = new FileInputStream(configPath);
            byte[] buffer = new byte[1024];
            int length = inStream.read(buffer);
            while (length > 0) {
                json.write(buffer, 0, length);
                length = inStream.read(buffer);
            }
            inStream.close();
            return json.toString();
        } catch (Exception e) {
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3, "\n配置文件读取失败\n"));
            Log.w(TAG, "读取本地数据失败");
            e.printStackTrace();
            errLog.w(TAG, "读取本地数据失败 \n" + e.toString());
        }
        return null;
    }


    //判断某应用是否安装 例子：com.tencent.mm 微信
    private boolean checkPackInfo(String packName) {
        // The package manager throws NameNotFoundException for a package that is not installed,
        // leaving packageInfo null and the result false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            errLog.w(TAG, "查询包信息失败 \n" + e.toString());
        }
        return packageInfo != null;
    }

    /**
     * Slots 1 to 4 launch the package names in config.app1 to config.app4; slot 5 opens the
     * apps_list screen and returns. Any other number leaves the target empty, which fails the
     * installed check and shows the not-installed toast. A package with no launcher activity gets
     * a null launch intent, so startActivity throws and the catch logs it.
     */
    public void openApp(int numb) {
        try {
            String targetApp = "";
            switch (numb) {
                case 1:
                    targetApp = config.app1;
                    break;
                case 2:
                    targetApp = config.app2;
                    break;
                case 3:
                    targetApp = config.app3;
                    break;
                case 4:
                    targetApp = config.app4;
                    break;
                case 5:
                    Intent i = new Intent();
                    i.setClass(driving.this, apps_list.class);
                    startActivity(i);
                    return;

            }

            final PackageManager pm = getPackageManager();
            if (checkPackInfo(targetApp)) {
                startActivity(pm.getLaunchIntentForPackage(targetApp));
                Log.i(TAG, "启动 " + targetApp);
                if (MainActivity.mActivity !=null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "启动 " + targetApp + "\n"  ));
                }
            } else {
                Log.i(TAG, "启动失败 没有安装" + targetApp);
                Toast.makeText(driving.this, "没有安装 " + targetApp, Toast.LENGTH_SHORT).show();
                if (MainActivity.mActivity !=null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "启动失败 没有安装 " + targetApp+"\n"  ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "打开app失败 \n" + e.toString());
        }
    }


    /**
     * Content height is line count times line height; when it exceeds the view, the text scrolls
     * so its last line sits at the bottom. For example, 30 lines of 20 px in a 400 px view scroll
     * to 200.
     */
    public void refreshViewToBottom(final TextView viewtop) {
        try {
            int textsum = viewtop.getLineCount() * viewtop.getLineHeight();
            if (textsum > viewtop.getHeight()) {
                viewtop.scrollTo(0, textsum - viewtop.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "视图移到底部出错 \n" + e.toString());
        }
    }

    //拼接日志消息
    public static Message getMessage(int a, String b) {
        // Packs the text under the "value" key, which logHandler reads; a is stored in what, which
        // logHandler ignores.
        try {
            Message msg = new Message();
            msg.what = a;
            Bundle data = new Bundle();
            data.putString("value", b);
            msg.setData(data);
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取message失败 \n" + e.toString());
            return null;
        }
    }


    /**
     * Runs on a background thread. It fetches the version reply, splits it on "||" and uses the
     * second field as the download URL, then deletes the previous download at a fixed external
     * path. It downloads the whole body into memory, writes it to that path, and installs it only
     * if its signatures match this app's. isUpdata stays true from the first reply until the
     * download step finishes or fails.
     */
    public void goCheckUpdata() {
        Log.i(TAG, "更新");
        new Thread() {
            @Override
            public void run() {
                StringBuilder json1 = new StringBuilder();
                // 创建一个URL对象
                try {
                    URL url = new URL("http://car.example/api_new.php?checkver=1");
                    InputStream is = url.openStream();
                    byte[] b1 = new byte[1024];
                    //流读取
                    int len1 = 0;
                    while ((len1 = is.read(b1)) != -1) {
                        //数据追加到最后 -> append
                        json1.append(new String(b1, 0, len1));
                    }
                    Log.i(TAG, "网络请求获取数据成功" + json1.toString());
                    String[] info = json1.toString().split("\\|\\|");
                    isUpdata = true;
                    logHandler.sendMessage(getMessage(0, "准备更新..."));

                    //删除现有文件
                    File deletefile = new File(Environment.getExternalStorageDirectory() + "/binyuetool.apk");
                    // 路径为文件则进行删除
                    if (deletefile.isFile()) {
                        // A failed delete is logged but the download still runs, and
                        // FileOutputStream truncates the file when it opens it.
                        if (deletefile.delete()) {
                            logHandler.sendMessage(getMessage(0, "删除老版本文件 成功 \n新版本下载中...请等待..."));
                            Log.i(TAG, "删除老版本文件 成功");
                        } else {
                            logHandler.sendMessage(getMessage(0, "删除老版本文件 失败"));
                            Log.i(TAG, "删除老版本文件 失败");
                        }
                    }

                    try {
                        // A reply with fewer than two fields throws here, and the inner catch
                        // skips the download.
                        URL loadUrl = new URL(info[1]);

                        /*
                         * create connection object and set connection time setting
                         */
                        HttpURLConnection conn = (HttpURLConnection) loadUrl.openConnection();
                        // Only the connect time is limited, to 3 s; reading the body has no
                        // timeout set.
                        conn.setConnectTimeout(3000);

                        /*
                         * get resource from server
                         */
                        conn.setRequestProperty("Accept-Encoding", "identity");
                        // The identity encoding requested above means the body is stored as
                        // served, without decompression.
                        int totalLength = conn.getContentLength();
                        InputStream inputStream = conn.getInputStream();
                        byte[] data = readInputStream(inputStream, totalLength);

                        /*
                         * save resource as a file
                         */
                        FileOutputStream outputStream = new FileOutputStream(deletefile);
                        outputStream.write(data);

                        logHandler.sendMessage(getMessage(0, "下载完成..."));
                        Log.i(TAG, "下载完成");
                        // The data is flushed before the signature check so the checker reads the
                        // complete file; the stream is closed only after the install attempt.
                        outputStream.flush();
                        String apkPath = Environment.getExternalStorageDirectory() + "/binyuetool.apk";
                        // Installation goes ahead only when hasOwnSignature confirms the same
                        // signing set as the running app.
                        if (hasOwnSignature(apkPath)) {
                            installapk(apkPath);
                        } else {
                            logHandler.sendMessage(getMessage(0, "安装包签名校验失败,已取消安装"));
                            Log.w(TAG, "安装包签名校验失败");
                        }
                        outputStream.close();
                        if (inputStream != null) inputStream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    isUpdata = false;

                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "获取网络数据失败");
                    e.printStackTrace();
                    errLog.w(TAG, "更新 获取网络数据失败 \n" + e.toString());
                }
            }
        }.start();
    }

    /**
     * Reads the signatures of the downloaded archive and of the installed app and compares them as
     * sets, so order does not matter but every certificate must match on both sides. A missing
     * archive, an empty signature array or any exception returns false.
     */
    private boolean hasOwnSignature(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || self.signatures == null || self.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(self.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the stream to its end in 1 KB chunks into memory; allSize does not limit the read. On
     * failure it returns null, and the caller's write then throws, which the caller's generic
     * catch handles.
     */
    public byte[] readInputStream(InputStream inputStream, int allSize) throws IOException {
        try {
            int SegmentSize = 1024;
            byte[] buffer = new byte[SegmentSize];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int value = 0;
            while ((value = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, value);
            }
            bos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取输入流 失败 \n" + e.toString());
            return null;
        }
    }

    /**
     * Hands the package to the system installer. From Android N a file URI cannot be passed to
     * another app, so a content URI from the FileProvider authority is used with a read grant;
     * earlier versions pass the file URI directly.
     */
    private void installapk2(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri = Uri.parse(url);
            File file = new File(uri.getPath());
            String url2 = file.getAbsolutePath();
            Uri data = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(this, "com.valrovo.keyhookbyexec.fileprovider", new File(url2));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.fromFile(file);
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "调用安装包管理器安装失败 \n" + e.toString());
        }
    }

    /**
     * Runs pm install -r through su, sends exit, waits, then reads the process's error output. The
     * outcome is judged only from that text: known failure markers map to specific log messages,
     * and anything else, including no output, counts as success. If su cannot be run or another
     * exception occurs, the system installer is opened through installapk2 instead.
     */
    public boolean installapk(String filePath) {
        boolean a = false; // 是否安装成功
        logHandler.sendMessage(getMessage(0, "尝试自动安装..."));
        Log.i(TAG, "尝试自动安装");
        //使用shell 进行静默安装
        Process process = null;
        DataOutputStream os = null;
        BufferedReader errorResult = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            // The path is quoted so spaces cannot split it; -r replaces the installed app while
            // keeping its data.
            String command = "pm install -r \"" + filePath + "\"\n";
            os.write(command.getBytes(Charset.forName("utf-8")));
            os.flush();
            os.writeBytes("exit\n");
            os.flush();
            // waitFor returns only after su exits, so the error stream is complete when it is read
            // below.
            process.waitFor();

            String line = null;
            String success = "";
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            while ((line = errorResult.readLine()) != null) {
                success += line;
            }
            Log.d("TAG", "安装结果 " + success);
            if (success.contains("Unallowed")) {
                a = false;
                logHandler.sendMessage(getMessage(0, "安装失败 root权限错误"));
                Log.i(TAG, "安装失败");
            } else if (success.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                a = false;
                logHandler.sendMessage(getMessage(0, "安装失败 已安装更高版本"));
                Log.i(TAG, "安装失败");
            } else if (success.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
                a = false;
                logHandler.sendMessage(getMessage(0, "安装失败 签名错误"));
                Log.i(TAG, "安装失败");
            } else if (success.contains("Failure")) {
                a = false;
                logHandler.sendMessage(getMessage(0, "安装失败 \n" + success + "\n联系开发者反馈此信息"));
                Log.i(TAG, "安装失败");
            } else {
                logHandler.sendMessage(getMessage(0, "安装成功!"));
                Log.i(TAG, "安装成功");
                a = true;
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage(), e);
            a = false;
            logHandler.sendMessage(getMessage(0, "静默安装失败,请检查ROOT权限\n尝试手动安装..."));
            Log.i(TAG, "静默安装失败,请检查ROOT权限\n尝试手动安装...");
            errLog.w(TAG, "静默安装失败,请检查ROOT权限 \n" + e.toString());
            installapk2(filePath);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                Log.e("TAG", e.getMessage(), e);
                errLog.w(TAG, "释放资源失败 \n" + e.toString());
            }
        }
        return a;
    }

    /**
     * Runs on a worker thread and fetches the address text for MapService's current coordinates.
     * The first success sets startAddr, endAddr, startTime and endTime together and marks getAddr;
     * later successes move only the end. The lock is released only on failure, so the loop retries
     * on the next second after an error but waits for its five-minute clear after a success.
     */
    public void getAddr() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder json = new StringBuilder();
                    // 创建一个URL对象
                    URL url = new URL("http://car.example/addr.php?longitude=" + MapService.nowLongitude + "&latitude=" + MapService.nowLatitud);
                    InputStream is = url.openStream();
                    byte[] b = new byte[1024];
                    //流读取
                    int len = 0;
                    while ((len = is.read(b)) != -1) {
                        //数据追加到最后 -> append
                        json.append(new String(b, 0, len));
                    }
                    Log.i(TAG, "获取位置数据成功 \n");
                    long thisTime = System.currentTimeMillis();
                    if (!getAddr) {
                        startAddr = json.toString();
                        endAddr = json.toString();
                        startTime = thisTime;
                        endTime = thisTime;
                        getAddr = true;
                    } else {
                        endAddr = json.toString();
                        endTime = thisTime;
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "获取网络数据出错");
                    getAddrlock = false;
                    errLog.w(TAG, "获取地址数据失败 \n" + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Runs on a worker thread, fetches weather for the current coordinates and splits the reply on
     * "|". Fields 0, 1, 2 and 5 become the city, temperature, forecast and wind. A reply with
     * fewer than six fields throws; the catch then sets all four texts to the error message and
     * clears both flags, so the loop retries on its next pass.
     */
    public void getWeather() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder json = new StringBuilder();
                    // 创建一个URL对象
                    URL url = new URL("http://car.example/weather.php?longitude=" + MapService.nowLongitude + "&latitude=" + MapService.nowLatitud);
                    InputStream is = url.openStream();
                    byte[] b = new byte[1024];
                    //流读取
                    int len = 0;
                    while ((len = is.read(b)) != -1) {
                        //数据追加到最后 -> append
                        json.append(new String(b, 0, len));
                    }
                    Log.i(TAG, "获取天气数据成功 \n");

                    String[] weatherdata = json.toString().split("\\|");

                    city = weatherdata[0];
                    temp = weatherdata[1];
                    todayweather = weatherdata[2];
                    wdws = weatherdata[5];

                    getweather = true;
                    getweatherlock = false;
                    if (is != null) {
                        is.close();
                    }

                } catch (Exception e) {
                    Log.w(TAG, "获取网络数据出错");
                    city = "获取天气信息出错";
                    temp = "获取天气信息出错";
                    todayweather = "获取天气信息出错";
                    wdws = "获取天气信息出错";
                    getweather = false;
                    getweatherlock = false;
                    e.printStackTrace();
                    errLog.w(TAG, "获取天气信息出错 \n" + e.toString());
                }
            }
        }).start();
    }


      /**
       * Samples the first line of /proc/stat twice, 360 ms apart, blocking the caller. Splitting
       * on single spaces leaves an empty field after "cpu", so fields 2 to 8 are user, nice,
       * system, idle, iowait, irq and softirq. Idle is field 5 and busy is the sum of the other
       * six. The result is the busy change over the total change, a fraction from 0 to 1; busy
       * +300 and idle +900 give 0.25.
       */
      public static float getCpuUsed() {
        String[] cpuInfos = null;
        long[] start = null;
        long[] end = null;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            cpuInfos = load.split(" ");
            start = new long[]{Long.parseLong(cpuInfos[5]), Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8])};
            try {
                Thread.sleep(360L);
            }catch (Exception e1){
                e1.printStackTrace();
            }
            reader.seek(0L);
            load = reader.readLine();
            reader.close();

            cpuInfos = load.split(" ");
            end = new long[]{Long.parseLong(cpuInfos[5]), Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8])};
            return (float) (end[1] - start[1]) / (end[0] + end[1] - start[0] - start[1]);
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取CPU使用率失败 \n" + e.toString());
            return 0.0F;
        }
    }
    

    /**
     * Total RAM in whole MB, truncated: 2,147,483,648 bytes gives 2048; 0 on failure.
     */
    private double totalMem() {
        try {
            ActivityManager actManager = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long totalMemSize = memInfo.totalMem;
            long memMb = totalMemSize / (1024 * 1024);
            return memMb;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取总内存失败 \n" + e.toString());
            return 0;
        }
    }


    /**
     * Available RAM as reported by the activity manager, in whole MB, truncated; 0 on failure.
     */
    private double availMem() {
        try {
            ActivityManager actManager = (ActivityManager) this.getSystemService(this.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long availMemSize = memInfo.availMem;
            long availMem = availMemSize / (1024 * 1024); // MB
            return availMem;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "读取可用内存失败 \n" + e.toString());
            return 0;
        }
    }

    /***
     * 获得系统分区可用大小
     *
     * GB为单位
     */
    private long getSystemAvailableSize() {
        // Uses the older int-based StatFs calls on the system partition. The product is formed in
        // long and then truncated to whole GiB, so 262,144 blocks of 4096 bytes give 1.
        try {
            File path = Environment.getRootDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long availableSize = blockSize * availableBlocks / 1024 / 1024 / 1024;
            return availableSize;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "磁盘总量 失败 \n" + e.toString());
            return 0;
        }

    }

    /***
     * 获得sd卡总大小
     *
     * GB为单位
     */
    private long getTotalSize() {
        // Total external storage in whole GiB, truncated, so 31.9 gives 31. It returns -1 when
        // storage is not mounted and 0 on an exception; the size is computed before the mount
        // check.
        try {
            String sdcard = Environment.getExternalStorageState();
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());
            long blockSize = statFs.getBlockSizeLong();
            long blockCount = statFs.getBlockCountLong();
            long size = blockSize * blockCount / 1024 / 1024 / 1024; // GB
            String state = Environment.MEDIA_MOUNTED;
            if (sdcard.equals(state)) {
                return size;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "SDCard 总容量大小 失败 \n" + e.toString());
            return 0;
        }
    }

    /**
     * 获得sd卡剩余容量，即可用大小
     *
     * GB为单位
     */
    private long getAvailableSize() {
        // Free external storage in whole GiB, with the same truncation and the same -1 and 0
        // results; onCreate shows a -1 as a negative size.
        try {
            String sdcard = Environment.getExternalStorageState();
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long size = blockSize * availableBlocks / 1024 / 1024 / 1024; // GB
            String state = Environment.MEDIA_MOUNTED;
            if (sdcard.equals(state)) {
                return size;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "计算Sdcard的剩余大小失败 \n" + e.toString());
            return 0;
        }
    }

    /**
     * Back presses are swallowed without calling super, so the back key cannot close the
     * dashboard.
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Writes config as UTF-8 JSON to configPath, replacing the file, but only when external
     * storage is mounted. Json is reset first, so after a failure it holds either an empty string
     * or the text serialised before the error. Returns whether the write finished.
     */
    private boolean saveConfig() {
        Json = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(configPath), "utf-8");
                Json = new Gson().toJson(config);
                outputStreamWriter.append(Json);
                outputStreamWriter.close();
                Log.i(TAG, "本地信息保存成功");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "本地信息保存失败");
                e.printStackTrace();
                errLog.w(TAG, "本地信息保存失败 \n" + e.toString());
                return false;
            }
        } else {
            Log.w(TAG, "存储不可写");
            return false;
        }
    }


    /**
     * Produces a square bitmap as wide as the source. An anti-aliased circle is drawn first, then
     * the source is drawn with SRC_IN so only pixels inside the circle remain. The source is drawn
     * from the top-left corner, so a taller image keeps its top square. A 130x130 cover gives a
     * circle of radius 65 centred at (65, 65), and a null source makes the method return null.
     */
    public static Bitmap circleBitmap(Bitmap bitmap){

        try{
            Bitmap result = null;
            //获取bitmap的大小
            int size = bitmap.getWidth();
            //创建一个空的bitmap
            result = Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
            //创建一个Canvas画布
            Canvas canvas = new Canvas(result);
            //创建画笔，并设置抗锯齿
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            //绘制圆形
            canvas.drawCircle(size/2,size/2,size/2,paint);
            //设置Mode
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            //将bitmap绘制到这个圆上
            canvas.drawBitmap(bitmap,0,0,paint);
            return result;
        }catch (Exception e){
            return null;
        }
    }}
