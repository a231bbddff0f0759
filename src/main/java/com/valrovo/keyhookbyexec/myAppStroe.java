/*
 * Runs an app-store screen that fetches a JSON catalogue over HTTP, shows each entry with its
 * install state in one list, and downloads chosen APKs with FileDownloader into a second list.
 * Each list holds rows as "||"-joined strings: app rows are name, version / size, image, state
 * code; download rows are name, size, image, URL, task id, percent, speed, status text, package
 * name, version code. A background thread fills the static appslist and sets isUpdata. A timer
 * started in onCreate then rebuilds or refreshes both lists every second. Installs run `pm install
 * -r` through su off the UI thread, and fall back to the system installer intent.
 */
package com.valrovo.keyhookbyexec;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

//自定义应用商店之一

public class myAppStroe extends AppCompatActivity implements RecyclerViewAdapter_app.OnItemClickListener, RecyclerViewAdapter_dl.OnItemClickListener {


    private static final String TAG = "myAppStroe";
    /**
     * Set while an install is running, so a second tap on "点击安装" only shows a toast;
     * installapkbyroot and installapk2 clear it.
     */
    private static boolean instasllNow;
    /**
     * Set by the fetch thread in getAppList once appslist is parsed; the timer in onCreate
     * consumes it to rebuild the app list once, then resets it.
     */
    private static boolean isUpdata;

    //应用
    private RecyclerView appRecyclerView = null;
    private RecyclerViewAdapter_app appAdapter = null;//应用商店列表适配器
    /**
     * One row per appslist.apps entry, kept at the same index, in the form name||versionName /
     * size||image||state. State codes come from checkApp (0, 3, 4, 5), plus 1 for an entry being
     * downloaded.
     */
    private ArrayList<String> appDatas = null;//app数据列表
    //下载
    private RecyclerView dlRecyclerView = null;
    private RecyclerViewAdapter_dl dlAdapter = null;//下载列表适配器
    /**
     * Ten-field rows per download task, matched to FileDownloader callbacks by the task id in
     * field 4; field 5 is the percent and field 6 the speed in Kb.
     */
    private ArrayList<String> dlDatas = null;//下载数据列表
    //下载目录
    private File dirPath = new File(Environment.getExternalStorageDirectory() + "/Download");

    private Button back;
    private List<ResolveInfo> mApps;
    /**
     * One shared Toast whose text is replaced, so quick messages overwrite each other instead of
     * queuing.
     */
    private static Toast mToast;
    /**
     * Parsed catalogue, static and written from the fetch thread; it stays null until the first
     * request succeeds, so the list methods below catch the resulting exceptions.
     */
    public static appsList appslist;

    /**
     * Sets up both RecyclerViews and FileDownloader, starts the catalogue fetch, and schedules a
     * repeating refresh. The app list gets its adapter only later, from updataapplist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_app_stroe);
        appRecyclerView = findViewById(R.id.storeList);

        GridLayoutManager layoutManager;
        // Three grid columns when driving.isBattle is true, otherwise two.
        if (driving.isBattle) {
            layoutManager = new GridLayoutManager(this, 3);
        } else {
            layoutManager = new GridLayoutManager(this, 2);
        }


        // FileDownloader must be set up before newDownloadTask or the back button call getImpl().
        FileDownloader.setup(myAppStroe.this);
        appRecyclerView.setLayoutManager(layoutManager);

        dlRecyclerView = findViewById(R.id.dlList);
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        dlRecyclerView.setLayoutManager(llManager);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);

        back = findViewById(R.id.button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses and clears all FileDownloader tasks before closing, so downloads do not
                // go on writing once the screen is gone.
                FileDownloader.getImpl().pauseAll();
                FileDownloader.getImpl().clearAllTaskData();
                finish();
            }
        });
        // Only starts the network thread; its result is picked up later by the timer through
        // isUpdata.
        getAppList();

        try {
            dlDatas = new ArrayList<>();
            dlAdapter = new RecyclerViewAdapter_dl(this, dlDatas, dlRecyclerView);
            dlAdapter.setmOnItemClickListener(this);
            dlRecyclerView.setAdapter(dlAdapter);
        } catch (Exception e) {
            Log.w(TAG, "初始化dlRecyclerView 出错 \n" + e.getMessage());
        }

        final Handler mHandler = new Handler();

        //延时2秒后执行
        int TIME = 2000;
        // First run comes 2000 ms after creation, then the runnable re-posts itself every 1000 ms
        // until isDestroyed() is true. If a WiFi proxy is set, the screen closes instead of
        // refreshing.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (!isDestroyed()) {
                    if (isWifiProxy()) {
                        finish();
                        return;
                    }
                    // The download list is refreshed before the app list. reloadapplist runs
                    // before the one-time rebuild, so on the tick where data first arrives it
                    // works on old or null appDatas, and the exception is caught.
                    updatadllist();
                    reloadapplist();
                    if (isUpdata) {
                        updataapplist();//更新应用
                        isUpdata = false;
                    }
                    mHandler.postDelayed(this, 1000); //每秒刷新一次,页面销毁后停止
                }
            }
        }, TIME);
    }

    /**
     * Looks up one package directly. It returns 0 when the package is missing, 3 when the
     * catalogue versionCode is higher than the installed one, 4 when they are equal, and 5 when
     * the installed one is higher. Example: catalogue 12 against installed 10 gives 3.
     */
    private int checkApp(String pkgName, int versionCode) {
        int status = 0;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(pkgName, 0);
            //使用比较方式来处理是否安装
            status = 2;
            if (versionCode > packageInfo.versionCode) {
                // 软件可更新
                status = 3;
            } else if (versionCode == packageInfo.versionCode) {
                //已安装
                status = 4;
            } else if (versionCode < packageInfo.versionCode) {
                //已安装 高版本
                status = 5;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 软件未安装
        }

        return status;
    }

    /**
     * Scans every installed package, loading each label and icon, instead of doing a single
     * lookup. It returns 0 when no package name matches; 2 and 3 are set by the comparisons inside
     * the loop.
     */
    private int checkApps(String pkgName, int versionCode) {
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        int status = 0;

        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            //使用比较方式来处理是否安装
            if (pkgName.equals(packageInfo.packageName)) {
                Log.w(TAG, "APP检测 已安装 " + pkgName + "|" + versionCode+"|");
                status = 2;//已安装
            }

            String version = packageInfo.versionName;
            int vCode = packageInfo.versionCode;
            if (status == 2 && versionCode > vCode) {
                // 软件可更新
                status = 3;
                Log.w(TAG, "APP检测 可更新" + pkgName + "|" + versionCode + "|" + vCode + "|" + version);
            }
            packageInfo.applicationInfo.loadIcon(pm);

            int flags = packageInfo.applicationInfo.flags;
        }
        if (status == 0) {
            // 软件未安装
            Log.w(TAG, "APP检测 未安装 " + pkgName + "|" + versionCode + "|" + status);
        }
        return status;
    }

    /**
     * Deletes any file already at Download/name so the task starts from an empty target. It starts
     * the download and returns FileDownloader's task id, which onClick stores in the row's id
     * field to link later callbacks to the row.
     */
    public int newDownloadTask(String path, String name) {
        File filecofnig = new File(dirPath + "/" + name);
        if (filecofnig.exists()) {
            Log.i(TAG, "文件已存在");
            if (filecofnig.delete()) {
                Log.i(TAG, "删除文件 成功");
            }
        }
        // Each callback below rewrites the matching dlDatas row. Callbacks that report byte counts
        // use the three-argument updataItem, which recomputes the percent; the others keep the
        // stored percent.
        return FileDownloader.getImpl().create(path)
                .setPath(dirPath + "/" + name)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.w(TAG, "下载状态 等待 ");
                        updataItem(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        Log.w(TAG, "下载状态 连接");
                        updataItem(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        long speed = 0;
                        try {
                            // Percent done in whole numbers. For example, 512000 of 2048000 bytes
                            // gives 51200000 / 2048000 = 25. A totalBytes of 0 throws
                            // ArithmeticException, which is caught and leaves 0.
                            speed = ((long) soFarBytes * 100) / totalBytes;
                            //防止除0
                        } catch (Exception ignored) {

                        }

                        Log.w(TAG, "下载进度 " + task.getId() + " || " + soFarBytes + "|" + totalBytes + "|" + task.getSpeed() + "Kb|" + speed);
                        updataItem(task, soFarBytes, totalBytes);

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        Log.w(TAG, "块下载完成");
                        updataItem(task);
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                        Log.w(TAG, "下载重试");
                        updataItem(task);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.w(TAG, "下载完成");
                        updataItem(task);

                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        Log.w(TAG, "下载暂停");
                        updataItem(task, soFarBytes, totalBytes);

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Log.w(TAG, "下载出错" + e.getMessage());
                        updataItem(task);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.w(TAG, "下载警告");
                        updataItem(task);
                    }
                }).start();
    }

    /**
     * Finds the row whose field 4 equals the task id. It keeps its percent and other fields, and
     * replaces the speed with task.getSpeed() and the status with a label for task.getStatus(). A
     * status not listed keeps "未知".
     */
    public void updataItem(BaseDownloadTask task) {

        for (int i = 0; i < dlDatas.size(); i++) {
            String[] temp = dlDatas.get(i).split("\\|\\|");//使用转移
            String name = temp[0];
            String size = temp[1];
            String image = temp[2];
            String path = temp[3];
            // Field 5 is the stored percent, carried over unchanged; a row with a non-numeric id
            // or percent throws NumberFormatException here.
            int progress = Integer.parseInt(temp[5]);
            int id = Integer.parseInt(temp[4]);

            String pkgName = temp[8];
            String verCode = temp[9];


            if (id == task.getId()) {
                String statusStr = "未知";

                switch (task.getStatus()) {
                    case FileDownloadStatus.pending:
                        statusStr = "等待中";
                        break;
                    case FileDownloadStatus.progress:
                        statusStr = "下载中";
                        break;
                    case FileDownloadStatus.connected:
                        statusStr = "已连接";
                        break;

                    case FileDownloadStatus.paused:
                        statusStr = "暂停";
                        break;
                    case FileDownloadStatus.completed:
                        statusStr = "完成";
                        break;
                    case FileDownloadStatus.error:
                        statusStr = "错误";
                        break;
                    case FileDownloadStatus.warn:
                        statusStr = "警告";
                        break;
                    case FileDownloadStatus.retry:
                        statusStr = "重试";
                        break;
                    case FileDownloadStatus.started:
                        statusStr = "已开始";
                        break;
                    case FileDownloadStatus.blockComplete:
                        statusStr = "块完成";
                        break;
                    case FileDownloadStatus.INVALID_STATUS:
                        statusStr = "未知";
                        break;

                }

                String msg;

                // Row layout must match the ten fields that updatadllist and onClick read back by
                // index.
                msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + progress + "||" + task.getSpeed() + "||" + statusStr + "||" + pkgName + "||" + verCode;
                dlDatas.set(i, msg);

            }
        }

    }

    /**
     * Same row update as the one-argument version, except the percent is recomputed from the byte
     * counts. Integer division truncates, so 999 of 1000 bytes shows 99.
     */
    public void updataItem(BaseDownloadTask task, long soFarBytes, long totalBytes) {

        for (int i = 0; i < dlDatas.size(); i++) {
            String[] temp = dlDatas.get(i).split("\\|\\|");//使用转移
            String name = temp[0];
            String size = temp[1];
            String image = temp[2];
            String path = temp[3];
            int id = Integer.parseInt(temp[4]);

            String pkgName = temp[8];
            String verCode = temp[9];


            if (id == task.getId()) {


                long speed = 0;
                try {
                    // A totalBytes of 0 throws ArithmeticException; it is swallowed and the
                    // percent becomes 0.
                    speed = (soFarBytes * 100) / totalBytes;
                } catch (Exception e) {

                }
                String statusStr = "未知";

                switch (task.getStatus()) {
                    case FileDownloadStatus.pending:
                        statusStr = "等待中";
                        break;
                    case FileDownloadStatus.progress:
                        statusStr = "下载中";
                        break;
                    case FileDownloadStatus.connected:
                        statusStr = "已连接";
                        break;

                    case FileDownloadStatus.paused:
                        statusStr = "暂停";
                        break;
                    case FileDownloadStatus.completed:
                        statusStr = "完成";
                        break;
                    case FileDownloadStatus.error:
                        statusStr = "错误";
                        break;
                    case FileDownloadStatus.warn:
                        statusStr = "警告";
                        break;
                    case FileDownloadStatus.retry:
                        statusStr = "重试";
                        break;
                    case FileDownloadStatus.started:
                        statusStr = "已开始";
                        break;
                    case FileDownloadStatus.blockComplete:
                        statusStr = "块完成";
                        break;
                    case FileDownloadStatus.INVALID_STATUS:
                        statusStr = "未知";
                        break;

                }

                String msg;

                // The computed percent goes into field 5 and task.getSpeed() into field 6.
                msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + task.getSpeed() + "||" + statusStr + "||" + pkgName + "||" + verCode;
                dlDatas.set(i, msg);
            }
        }
    }

    /**
     * Runs each timer tick over every download row and redraws the list. A row whose package is
     * installed at exactly its version shows "已安装". A row whose status is "完成" gets percent 100
     * and "点击安装".
     */
    public void updatadllist() {

        for (int i = 0; i < dlDatas.size(); i++) {
            String[] temp = dlDatas.get(i).split("\\|\\|");//使用转移
            String name = temp[0];
            String size = temp[1];
            String image = temp[2];
            String path = temp[3];
            int id = Integer.parseInt(temp[4]);
            // Despite the local names, field 5 is the percent and field 6 the speed. They are
            // written back in the same positions, so the row layout is unchanged.
            int speed = Integer.parseInt(temp[5]);
            String percent = temp[6];


            String statusStr = temp[7];
            String pkgName = temp[8];
            String verCode = temp[9];

            String msg;

            msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + percent + "||" + statusStr + "||" + pkgName + "||" + verCode;
            dlDatas.set(i, msg);

            // verCode must parse as an int, or the tick stops with NumberFormatException.
            if (checkApp(pkgName, Integer.parseInt(verCode)) == 4 ) {
                //已安装,为最新版
                msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + percent + "||" + "已安装" + "||" + pkgName + "||" + verCode;
                dlDatas.set(i, msg);
            }
            // This check runs last and uses the status read before the update above. A completed
            // row whose app is already installed therefore still ends as "点击安装" on that tick.
            if (statusStr.equals("完成")) {
                msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + 100 + "||" + percent + "||" + "点击安装" + "||" + pkgName + "||" + verCode;
                dlDatas.set(i, msg);
            }

        }
        dlAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes each app row's state on every tick without replacing the adapter. It reads the
     * current state from appDatas at the same index, so appDatas must line up with appslist.apps;
     * any mismatch or null is caught and logged.
     */
    public void reloadapplist() {

        try {
            for (int i = 0; i < appslist.apps.size(); i++) {
                // versionCode is held as a string in the catalogue and parsed here; a bad value
                // lands in the catch below and skips the rest of the refresh.
                int v = checkApp(appslist.apps.get(i).packageName, Integer.parseInt(appslist.apps.get(i).versionCode));


                // 下载中的条目在未安装到同版本或更高版本前保持下载状态
                if (Integer.parseInt(appDatas.get(i).split("\\|\\|")[3]) == 1 && v != 4 && v != 5) {
                    v = 1;
                }

                // The rebuilt row keeps the four-field layout that onClick splits, with the state
                // in field 3.
                String msg = appslist.apps.get(i).name + "||" + appslist.apps.get(i).versionName + " / " + appslist.apps.get(i).size + "||" + appslist.apps.get(i).image + "||" + v;
                appDatas.set(i, msg);//刷新列表数据
            }

            appAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.w(TAG, "初始化 出错 \n" + e.getMessage());
        }

    }

    /**
     * Builds a fresh appDatas from appslist and installs a new adapter. A row marked 1
     * (downloading) is therefore recomputed from checkApp, and the next reloadapplist tick cannot
     * restore the 1.
     */
    public void updataapplist() {
        int v;

        try {
            appDatas = new ArrayList<>();//新数据清空原本的
            for (int i = 0; i < appslist.apps.size(); i++) {

                v = checkApp(appslist.apps.get(i).packageName, Integer.parseInt(appslist.apps.get(i).versionCode));
                String msg;

                msg = appslist.apps.get(i).name + "||" + appslist.apps.get(i).versionName + " / " + appslist.apps.get(i).size + "||" + appslist.apps.get(i).image + "||" + v;
                appDatas.add(msg);//添加到列表数据
            }

            // A new adapter is needed because appDatas now refers to a new list; the old adapter
            // would keep showing the old one.
            appAdapter = new RecyclerViewAdapter_app(this, appDatas, appRecyclerView);
            appAdapter.setmOnItemClickListener(this);
            appRecyclerView.setAdapter(appAdapter);

        } catch (Exception e) {
            Log.w(TAG, "初始化 出错 \n" + e.getMessage());
        }

    }

    //获取应用商店列表
    public void getAppList() {
        // Reads the whole response into memory on a new thread, parses it with Gson into appsList,
        // stores it in the static appslist and sets isUpdata. On any failure it only logs, so the
        // list stays empty and isUpdata stays false.
        Log.i(TAG, "更新");
        new Thread() {
            public void run() {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                try {
                    URL url = new URL("http://appstore.example/myappstore.php");
                    InputStream in = url.openStream();
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = in.read(buffer)) != -1) {
                        builder.write(buffer, 0, len);
                    }
                    Type type = new TypeToken<appsList>() {
                    }.getType();
                    Gson gson = new Gson();
                    // builder.toString() decodes with the platform default charset.
                    appslist = gson.fromJson(builder.toString(), type);
                    Log.i(TAG, "网络请求获取数据成功");
                    // Set only after appslist is assigned, so the timer never sees the flag before
                    // the data.
                    isUpdata = true;
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "获取网络数据失败 \n" + e.toString());
                }
            }
        }.start();
    }


    //获取是否设置WiFi代理
    private boolean isWifiProxy() {
        // On ICE_CREAM_SANDWICH and later, the proxy comes from the http.proxyHost and
        // http.proxyPort system properties; older releases use android.net.Proxy.
        final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;
        if (IS_ICS_OR_LATER) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port property becomes -1, the value that means no proxy in the check
            // below.
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyAddress = Proxy.getHost(this);
            proxyPort = Proxy.getPort(this);
        }
        // True only when a host is set and the port is not -1; the timer in onCreate closes the
        // screen in that case.
        return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
    }


    /**
     * Shared click handler for both adapters, telling the lists apart by the view passed in. A tap
     * on an app row starts at most one download. A tap on a finished download row starts a root
     * install on a worker thread.
     */
    @Override
    public void onClick(View pView, int position) {

        if (pView == appRecyclerView) {
            Log.w(TAG, "点击来自 app列表 " + position);

            // App row states 1, 2, 4 and 5 ignore the tap, so only state 0 (not installed) and 3
            // (update available) start a download.
            String act = appDatas.get(position).split("\\|\\|")[3];
            if (act.equals("1") || act.equals("2")||act.equals("4")||act.equals("5")) {
                //下载中 已安装
                return;
            } else {

                int isin = 0;
                // Duplicate check compares the catalogue download URL with field 3 of each
                // download row. A second tap on the same app only shows a toast.
                for (int i = 0; i < dlDatas.size(); i++) {
                    String[] temp = dlDatas.get(i).split("\\|\\|");//使用转移
                    if (appslist.apps.get(position).path.equals(temp[3])) {
                        isin = 1;
                    }
                }

                if (isin != 0) {
                    myToast("该app已经在下载列表! ");
                    Log.w(TAG, "该app已经在下载列表!");

                } else {

                    // Marks the row as state 1 straight away; reloadapplist keeps it at 1 until
                    // checkApp reports 4 or 5.
                    String msg = appslist.apps.get(position).name + "||" + appslist.apps.get(position).versionName + " / " + appslist.apps.get(position).size + "||" + appslist.apps.get(position).image + "||" + 1;
                    appDatas.set(position, msg);//刷新列表数据
                    appAdapter.notifyDataSetChanged();

                    if (!dirPath.exists()) {
                        Log.i(TAG, "没有下载文件夹");
                        if (dirPath.mkdirs()) {
                            Log.i(TAG, "创建下载文件夹 成功");
                        }


                    }
                    // The file is named after the app name. The install step rebuilds the same
                    // path from field 0 of the download row, so the two must stay consistent.
                    String name = appslist.apps.get(position).name + ".apk";
                    int id = newDownloadTask(appslist.apps.get(position).path, name);

                    Log.i(TAG, "下载文件 " + appslist.apps.get(position).path);

                    // New download row with percent 0, speed 0 and status "等待", holding the task
                    // id returned above. It stores only the size, not the version, in field 1.
                    msg = appslist.apps.get(position).name + "||" + appslist.apps.get(position).size + "||" + appslist.apps.get(position).image + "||" + appslist.apps.get(position).path + "||" + id + "||" + 0 + "||" + 0 + "||" + "等待" + "||" + appslist.apps.get(position).packageName + "||" + appslist.apps.get(position).versionCode;

                    dlDatas.add(msg);//添加到列表数据
                    dlAdapter.notifyItemInserted(dlDatas.size() - 1);
                    dlRecyclerView.smoothScrollToPosition(dlDatas.size() - 1);
                }
            }

        }

        if (pView == dlRecyclerView) {
            Log.w(TAG, "点击来自 下载列表 " + position);

            String msg;
            String act = dlDatas.get(position);
            String[] temp = act.split("\\|\\|");//使用转移

            String name = temp[0];
            String size = temp[1];
            String image = temp[2];
            String path = temp[3];
            int id = Integer.parseInt(temp[4]);
            int speed = Integer.parseInt(temp[5]);
            String percent = temp[6];


            String statusStr = temp[7];
            String pkgName = temp[8];
            String verCode = temp[9];


            // Only rows showing "点击安装" react to a tap; "错误" and every other status do nothing.
            if (statusStr.equals("点击安装")) {
                if (instasllNow) {
                    //正在安装
                    myToast("上一个安装任务还未结束,请稍等!");
                } else {
                    //开始安装

                    msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + percent + "||" + "安装中" + "||" + pkgName + "||" + verCode;
                    dlDatas.set(position, msg);
                    dlAdapter.notifyItemChanged(position);
                    myToast("开始安装 " + temp[0]);
                    // Set before the thread starts, so a tap while it runs sees the flag;
                    // installapkbyroot clears it when done.
                    instasllNow = true;

                    //安装在后台线程进行,结果回到界面线程显示
                    new Thread() {
                        public void run() {
                            // Blocks this worker thread until the su process exits. The row update
                            // is then posted to the UI thread, because dlDatas and the adapter
                            // belong to it.
                            final boolean installed = installapkbyroot(dirPath + "/" + temp[0] + ".apk");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String msg;
                                    // A failed root install leaves the row as "手动安装"; in some
                                    // failure paths installapkbyroot has already opened the system
                                    // installer.
                                    if (installed) {
                                        //安装成功
                                        msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + percent + "||" + "安装成功" + "||" + pkgName + "||" + verCode;
                                        dlDatas.set(position, msg);
                                        dlAdapter.notifyItemChanged(position);
                                    } else {
                                        //安装失败
                                        msg = name + "||" + size + "||" + image + "||" + path + "||" + id + "||" + speed + "||" + percent + "||" + "手动安装" + "||" + pkgName + "||" + verCode;
                                        dlDatas.set(position, msg);
                                        dlAdapter.notifyItemChanged(position);
                                    }
                                }
                            });
                        }
                    }.start();

                }
            } else if (statusStr.equals("错误")) {
            }


        }


    }

    //启动apk
    private void installapk2(String obbPath) {

        // Hands the APK to the system installer with ACTION_VIEW and clears instasllNow without
        // waiting for the result.
        File apkfile;
        apkfile = new File(Uri.parse(obbPath).getPath());
        String apkPath = apkfile.getAbsolutePath();

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(this, "com.valrovo.keyhookbyexec.fileprovider", new File(apkPath));
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(apkfile);
        }
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        this.startActivity(installIntent);
        instasllNow = false;

    }

    //root 方式安装
    public boolean installapkbyroot(String apkpath) {
        // Sends `pm install -r` to a su shell and classifies the result from the process's error
        // stream. It returns true only when none of the known failure strings appear. It always
        // clears instasllNow before returning.
        Log.i(TAG, "尝试安装");
        myToast("开始安装 ");
        boolean result = false;
        DataOutputStream dataOutputStream = null;
        BufferedReader errorStream = null;
        try {
            // 申请su权限
            Process process = Runtime.getRuntime().exec("su");
            dataOutputStream = new DataOutputStream(
                    process.getOutputStream());
            // 执行pm install命令，覆盖安装，路径按shell单引号转义
            String command = "pm install -r " + "'" + apkpath.replace("'", "'\\''") + "'" + "\n";
            // Escapes single quotes so the path stays one shell word. For example, a path
            // containing it's becomes 'it'\''s'. The -r flag reinstalls over an existing install
            // of the same package.
            dataOutputStream.write(command.getBytes(Charset.forName("utf-8")));
            dataOutputStream.flush();
            dataOutputStream.writeBytes("exit\n");
            dataOutputStream.flush();
            // Waits for the shell to exit after "exit", then reads the whole error stream. Output
            // larger than the pipe buffer could block the process before it exits.
            process.waitFor();
            // 获取返回结果
            String msg = "";
            String line;
            errorStream = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()));
            while ((line = errorStream.readLine()) != null) {
                msg += line;
            }
            Log.d("TAG", "安装结果 " + msg);

            // Checked in order, so "Unallowed" wins over the more specific INSTALL_FAILED strings,
            // and "Failure" catches the rest. Only the su rejection case falls back to the system
            // installer.
            if (msg.contains("Unallowed")) {
                //root权限错误
                myToast("安装失败 root权限错误,尝试手动安装...");
                Log.i(TAG, "安装失败");
                installapk2(apkpath);
                result = false;
            } else if (msg.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                //已安装更高版本
                myToast("安装失败 已安装更高版本");
                Log.i(TAG, "安装失败");
                result = false;
            } else if (msg.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {

                //签名错误
                myToast("安装失败 签名错误");
                Log.i(TAG, "安装失败");
                result = false;
            } else if (msg.contains("Failure")) {
                //其他错误
                myToast("安装失败");
                Log.i(TAG, "安装失败");
                result = false;
            } else {
                result = true;
                myToast("安装成功");
                Log.i(TAG, "安装成功");
            }


        } catch (Exception e) {
            // Any exception, such as no su binary, also falls back to the system installer; result
            // stays false.
            myToast("静默安装失败,尝试手动安装...");
            installapk2(apkpath);
            Log.e("TAG", e.getMessage(), e);
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (errorStream != null) {
                    errorStream.close();
                }
            } catch (IOException e) {
                Log.e("TAG", e.getMessage(), e);
            }
        }

        // Reached on success and on every failure, so the next install can start.
        instasllNow = false;

        return result;
    }

    //提示
    private void myToast(final String msg) {
        // 安装线程也会提示,统一在界面线程显示
        runOnUiThread(new Runnable() {
            public void run() {
                // Runs through runOnUiThread because installapkbyroot calls it from worker
                // threads.
                if (mToast == null) {
                    mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                } else {
                    mToast.setText(msg);
                }
                mToast.show();
            }
        });
    }

    /**
     * Message handler that runs installapkbyroot on a new thread for what == 1, using the path in
     * the bundle's "value" key. It is bound to the looper of the thread that creates the activity.
     */
    public Handler appstoreHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {

                Bundle activityBundle = msg.getData();
                final String aciv = activityBundle.getString("value");
                new Thread() {
                    public void run() {
                        installapkbyroot(aciv);
                    }
                }.start();

            }
        }

    };

    /**
     * Builds the what == 1 message with the APK path under "value", in the form appstoreHandler
     * expects; the caller must send it to that handler.
     */
    public static Message installApk(String aciv) {
        Message msg = new Message();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("value", aciv);
        msg.setData(bundle);
        return msg;

    }

}
