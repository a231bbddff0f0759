/*
 * Activity for a form of twelve check boxes and a text field that edit a shared Config, which is
 * stored as JSON in one file on external storage. On creation, reload(true) reads the file into
 * the static config, or creates and writes defaults, and then fills the form. The save button
 * copies the form into config, writes the file, re-reads it, restarts dlService and passes the
 * config to setting.config. saveConfig and readconfig do all the file access, and a successful
 * save also sets driving.needReloadWidget. The back button injects a system back key press from a
 * background thread.
 */
package com.valrovo.keyhookbyexec;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Objects;

public class drivelimit extends AppCompatActivity {
    

    //路径设定
    private File configPath = new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");

    /**
     * Reset to empty at the start of each save and set only once Gson has serialized config.
     */
    public String Json = "";

    //结构体
    public static Config config;

    //控件设定
    public EditText limitNum;
    /**
     * checkBox0 to checkBox11 map one to one onto config.lc0 to config.lc11 in reload.
     */
    public CheckBox checkBox0;
    public CheckBox checkBox1;
    public CheckBox checkBox2;
    public CheckBox checkBox3;
    public CheckBox checkBox4;
    public CheckBox checkBox5;
    public CheckBox checkBox6;
    public CheckBox checkBox7;
    public CheckBox checkBox8;
    public CheckBox checkBox9;
    public CheckBox checkBox10;
    public CheckBox checkBox11;

    private Button save;
    private Button back;

    public TextView log;

    //日志
    private static final String TAG = "drivelimit";

    public boolean toadyIsLimit = false;

    /**
     * Holds the most recently created activity, which the save button uses as the Context for the
     * dlService Intent.
     */
    public static Context instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Log.i(TAG, "系统版本 : " + android.os.Build.VERSION.SDK_INT);
        // setStatusBarColor exists only from Lollipop on, so older versions fall back to a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //黑色状态栏并全屏显示
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_drivelimit);
        //指向本页面对象
        instance = this;

        //找到相关控件
        limitNum = (EditText) findViewById(R.id.limitNum);
        save = (Button) findViewById(R.id.save);
        back = (Button) findViewById(R.id.back);
        log = (TextView)findViewById(R.id.log);
        checkBox0 = (CheckBox) findViewById(R.id.checkBox0);
        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
        checkBox4 = (CheckBox) findViewById(R.id.checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
        checkBox6 = (CheckBox) findViewById(R.id.checkBox6);
        checkBox7 = (CheckBox) findViewById(R.id.checkBox7);
        checkBox8 = (CheckBox) findViewById(R.id.checkBox8);
        checkBox9 = (CheckBox) findViewById(R.id.checkBox9);
        checkBox10 = (CheckBox) findViewById(R.id.checkBox10);
        checkBox11 = (CheckBox) findViewById(R.id.checkBox11);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload returns nothing, so the service restart below runs even when the save
                // failed.
                reload(false);
                Log.i(TAG, "启动限行播报服务");
                Intent intent = new Intent(drivelimit.instance, dlService.class);
                // When dlService.instance is set, the service is stopped first, so startService
                // creates a new instance instead of only delivering another start to the running
                // one.
                if (dlService.instance != null) {
                    stopService(intent);
                }
                startService(intent);
                // setting.config now refers to the same Config object as drivelimit.config.
                setting.config = drivelimit.config;
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Instrumentation's synchronous key injection cannot be called from the main
                // thread, so it runs on a new thread.
                new Thread() {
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

        //初始加载
        reload(true);

        // dlService.limitLog is read once, one second after creation, and the view is not updated
        // again afterwards.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                log.setText(dlService.limitLog);
            }
        }, 1000);

    }



    /**
     * With init false, the form is copied into config and saved before reading, so this call needs
     * config to be non-null. onCreate's reload(true) runs first. When that save fails, the form
     * keeps the user's values; on every other path the form is then filled from config.
     */
    private void reload(boolean init){//初始化结构体并读取配置文件
        //保存当前设置
        if (!init){
            // The field order here matches the form-filling block at the end of reload.
            config.lc0 = checkBox0.isChecked();
            config.lc1 = checkBox1.isChecked();
            config.lc2 = checkBox2.isChecked();
            config.lc3 = checkBox3.isChecked();
            config.lc4 = checkBox4.isChecked();
            config.lc5 = checkBox5.isChecked();
            config.lc6 = checkBox6.isChecked();
            config.lc7 = checkBox7.isChecked();
            config.lc8 = checkBox8.isChecked();
            config.lc9 = checkBox9.isChecked();
            config.lc10 = checkBox10.isChecked();
            config.lc11 = checkBox11.isChecked();
            // The limit is stored as the raw text of the field and is not parsed.
            config.limitNum = limitNum.getText().toString();
            if (!saveConfig()) {
                Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                // Returning here skips the re-read, so the in-memory config keeps the edits even
                // though the file does not.
                return;
            }
        }
        //进行初始加载与更新加载
        try {
            String s = readconfig();
            // readconfig returns null on any read error, including a missing file. The current
            // config is kept if present, otherwise defaults are created, and either one is written
            // out. An empty file parses to null and is handled as unparsable.
            if (s != null) {
                Gson j = new Gson();
                // requireNonNull turns Gson's null result into an exception, so an empty file
                // falls into the catch below and is replaced with defaults.
                config = Objects.requireNonNull(j.fromJson(s, Config.class));
                Log.i(TAG, "读取本地配置文件成功 " + s);
                // Messages go to MainActivity's handler only when that activity exists.
                if (MainActivity.mActivity != null) {
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "读取本地配置文件成功\n"));
                }//判断进程是否存在
            }else{
                Log.i(TAG, "读取本地配置文件失败 初始化配置");
                if (config == null) {
                    config = new Config();
                }
                // The result of saveConfig is ignored here, and the form is filled from config
                // either way.
                saveConfig();
            }
        } catch (Exception ex) {
            Log.i(TAG, "读取本地配置文件出错 尝试初始化");
            Log.i(TAG, ex.toString());
            // Unlike the failed-read branch, any existing config is discarded here and the
            // defaults overwrite the file.
            config = new Config();
            saveConfig();
            if (MainActivity.mActivity != null) {
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "读取本地配置文件失败\n"));
            }//判断进程是否存在
        }
        // Runs after both the initial load and a successful save, so the form always shows what
        // was last read or created.
        checkBox0.setChecked(config.lc0);
        checkBox1.setChecked(config.lc1);
        checkBox2.setChecked(config.lc2);
        checkBox3.setChecked(config.lc3);
        checkBox4.setChecked(config.lc4);
        checkBox5.setChecked(config.lc5);
        checkBox6.setChecked(config.lc6);
        checkBox7.setChecked(config.lc7);
        checkBox8.setChecked(config.lc8);
        checkBox9.setChecked(config.lc9);
        checkBox10.setChecked(config.lc10);
        checkBox11.setChecked(config.lc11);
        limitNum.setText(config.limitNum);
    }


    //写到文件
    private boolean saveConfig() {
        Json = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // Without the append flag, the stream truncates the file, so each save replaces
                // the whole file.
                OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(configPath), "utf-8");
                Gson j = new Gson();
                Json = j.toJson(config);
                Log.w(TAG, Json);
                write.append(Json);

                write.close();
                Log.i(TAG, "本地信息保存成功");
                // Set only after the write and close succeed.
                driving.needReloadWidget = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "本地信息保存失败");
                e.printStackTrace();
                return false;
            }
        } else {
            Log.w(TAG, "存储不可写");
            return false;
        }
    }

    private String readconfig() {//读取本地数据到内存
        try {
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(configPath);
            // The file is read in chunks of 1024 bytes until read returns -1 at end of file.
            int length = 1024;
            byte[] buffer = new byte[length];
            int read = in.read(buffer);
            while (read > 0) {
                str.write(buffer, 0, read);
                read = in.read(buffer);
            }
            in.close();
            // Decodes with the platform default charset, which is UTF-8 on Android and matches the
            // encoding saveConfig writes.
            return str.toString();
        } catch (Exception e) {
            // Posted on every failure, including a file that does not exist yet.
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3, "\n配置文件读取失败\n"));
            Log.w(TAG, "读取本地数据失败");
            e.printStackTrace();
            return null;
        }
    }
}
