/*
 * Loads the app's JSON settings from a file in external storage into a static Config that other
 * classes read, then starts background services. onReceive reads the file with readconfig and
 * parses it with Gson. If the file can't be read or parsed, it falls back to defaults, which
 * saveConfig writes back to the same file. After the config is set, HookService starts only if
 * khServiceAutoStart is on, while MapService and dlService start whenever their static instance is
 * null. Status text goes to MainActivity's handler when an activity exists.
 */
package com.valrovo.keyhookbyexec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Objects;

public class AutoStartReceiver extends BroadcastReceiver {
    private String TAG = "AutoStartReceiver";
    public static Config config;

    /**
     * The single file that both readconfig and saveConfig use; it sits at the root of external
     * storage.
     */
    private File configPath =  new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");
    /**
     * Holds the JSON text of the last saveConfig attempt and is cleared to an empty string at the
     * start of each save.
     */
    public String Json = "";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG,"收到开机广播");
//接受广播后，要做的事情(重启服务后做的工具)
        try{
            String configString = readconfig();
            if(configString != null){
                // Other classes read this static field, so a successful parse replaces the config
                // for all of them at once. An empty file parses to null and counts as unparsable.
                config = Objects.requireNonNull(new Gson().fromJson(configString, Config.class ));
                Log.i(TAG,"读取本地配置文件成功");
                if(MainActivity.mActivity != null)
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件成功\n"));
            }else{
                // readconfig returned null, so the file could not be opened or read; a config
                // already in memory is kept and written out, otherwise defaults are created and
                // written.
                Log.i(TAG,"读取本地配置文件失败 初始化配置");
                if (config == null) {
                    config = new Config();
                }
                saveConfig();
            }
        }catch (Exception e){
            // Reached when parsing fails, including for an empty file; the loaded config is
            // dropped and the file is overwritten with defaults, so invalid content is not kept.
            Log.i(TAG,"读取本地配置文件出错 尝试初始化");
            config = new Config();
            saveConfig();

            if(MainActivity.mActivity != null)
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件失败\n"));
        }

        // Each service is started only when its static instance is null, so a repeated broadcast
        // sends no new start command to one already running; only HookService also depends on a
        // config flag.
        if(HookService.instance == null){
            if(config.khServiceAutoStart){
                Log.i(TAG,"启动按键服务");
                intent=new Intent(context,HookService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(intent);
            }else{
                Log.i(TAG,"按键服务未设置自启");
            }
        }
        if(MapService.instance == null){
            Log.i(TAG,"启动定位服务");
            intent=new Intent(context,MapService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
        }
        if(dlService.instance == null){
            Log.i(TAG,"启动限行播报服务");
            intent=new Intent(context,dlService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
        }
    }

    /**
     * Returns true only when storage is mounted and the JSON was written; FileOutputStream
     * truncates the old file first, and a successful write raises driving.needReloadWidget.
     */
    private boolean saveConfig(){
        Json = "";
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            try {
                OutputStreamWriter mWriter = new OutputStreamWriter(new FileOutputStream(configPath), "utf-8");
                Json = new Gson().toJson(config );
                mWriter.append(Json);
                mWriter.close();
                Log.i(TAG,"本地信息保存成功");
                driving.needReloadWidget = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG,"本地信息保存失败");
                e.printStackTrace();
            }
        }else{
            Log.w(TAG,"存储不可写");
            return false;
        }
        return false;
    }
    /**
     * Reads the whole file in 1024-byte chunks and decodes it once. Returns null only when an
     * exception is thrown, so an empty file yields "".
     */
    private String readconfig(){
        try {
            String res="";
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            FileInputStream fIn = new FileInputStream(configPath);
            byte [] buffer = new byte[1024];
            int n = fIn.read(buffer);
            // read returns -1 at end of file, which ends the loop.
            while (n > 0) {
                builder.write(buffer, 0, n);
                n = fIn.read(buffer);
            }
            fIn.close();
            Log.i(TAG,builder.toString());
            res=builder.toString();
            return res;
        }catch (Exception e){
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3,"\n配置文件读取失败\n"));
            Log.w(TAG,"读取本地数据失败");
            e.printStackTrace();
            return null;
        }
    }};
