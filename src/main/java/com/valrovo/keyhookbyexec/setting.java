/*
 * Lets the user view and change a set of options held in one static Config, and offers shortcuts
 * for wallpaper, APK install, launcher reset and other screens. onCreate loads the config from a
 * JSON file on external storage, or creates and writes a default, and then calls reload to paint
 * every toggle button. Each toggle click flips one config field and calls reload, which ends in
 * saveConfig, so every change is written to disk at once. A file picker started with request code
 * 0 returns a path, which is either applied as wallpaper or installed through a root shell, with
 * the system installer as fallback. A handler task repeating every 100 ms keeps the Mid and
 * authorization label in step with MapService's static fields.
 */
package com.valrovo.keyhookbyexec;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class setting extends AppCompatActivity {
    private static final String TAG = "setting";
    /**
     * Set to this activity in onCreate; the launcher button passes it as the Context for clearing
     * and choosing the home app.
     */
    public static Activity mActivity = null;
	/**
	 * Static, so it outlives one instance of this activity; when the config file can't be read,
	 * onCreate keeps an existing instance instead of replacing it.
	 */
	public static Config config;
	/**
	 * Holds the last JSON text built by saveConfig; it is reset to empty at the start of every
	 * save and stays empty if the save fails before serialization.
	 */
	public  String Json ="";
    private ImageView wxacode;
    private TextView MidInfo;
    private TextView appInfo;
    private Button start360Onetime;
    private Button auto360;
    private Button autoAp;
    private Button khService;
    private Button myStroe;
    private Button w1;
    private Button w2;
    private Button w3;
    private Button w4;
    private Button w5;
    private Button setPic;
    private Button resetPic;
    private Button installApk;
    private Button openSetting;
    private Button reloadwxcode;
    private Button back;
    private Button launcher;
    private Button launcherMode;
    private Button resetMid;
    private Button goKeyHookSetting;
    private Button driveLimit;
    private Button openAp;
    /**
     * Single file with no extension at the root of external storage; readconfig and saveConfig
     * both use it, and its content is Gson JSON in UTF-8.
     */
    private File configPath=new File(Environment.getExternalStorageDirectory()+"/keyhookconfig");
    private WifiManager wifiManager;
    private EditText auto360Speed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_setting);
        // On Lollipop and later the window draws its own black status bar and runs fullscreen;
        // older versions only get a translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            //底部导航栏
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mActivity=setting.this;
        start360Onetime=findViewById(R.id.start360Onetime);
        myStroe=findViewById(R.id.myStroe);
        setPic=findViewById(R.id.setPic);
        resetPic=findViewById(R.id.resetPic);
        openSetting=findViewById(R.id.openSetting);
        installApk=findViewById(R.id.installApk);
        driveLimit=findViewById(R.id.driveLimit);
        launcher=findViewById(R.id.launcher);
        reloadwxcode=findViewById(R.id.reloadwxcode);
        resetMid=findViewById(R.id.resetMid);

        w1=findViewById(R.id.w1);
        w2=findViewById(R.id.w2);
        w3=findViewById(R.id.w3);
        w4=findViewById(R.id.w4);
        w5=findViewById(R.id.w5);
        auto360=findViewById(R.id.auto360);
        auto360Speed=findViewById(R.id.auto360Speed);
        autoAp=findViewById(R.id.autoAP);
        back=findViewById(R.id.back);
        wxacode=findViewById(R.id.wxacode);
        MidInfo=findViewById(R.id.MidInfo);
        appInfo=findViewById(R.id.appInfo);
        launcherMode=findViewById(R.id.launcherMode);
        goKeyHookSetting=findViewById(R.id.goKeyHookSetting);
        khService=findViewById(R.id.khService);

        // If building the version and screen-size text throws, a shorter fallback text is shown
        // instead.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            appInfo.setText("车机互联"+"\n"+"Version "+MapService.ver+"_release"+"\n"+"Developer 示例开发者"+"\n"+dm.widthPixels+"X"+dm.heightPixels+" | "+dm.densityDpi);
        } catch (Exception e) {
            appInfo.setText("车机互联"+"\n"+"Version "+"服务未启动"+"\n"+"示例开发者");
        }
        // There are three outcomes: a parsed file replaces config; a null from readconfig keeps or
        // creates config and writes it out; a parse error, or a null from Gson that makes
        // requireNonNull throw, falls into the catch, where a fresh default overwrites the file.
        try {
            String configrawdata=readconfig();
            if (configrawdata!=null){
                Gson gson=new Gson();
                config=Objects.requireNonNull(gson.fromJson(configrawdata,Config.class));
                Log.i(TAG,"读取本地配置文件成功");
                // The status message is posted only when MainActivity has an instance; code 4 is
                // the message kind used for these notices.
                if (MainActivity.mActivity!=null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件成功"+"\n"));
                }
            }else {
                Log.i(TAG,"读取本地配置文件失败 初始化配置");
                if (config==null){
                    config=new Config();
                }
                saveConfig();
            }
        } catch (Exception e) {
            Log.i(TAG,"读取本地配置文件出错 尝试初始化");
            config=new Config();
            saveConfig();
            if (MainActivity.mActivity!=null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件失败"+"\n"));
            }
        }
        // Paints every toggle label from the config just loaded; reload also saves the config once
        // more.
        reload(true);

        getwxcode();

        // The store and key-hook settings screens open only while MapService.vipuser is true;
        // otherwise a toast refuses.
        myStroe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapService.vipuser){
                    Log.i(TAG,"VIP!!!!!");
                    Intent intent = new Intent();
                    intent.setClass(setting.this, myAppStroe.class);
                    startActivity(intent);
                }else {
                    Log.i(TAG,"NOT VIP!!!!!");
                    Toast.makeText(setting.this,"没有权限使用此功能!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        goKeyHookSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapService.vipuser){
                    Log.i(TAG,"VIP!!!!!");
                    Intent intent = new Intent();
                    intent.setClass(setting.this, MainActivity.class);
                    startActivity(intent);
                }else {
                    Log.i(TAG,"NOT VIP!!!!!");
                    Toast.makeText(setting.this,"没有权限使用此功能!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        driveLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(setting.this, drivelimit.class);
                startActivity(intent);
            }
        });
        launcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the saved home-app preference first, so the chooser opened next lets the
                // user pick a new launcher instead of going straight to the old default.
                clearDefaultLauncher(mActivity);
                openResolverLauncher(mActivity);
            }
        });
        openSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Settings app by its explicit component, not by an action.
                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.Settings");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                startActivity(intent);
            }
        });

        // setPic and installApk both start the same picker with request code 0; onActivityResult
        // acts on the extension of the returned file, not on which button started it.
        setPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(setting.this,FileExplorerActivity.class);
                setting.this.startActivityForResult(intent,0);
            }
        });

        resetPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stored path is cleared and saved; the current system wallpaper itself
                // is left unchanged.
                config.bg="";
                Toast.makeText(setting.this,"壁纸重置成功 !",Toast.LENGTH_SHORT).show();
                saveConfig();
            }
        });

        installApk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MapService.vipuser){
                    Log.i(TAG,"VIP!!!!!");
                    Intent intent = new Intent(setting.this,FileExplorerActivity.class);
                    setting.this.startActivityForResult(intent,0);
                }else {
                    Log.i(TAG,"NOT VIP!!!!!");
                    Toast.makeText(setting.this,"没有权限使用此功能!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        reloadwxcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getwxcode();
            }
        });

        resetMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden, MapService is asked for the Mid again with true, and the
                // code image is reloaded.
                resetMid.setVisibility(View.INVISIBLE);
                MapService.getMid(true);
                getwxcode();
            }
        });

        start360Onetime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.start360Onetime=!config.start360Onetime;
                reload(false);
            }
        });
        auto360.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.auto360=!config.auto360;
                reload(false);
            }
        });
        autoAp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.autoAp=!config.autoAp;
                reload(false);
            }
        });
        launcherMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.launcherMode=!config.launcherMode;

                reload(false);
            }
        });
        khService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.khServiceAutoStart=!config.khServiceAutoStart;
                reload(false);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed save only shows a toast; the Back key is still sent afterwards.
                if (!saveConfig()){
                    Toast.makeText(setting.this,"保存失败",Toast.LENGTH_SHORT).show();
                }
                // Instrumentation's synchronous key injection may not run on the main thread, so
                // the Back press is sent from a new worker thread.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            Instrumentation inst = new Instrumentation();
                            inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        w1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // widget1 and widget5 are coupled: turning widget1 on forces widget5 off. Turning
                // widget1 off leaves both off.
                config.widget1=!config.widget1;
                if (config.widget1){
                    config.widget5=false;
                }
                reload(false);
            }
        });
        w2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.widget2=!config.widget2;
                reload(false);
            }
        });
        w3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.widget3=!config.widget3;
                reload(false);
            }
        });
        w4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.widget4=!config.widget4;
                reload(false);
            }
        });
        w5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a widget5 click exactly one of the two is on. For example, with widget5
                // off and widget1 off, a click sets widget5 on and widget1 off; a second click
                // sets widget5 off and widget1 back on.
                config.widget5=!config.widget5;
                if (config.widget5){
                    config.widget1=false;
                }else {
                    config.widget1=true;
                }
                reload(false);
            }
        });

        // 每100毫秒刷新一次机器码及授权状态显示
        final Handler mHandler = new Handler();
        // The task reschedules itself every 100 ms, also after an exception, so one failed update
        // doesn't stop the refresh; it stops only once the activity is destroyed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()){
                    return;
                }
                try {
                    MidInfo.setText("机器码: " + MapService.Mid+(MapService.vipuser?" [已授权]":" [未授权]"));
                    mHandler.postDelayed(this, 100);
                } catch (Exception e) {
                    mHandler.postDelayed(this, 100);

                }
            }
        }, 100);


    }



    /**
     * Removes the saved preferred-activity settings of every package that holds a home-screen
     * filter, so the next HOME intent prompts the user again.
     */
    public static void clearDefaultLauncher(Context context) {
        try {
            List<IntentFilter> filters = new ArrayList<>();
            List<ComponentName> components = new ArrayList<>();
            // The filters and components lists are filled in parallel, so index i of one pairs
            // with index i of the other.
            context.getPackageManager().getPreferredActivities(filters, components, null);
            int i = 0;
            for (; ; ) {
                if (i >= components.size()) {
                    return;
                }
                IntentFilter filter = filters.get(i);
                if ((filter.hasAction("android.intent.action.MAIN")) && (filter.hasCategory("android.intent.category.HOME"))) {
                    // Clearing works per package, so all preferred activities of that package are
                    // dropped, not only its home filter.
                    context.getPackageManager().clearPackagePreferredActivities(components.get(i).getPackageName());
                }
                i++;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    public static void openResolverLauncher(Context context) {
        // Sends a HOME intent explicitly to the framework's ResolverActivity, so the app chooser
        // is shown even when a default launcher is set.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setClassName("android", "com.android.internal.app.ResolverActivity");
        context.startActivity(intent);
    }



    //本地文件浏览回调接收
    public String filePath;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns its choice in the "file_path" extra; only request code 0 with
        // RESULT_OK is handled.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            filePath = data.getStringExtra("file_path");
            // Matching uses contains on the lowercased path, so "IMG.PNG" counts as an image.
            // Image types are checked before ".apk".
            String fileType = filePath.toLowerCase();
            Log.i(TAG, "选择文件 : " + filePath);
            if (fileType.contains(".jpg") || fileType.contains(".png")) {
                // The wallpaper is applied first, and then the path is kept in config.bg and
                // saved.
                setWP(filePath);
                config.bg=filePath;
                Toast.makeText(this,"壁纸设置成功 !",Toast.LENGTH_SHORT).show();
                saveConfig();
            } else if (fileType.contains(".apk")) {
                Toast.makeText(this,"准备安装 请稍等!",Toast.LENGTH_SHORT).show();
                // The root install blocks until the shell exits, so it runs on its own thread; its
                // toasts go through myToast.
                new Thread(){
                    @Override
                    public void run() {
                        installapkbyroot(filePath);
                    }
                }.start();
            }
        }
    }

    /**
     * 设置壁纸
     *
     * @param fileStream 壁纸图片文件路径
     */
    private void setWP(String fileStream) {
        try {
            // Decodes the whole file into one Bitmap and hands it to WallpaperManager; an
            // IOException from setBitmap is logged and shown in a long toast.
            Bitmap bitmap = BitmapFactory.decodeFile(fileStream);
            WallpaperManager wpm = WallpaperManager.getInstance(setting.this);
            wpm.setBitmap(bitmap);
        } catch (IOException e) {
            String msg = "设置桌面背景发生异常:" + e.getLocalizedMessage();
            Log.e(TAG, "设置桌面背景发生异常！", e);
            Toast.makeText(setting.this, msg, Toast.LENGTH_LONG).show();
            return;
        }
    }



    private void installapk2(String filePath) {

        Uri uri = Uri.parse(filePath);
        File apkfile=new File(uri.getPath());
        String file_apth = apkfile.getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //判读版本是否在7.0以上
        Uri apkuri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkuri = FileProvider.getUriForFile(setting.this,"com.valrovo.keyhookbyexec.fileprovider",new File(file_apth));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
        } else {
            apkuri = Uri.fromFile(apkfile);
        }
        intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
        startActivity(intent);

    }

    /**
     * Runs "pm install -r" in a root shell and returns true only when stderr shows none of the
     * known failure markers. Any exception, such as su being unavailable, falls back to the system
     * installer.
     */
    public boolean installapkbyroot(String apkpath) {
        Log.i(TAG, "尝试安装");
        Process process = null;
        DataOutputStream dos = null;
        BufferedReader br = null;
        String err = "";
        boolean isSuccess = false;
        try {
            // 申请su权限
            process = Runtime.getRuntime().exec("su");
            dos = new DataOutputStream(process.getOutputStream());
            // 执行pm install命令，路径用单引号包裹以免被shell解释
            String command = "pm install -r " + "'" + apkpath.replace("'", "'\\''") + "'" + "\n";
            dos.write(command.getBytes(Charset.forName("utf-8")));
            dos.flush();
            // "exit" ends the su shell, which lets waitFor return.
            dos.writeBytes("exit\n");
            dos.flush();
            // 执行命令
            process.waitFor();

            // stderr is read only after the process ends; its lines are joined without separators
            // before matching.
            br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line = null;

            while ((line = br.readLine()) != null) {
                err += line;
            }
            Log.d("TAG", "安装结果 " + err);
            // Markers are checked in this order, so the specific failure messages win over the
            // generic "Failure". Empty stderr counts as success.
            if (err.contains("Unallowed")) {
                myToast("安装失败 root权限错误");
                Log.i(TAG, "安装失败");
            } else if (err.contains("INSTALL_FAILED_VERSION_DOWNGRADE")) {
                myToast("安装失败 已安装更高版本");
                Log.i(TAG, "安装失败");
            } else if (err.contains("INSTALL_FAILED_UPDATE_INCOMPATIBLE")) {
                myToast("安装失败 签名错误");
                Log.i(TAG, "安装失败");
            } else if (err.contains("Failure")) {
                myToast("安装失败");
                Log.i(TAG, "安装失败");
            } else {
                isSuccess = true;
                myToast("安装成功");
                Log.i(TAG, "安装成功");
            }
        } catch (Exception e) {
            myToast("静默安装失败,尝试手动安装...");
            installapk2(apkpath);
            Log.e("TAG", e.getMessage(), e);
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e("TAG", e.getMessage(), e);
            }
        }
        return isSuccess;
    }

    //安装在后台线程进行,提示回到界面线程显示
    private void myToast(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(setting.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * With an empty Mid only a failure text is set, and the periodic refresher overwrites it
     * within about 100 ms. Otherwise Glide loads the code image for this Mid from the server into
     * wxacode.
     */
    private void getwxcode(){
        Log.i(TAG,"刷新授权状态 Mid:"+MapService.Mid+" vipuser: "+(MapService.vipuser?"已授权":"未授权"));
        if (MapService.Mid.equals("")){
            MidInfo.setText("机器码获取失败");
        }else {
            Glide.with(this).load("http://car.example/api_new.php?wxacode=1&Mid="+ MapService.Mid).into(wxacode);
            Log.i(TAG,"授权获取程序码 http://car.example/api_new.php?wxacode=1&Mid="+ MapService.Mid);

        }

    }

	/**
	 * Writes "已启用" or "已禁用" on each toggle button from its config flag, refreshes the speed field,
	 * and then saves, so every toggle click is persisted.
	 */
	private void reload(boolean p){
        if (config.widget1){
            w1.setText("已启用");
        }else {
            w1.setText("已禁用");
        }
        if (config.widget2){
            w2.setText("已启用");
        }else {
            w2.setText("已禁用");
        }
        if (config.widget3){
            w3.setText("已启用");
        }else {
            w3.setText("已禁用");
        }
        if (config.widget4){
            w4.setText("已启用");
        }else {
            w4.setText("已禁用");
        }
        if (config.widget5){
            w5.setText("已启用");
        }else {
            w5.setText("已禁用");
        }
        if (config.auto360){
            auto360.setText("已启用");
        }else {
            auto360.setText("已禁用");
        }

        try {
            // If the speed can't be shown, the field falls back to "12".
            auto360Speed.setText(String.valueOf(config.auto360Speed) );
        } catch (Exception e) {
            auto360Speed.setText("12");
        }

        if (config.start360Onetime){
            start360Onetime.setText("已启用");
        }else {
            start360Onetime.setText("已禁用");
        }
        if (config.autoAp){
            autoAp.setText("已启用");
        }else {
            autoAp.setText("已禁用");
        }
        if (config.launcherMode){
            launcherMode.setText("已启用");
        }else {
            launcherMode.setText("已禁用");
        }

        if (config.khServiceAutoStart){
            khService.setText("已启用");
        }else {
            khService.setText("已禁用");
        }
        saveConfig();
    }

	/**
	 * Writes the whole config as UTF-8 JSON over configPath and returns whether it succeeded;
	 * false means storage isn't mounted or writing threw.
	 */
	private boolean saveConfig(){
        Json="";
        try {
            // The speed is taken from the text field first; empty or non-numeric text keeps the
            // previous value, so "abc" leaves 12 as 12.
            config.auto360Speed=Integer.parseInt(auto360Speed.getText().toString());
        } catch (NumberFormatException e) {
            // 速度为空或不是数字时保留原值
        }
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			FileOutputStream fileOutputStream = null;
			try { 
				// The stream is opened without append, so each save replaces the whole file.
				fileOutputStream = new FileOutputStream(configPath);
				
				OutputStreamWriter	osw=new OutputStreamWriter(fileOutputStream,"utf-8");
				Gson gson=new Gson();
                Json=gson.toJson(config);
				osw.append(Json);
				osw.close();
				Log.i(TAG,"本地信息保存成功");
                // Set only after a successful write, so the driving screen reloads its widgets
                // only when there is new config on disk.
                driving.needReloadWidget=true;

                return true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.w(TAG,"本地信息保存失败");
				e.printStackTrace();
				return false;
			}
		}else{
			Log.w(TAG,"存储不可写");
            return false;
		}
	}

	/**
	 * Returns the whole file as text, or null on any read error such as a missing file; onCreate
	 * treats null as having no saved config.
	 */
	private String readconfig(){
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			FileInputStream fileInputStream  = null;
			fileInputStream = new FileInputStream (configPath);
			// The file is read in 1 KB chunks until read reports end of stream; a 2500-byte file
			// takes chunks of 1024, 1024 and 452 bytes.
			byte[] input = new byte[1024];
			int len = fileInputStream.read(input);
			while (len > 0) {
				result.write(input, 0, len);
				len = fileInputStream.read(input);
			}
			fileInputStream.close();
			Log.i(TAG, result.toString());		
			// toString decodes with the platform default charset, which is UTF-8 on Android and
			// matches what saveConfig writes.
			return result.toString();

		} catch (Exception e) {
            // Message code 3 reports the read failure to MainActivity's handler before null is
            // returned.
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3,"\n"+"配置文件读取失败"+"\n"));
			Log.w(TAG,"读取本地数据失败");
            e.printStackTrace();
            return null;
		}
		
	}
}
