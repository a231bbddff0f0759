package com.valrovo.keyhookbyexec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HookService extends Service {
    /**
     * readconfig reads this file as JSON for Config.
     */
    private File configPath = new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");
    private static final String TAG = "HookService";
    public static HookService instance;
    private volatile boolean loop = true ;
    public static  Config config;
    public static Context serviceContext;
    public static  errLogUtil errLog;
    private Process mprocess;
    //只需要监听到这几个键位即可
    private String [] allKey = {
            "0001 0002 00000000" + "|" +  "1",
            "0001 0002 00000001" + "|" +  "1",
            "0001 0234 00000000" + "|" + "方控Home",
            "0001 0234 00000001" + "|" + "方控Home",
            "0001 02ea 00000000" + "|" + "方控MODE",
            "0001 02ea 00000001" + "|" + "方控MODE",
            "0001 0235 00000000" + "|" + "方控OK",
            "0001 0235 00000001" + "|" + "方控OK",
            "0001 0073 00000000" + "|" + "方控音量加",
            "0001 0073 00000001" + "|" + "方控音量加",
            "0001 0072 00000000" + "|" + "方控音量减",
            "0001 0072 00000001" + "|" + "方控音量减",
            "0001 0232 00000000" + "|" + "方控上一曲",
            "0001 0232 00000001" + "|" + "方控上一曲",
            "0001 0233 00000000" + "|" + "方控下一曲",
            "0001 0233 00000001" + "|" + "方控下一曲",
            "0001 0071 00000000" + "|" + "方控静音",
            "0001 0071 00000001" + "|" + "方控静音",
            "0001 0236 00000000" + "|" + "方控切换",
            "0001 0236 00000001" + "|" + "方控切换",
            "0001 02f2 00000000" + "|" + "语音键",
            "0001 02f2 00000001" + "|" + "语音键",
            "0001 02ed 00000000" + "|" + "电源键",
            "0001 02ed 00000001" + "|" + "电源键",
            "0001 023a 00000000" + "|" + "音量-",
            "0001 023a 00000001" + "|" + "音量-",
            "0001 0239 00000000" + "|" + "音量+",
            "0001 0239 00000001" + "|" + "音量+"
    };
    public HookService() {
        Log.i(TAG, "HookService 构造函数");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service throws, so it can only be used through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "HookService 服务停止");
        instance = null;
        // This stops the reader thread started by startKeyReader(); ending its su shell also ends a
        // read that waits for the next key.
        loop = false;
        if (mprocess != null) {
            mprocess.destroy();
        }
        serviceContext = this;
        if(MainActivity.mActivity != null){
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"服务已停止" + "\n"));
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        serviceContext = this;
        errLog = new errLogUtil(false);
        String jsonData;
        Log.i(TAG, "HookService 服务启动");
        if(MainActivity.mActivity != null){
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"\n"+"SERVICE信息" +  "\n" + "服务已启动" +  "\n"));
        }
        try{
            jsonData = readconfig();
            if(jsonData != null){
                // config stays null unless the file is read and parsed. KeyToDo reads its flags
                // without a null check, so an empty file, which parses to null, is a read failure.
                config = Objects.requireNonNull(new Gson().fromJson(jsonData, Config.class));
                Log.i(TAG, "读取本地配置文件成功");
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件成功" + "\n"));
                }
                // Key listening starts only when su is available. Without root, the service runs
                // but handles no keys.
                if(isRoot())
                {
                    startKeyReader();
                    Log.i(TAG, "Root权限获取成功 开始监听");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"Root权限获取成功 开始监听" + "\n"));
                    }
                }
                else
                {
                    Log.i(TAG, "Root权限获取失败");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"Root权限获取失败" + "\n"));
                    }
                }
            }
        }catch (Exception e){
            Log.i(TAG, "读取本地配置文件失败");
            if(MainActivity.mActivity != null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件失败" + "\n"));
            }
            e.printStackTrace();
            errLog.w(TAG, "HookService 服务运行出错 \n" + e.toString());
        }
    }

    private boolean isRoot(){
        try{
            mprocess = Runtime.getRuntime().exec("su");
            mprocess.getOutputStream().write("exit\n".getBytes());
            mprocess.getOutputStream().flush();
            if(mprocess.waitFor() != 0){
                return false;
            }
            // The first su shell only proves root and exits. This second shell is kept in
            // mprocess, and startKeyReader() reads events through its streams, so startKeyReader()
            // must run only after isRoot() has returned true.
            mprocess = Runtime.getRuntime().exec("su");
        }catch (Exception e){
            errLog.w(TAG, "获取root出错 \n" + e.toString());
            return false;
        }
        return  true;
    }

    private String readconfig()
    {
        try{
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            FileInputStream fin = new FileInputStream(configPath);
            int length = 1024;
            byte[] buff = new byte[length];
            int readLength = fin.read(buff);
            // read returns -1 at end of file, which ends the loop. The whole file is then decoded
            // at once with the platform default charset.
            while (readLength > 0){
                result.write(buff, 0, readLength);
                readLength = fin.read(buff);
            }
            fin.close();
            return result.toString();
        }catch (Exception e){
            // Returns null on any read failure, and onCreate then skips both the root check and
            // listening.
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3, "\n配置文件读取失败\n"));
            Log.w(TAG,"读取本地数据失败");
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Returns true only when the package manager knows the package. A missing package is logged
     * and yields false.
     */
    private boolean checkPackInfo(String pkg){
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    private void KeyToDo(String keylabel,boolean isLongP){
        if(keylabel.equals("方控MODE")){
            if(config.hookMode){
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键已开启 执行设定操作"  + "\n"));
                }
                Log.i(TAG, "监听["+ keylabel + "]键已开启 执行设定操作");
                // A short press starts config.hookToStart and a long press starts
                // config.hookToStartlong. Nothing is launched unless checkPackInfo finds the
                // package installed.
                if(!isLongP){
                    String hk =config.hookToStart;
                    PackageManager pm = getPackageManager();
                    if(checkPackInfo(hk)){
                        Intent intent = pm.getLaunchIntentForPackage(hk);
                        startActivity(intent);
                        Log.i(TAG, "启动 " + hk);
                        if(MainActivity.mActivity != null){
                            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"启动 " + hk + "\n"));
                        }
                    }else {
                        Log.i(TAG, "启动失败 没有安装" + hk);
                        if(MainActivity.mActivity != null){
                            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"启动失败 没有安装 " + hk + "\n"));
                        }
                    }
                }else {
                    String hk =config.hookToStartlong;
                    PackageManager pm = getPackageManager();
                    if(checkPackInfo(hk)){
                        Intent intent = pm.getLaunchIntentForPackage(hk);
                        startActivity(intent);
                        Log.i(TAG, "长按操作 启动 " + hk);
                        if(MainActivity.mActivity != null){
                            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"长按操作 启动 " + hk + "\n"));
                        }
                    }else {
                        Log.i(TAG, "启动失败 没有安装" + hk);
                        if(MainActivity.mActivity != null){
                            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"启动失败 没有安装 " + hk + "\n"));
                        }
                    }
                }
            }else {
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键未开启 未执行设定操作" + "\n"));
                }
                Log.i(TAG, "监听["+ keylabel + "]键未开启 未执行设定操作" + "1");
            }
        }
        if(keylabel.equals("方控OK")){
            if(config.hookOk){
                if(!isLongP){
                    musicControl(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    Log.i(TAG, "监听["+ keylabel + "]键已开启 执行设定操作" + " 播放/暂停");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键已开启 执行设定操作" + " 播放/暂停" + "\n"));
                    }
                }else {
                    back();
                    Log.i(TAG, "监听["+ keylabel + "]键已开启 执行设定操作" + " 返回");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键已开启 执行设定操作" + " 返回" + "\n"));
                    }
                }
            }else {
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键未开启 未执行设定操作" + "\n"));
                }
                Log.i(TAG, "监听["+ keylabel + "]键未开启 未执行设定操作" + "2");
            }
        }
        // allKey maps 0001 0002 to the label "1", so that key gets the same handling as the power
        // key.
        if(keylabel.equals("电源键") || keylabel.equals("1")){
            if(config.hookPower){
                if(!isLongP){
                    Log.i(TAG, "监听["+ keylabel + "]键已开启 执行设定操作" + " 无操作");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键已开启 执行设定操作" + " 无操作" + "\n"));
                    }
                }else {
                    back();
                    Log.i(TAG, "监听["+ keylabel + "]键已开启 执行设定操作" + " 返回");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键已开启 执行设定操作" + " 返回" + "\n"));
                    }
                }
            }else {
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键未开启 未执行设定操作" + "\n"));
                }
                Log.i(TAG, "监听["+ keylabel + "]键未开启 未执行设定操作" + "3");
            }
        }
        if(keylabel.equals("方控Home")){
            if(config.hookHome){
                try {
                    // The wait runs on the reader thread, so no new events are read during these 2
                    // seconds.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PackageManager pm = getPackageManager();
                // This brings this app's own launcher activity to the front.
                if(checkPackInfo("com.valrovo.keyhookbyexec")){
                    Intent intent = pm.getLaunchIntentForPackage("com.valrovo.keyhookbyexec");
                    startActivity(intent);
                    Log.i(TAG, "启动 " + "com.valrovo.keyhookbyexec");
                    if(MainActivity.mActivity != null){
                        MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"启动 " + "com.valrovo.keyhookbyexec" + "\n"));
                    }
                }
            }else {
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"监听["+ keylabel + "]键未开启 未执行设定操作" + "\n"));
                }
                Log.i(TAG, "监听["+ keylabel + "]键未开启 未执行设定操作" + "4");
            }
        }
    }

    private void musicControl(int type) {
        Intent keyIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Only an ACTION_UP event is broadcast; there is no matching ACTION_DOWN.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, type);
        keyIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        // action是android.intent.action.MEDIA_BUTTON的Intent会被各个Music App收到
        // 再由Music App决定如何处理不同的KeyEvent
        sendBroadcast(keyIntent);
    }

    private void resCheck(String rescontent)
    {
        if(MainActivity.mActivity != null){
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4, "\n" + "SERVICE信息" + " " +  "\n"));
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4 ,rescontent));
        }
        Log.i(TAG,rescontent);
        // Matches getevent lines of the form "type code value", with 4, 4 and 8 hex digits, the
        // same shape as the entries in allKey.
        ArrayList<String> keys = getAllSatisfyStr(rescontent,"[0-9a-fA-F]{4}\\s[0-9a-fA-F]{4}\\s[0-9a-fA-F]{8}");
        // Picks the number directly before "]", which is the timestamp that getevent -t prints in
        // brackets.
        ArrayList<String> timestamps = getAllSatisfyStr(rescontent,"\\s*\\d*\\.\\d*\\s*?(?=])");
        int getKey = 0;
        String presslabel = "";
        boolean isLongPress = false;
        boolean validKey = false;
        // getKey is 1 only when exactly four key lines and four timestamps were found. The
        // long-press checks read timestamps.get(2), so they are guarded by this flag.
        if(keys.size() == timestamps.size() && keys.size() == 4) getKey = 1;
        for (int i = 0;i < keys.size(); i++){
            // All-zero lines are skipped so they never set presslabel or validKey.
            if(keys.get(i).equals("0000 0000 00000000"))continue;
            for (int j = 0;j < allKey.length; j++){
                String[] feats = allKey[j].split("\\|");
                if(feats[0].equals(keys.get(i))){
                    validKey = true;
                    // This only fires on the second matching line with the same label, i.e. when
                    // both the press and the release of one key were captured.
                    if(presslabel.equals(feats[1]) && getKey == 1){
                        // A press is long when the third timestamp is more than 2 seconds after
                        // the first. For example, [ 100.10] and [ 102.50] give 2.40, which counts
                        // as a long press.
                        if((Double.parseDouble(timestamps.get(2)) - Double.parseDouble(timestamps.get(0))) > 2){
                            isLongPress = true;
                        }
                    }
                    // If several known keys appear in one batch, the last matching line decides
                    // the label passed to KeyToDo.
                    presslabel = feats[1];
                }else {
                    // The inner loop visits every allKey entry, so this branch runs for each entry
                    // that does not match. Until some line matches, presslabel holds the raw text
                    // of the first key line, which is what gets shown as an undefined key.
                    if(!validKey){
                        presslabel = keys.get(0);
                        if(getKey == 1){
                            if((Double.parseDouble(timestamps.get(2)) - Double.parseDouble(timestamps.get(0))) > 2){
                                isLongPress = true;
                            }
                        }
                    }
                }
            }
        }
        String LongPress;
        if(isLongPress) LongPress = "长按";
        else LongPress = "短按";
        if(!validKey){
            if(MainActivity.mActivity != null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"检测到未定义按键操作 " +  LongPress + "\n" +  "键值[ " + presslabel + " ]" + "\n"));
            }
            Log.i(TAG,"检测到未定义按键操作 " +  LongPress + "\n" +  "键值[ " + presslabel + " ]" + "\n");
        }else {
            if(MainActivity.mActivity != null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"检测到 [" + presslabel + "]按键操作 " +  LongPress + "\n"));
            }
            Log.i(TAG,"检测到 [" + presslabel + "]按键操作 " +  LongPress);
            KeyToDo(presslabel,isLongPress);
        }
    }

    /**
     * Returns null for a null or empty input string. For an empty pattern it returns a one-element
     * list holding the whole input. Otherwise it returns every match in order, and the list may be
     * empty.
     */
    private ArrayList<String> getAllSatisfyStr(String text, String regex) {
        if(text==null||text.isEmpty()) return null;
        ArrayList<String> result = new ArrayList<>();
        if(regex==null||regex.isEmpty()) {
            result.add(text);
            return result;
        }
        Pattern px = Pattern.compile(regex);
        Matcher mx = px.matcher(text);
        while (mx.find()) {
            result.add(mx.group());
        }
        return result;
    }

    private void startKeyReader() {
        new Thread(new Runnable()  {
            @Override
            public void run() {
                try {
                    PrintWriter stdin = new PrintWriter(mprocess.getOutputStream());
                    InputStream stdout = mprocess.getInputStream();
                    InputStream stderr = mprocess.getErrorStream();
                    // SequenceInputStream returns all of stdout before any stderr output, so
                    // stderr lines appear only after stdout ends.
                    SequenceInputStream sis = new SequenceInputStream(stdout, stderr);
                    BufferedInputStream bis = new BufferedInputStream(sis);
                    InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);


                    label:
                    while (true){
                        int i = 0;
                        // -c 4 makes getevent exit after four events, and -t prefixes each event
                        // with a timestamp. Four events matches the four lines that resCheck
                        // expects.
                        String send_cmd = "getevent -c 4 -t";
                        String rescontent = "";
                        // The loop is checked before each command, so clearing loop in onDestroy
                        // ends the reader only at the next iteration.
                        while (loop){
                            stdin.println(send_cmd);
                            stdin.flush();
                            String content = br.readLine();
                            // A null line means the shell's output has ended, so the reader stops.
                            if(content == null) break;
                            ArrayList<String> keys = getAllSatisfyStr(content,"[0-9a-fA-F]{4}\\s[0-9a-fA-F]{4}\\s[0-9a-fA-F]{8}");
                            if(keys.size() != 0){
                                rescontent += content + "\n";
                                i ++;
                            }
                            // After four key lines are collected, they are handed to resCheck, and
                            // the outer label restarts with i and rescontent reset.
                            if(i == 4){
                                resCheck(rescontent);
                                continue label;
                            }
                        }
                        // Closing stdin ends the su shell. The finally block then destroys
                        // mprocess.
                        stdin.close();
                        break label;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mprocess != null) {
                        mprocess.destroy();
                    }
                }
            }
        }).start();
    }




    public Process process = null;
    public String result = "";
    public DataOutputStream os = null;
    public DataInputStream is = null;
    public DataInputStream eis = null;
    public BufferedReader BR_eis;
    public BufferedReader BR_is;
    /**
     * Each call opens its own su shell and sends input keyevent 4, which is Android's back key,
     * followed by exit.
     */
    private void back(){
        try {
            process = Runtime.getRuntime().exec("su");
        } catch (IOException e) {
            e.printStackTrace();
        }
        os = new DataOutputStream(process.getOutputStream());
        is = new DataInputStream(process.getInputStream());
        eis = new DataInputStream(process.getErrorStream());

        BR_is = new BufferedReader(new InputStreamReader(is));
        BR_eis = new BufferedReader(new InputStreamReader(eis));
        try {
            os.writeBytes("input keyevent 4 " + "\n");
            os.writeBytes("exit\n");
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                StringBuilder sb = new StringBuilder();
                String line = null;
                // stdout is read to its end before stderr. Both loops block until the shell exits
                // after the exit command.
                while ((line = BR_is.readLine()) != null) {
                    Log.i(TAG,line);
                    sb.append(line);
                }

                while ((line = BR_eis.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                if (eis != null) {
                    eis.close();
                }

                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
            }
        }
    }

}
