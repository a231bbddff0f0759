/*
 * Runs the key-hook settings screen. onCreate publishes the activity and a log Handler through
 * static fields. It then loads keyhookconfig from external storage into the static Config, writing
 * defaults when reading or parsing fails, and shows the four toggle flags on their buttons. A
 * toggle click changes only the in-memory config. Nothing reaches the file until save copies in
 * the two text fields, writes the JSON and restarts HookService. MainHandler must exist before
 * readconfig runs, because its failure path posts to it.
 */
package com.valrovo.keyhookbyexec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

/**
 * 按键监听设置页面: shows what the services report through MainHandler and sets the key-hook
 * options of keyhookconfig, then restarts HookService so that it reads them.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    // Both stay null while the screen does not exist: the other classes check mActivity before
    // each report, and their readconfig error paths then fall back to a default config.
    public static MainActivity mActivity = null;
    public static Handler MainHandler = null;
    /**
     * Public and static, so it outlives the activity and holds whatever the last onCreate loaded,
     * plus any toggles not yet saved.
     */
    public static Config config;
    /**
     * Reset to empty at the start of each save, so it stays empty when opening the file throws or
     * storage is not mounted.
     */
    public String Json = "";
    /**
     * Sits at the storage root beside MapService's keyhookmid file.
     */
    private File configPath = new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");
    private TextView log;
    private Button hookOk;
    private Button hookMode;
    private Button hookPower;
    private Button hookHome;
    private Button save;
    private Button stop;
    private EditText hookToStart;
    private EditText hookToStartlong;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);
        log = findViewById(R.id.log);
        hookOk = findViewById(R.id.hookOk);
        hookMode = findViewById(R.id.hookMode);
        hookPower = findViewById(R.id.hookPower);
        hookHome = findViewById(R.id.hookHome);
        hookToStart = findViewById(R.id.hookToStart);
        hookToStartlong = findViewById(R.id.hookToStartlong);
        save = findViewById(R.id.save);
        stop = findViewById(R.id.stop);
        log.setMovementMethod(ScrollingMovementMethod.getInstance());

        mActivity = this;
        // Built on the main thread during onCreate, so messages sent from worker threads are
        // handled on the UI thread. Each message's text is read from the bundle key "value" and
        // appended to the log.
        MainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                log.append(msg.getData().getString("value"));
                // Approximate content height: 30 lines of 20 px give 600. With a 400 px view the
                // scroll goes to 200, so the last 20 lines stay in view.
                int textsum = log.getLineCount() * log.getLineHeight();
                if (textsum > log.getHeight()) {
                    log.scrollTo(0, textsum - log.getHeight());
                }
            }
        };

        // Any exception lands in the catch and rewrites the defaults. That includes requireNonNull
        // failing when Gson returns null for an empty file.
        try {
            String configrawdata = readconfig();
            // readconfig returns null only when reading throws, for example when the file does not
            // exist yet.
            if (configrawdata != null) {
                config = Objects.requireNonNull(new Gson().fromJson(configrawdata, Config.class));
                Log.i(TAG, "读取本地配置文件成功");
            } else {
                Log.i(TAG, "读取本地配置文件失败 初始化配置");
                config = new Config();
                saveConfig();
            }
        } catch (Exception e) {
            Log.i(TAG, "读取本地配置文件出错 尝试初始化");
            config = new Config();
            saveConfig();
        }
        // Filled only after config is settled, so the fields never read a null config.
        hookToStart.setText(config.hookToStart);
        hookToStartlong.setText(config.hookToStartlong);
        reload();

        hookOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes only the in-memory flag; the service sees it only after save writes the
                // file.
                config.hookOk = !config.hookOk;
                reload();
            }
        });
        hookMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.hookMode = !config.hookMode;
                reload();
            }
        });
        hookPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.hookPower = !config.hookPower;
                reload();
            }
        });
        hookHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.hookHome = !config.hookHome;
                reload();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text fields are captured only here, at click time; edits made before a
                // toggle and never saved are lost.
                config.hookToStart = hookToStart.getText().toString();
                config.hookToStartlong = hookToStartlong.getText().toString();
                // On a failed write the method returns before the restart, so a running service
                // keeps its current settings.
                if (!saveConfig()) {
                    Toast.makeText(MainActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A running service is stopped first, so that the new one reads the saved file.
                Intent intent = new Intent(MainActivity.this, HookService.class);
                if (HookService.instance != null) {
                    stopService(intent);
                }
                startService(intent);
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopService(new Intent(MainActivity.this, HookService.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        mActivity = null;
        MainHandler = null;
        super.onDestroy();
    }

    /**
     * Static so it can be called without an activity instance, as the catch in readconfig does;
     * the message itself is built by driving.getMessage.
     */
    public static Message getMessage(int a, String b) {
        return driving.getMessage(a, b);
    }

    /**
     * Relabels each button from its flag. It is called once after loading and after each toggle,
     * and it never writes the file.
     */
    private void reload() {
        hookOk.setText(config.hookOk ? "已启用" : "已禁用");
        hookMode.setText(config.hookMode ? "已启用" : "已禁用");
        hookPower.setText(config.hookPower ? "已启用" : "已禁用");
        hookHome.setText(config.hookHome ? "已启用" : "已禁用");
    }

    /**
     * Overwrites the file with the whole config as JSON. Returns false when storage is not mounted
     * or any write step throws. On success it also sets driving.needReloadWidget.
     */
    private boolean saveConfig() {
        Json = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(configPath), "utf-8");
                Json = new Gson().toJson(config);
                osw.append(Json);
                osw.close();
                Log.i(TAG, "本地信息保存成功");
                driving.needReloadWidget = true;
                return true;
            } catch (Exception e) {
                Log.w(TAG, "本地信息保存失败");
                e.printStackTrace();
                return false;
            }
        } else {
            Log.w(TAG, "存储不可写");
            return false;
        }
    }

    /**
     * Reads in 1 KB chunks until read stops returning a positive count, then decodes with the
     * platform charset. An empty file yields "", which Gson turns into null, and onCreate treats
     * that as a failure.
     */
    private String readconfig() {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            FileInputStream fileInputStream = new FileInputStream(configPath);
            byte[] input = new byte[1024];
            int len = fileInputStream.read(input);
            while (len > 0) {
                result.write(input, 0, len);
                len = fileInputStream.read(input);
            }
            fileInputStream.close();
            return result.toString();
        } catch (Exception e) {
            // Called from onCreate after MainHandler has been set, so the failure line shows in
            // this screen's own log.
            MainHandler.sendMessage(getMessage(3, "\n" + "配置文件读取失败" + "\n"));
            Log.w(TAG, "读取本地数据失败");
            return null;
        }
    }
}
