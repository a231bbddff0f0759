/*
 * A background service decides whether driving is restricted today from a JSON config on external
 * storage, publishes the result to MapService.isLimit (1 restricted, 2 not restricted, 0 when
 * evaluation failed) and can play a voice prompt. onCreate reads the config through loadConfig and
 * readconfig, which write a default Config through saveConfig when the file is missing or
 * unparsable. It then builds the MediaPlayer, evaluates isLimit once and starts a 500 ms polling
 * loop that re-evaluates near each hour mark. isLimit reads the static config, so loadConfig must
 * run before it, and playerInit must run before Play. Results are shared through static fields
 * that other classes read.
 */
package com.valrovo.keyhookbyexec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class dlService extends Service {
    private static final String TAG = "ldService";
    public static errLogUtil errLog;
    /**
     * Points at the running service and is cleared in onDestroy; the polling loop compares against
     * it to know when to stop.
     */
    public static dlService instance;
    public dlService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing instance makes the polling runnable skip its next reschedule, ending the loop.
        instance = null;
        // mPlayer stays null when onCreate failed before playerInit ran.
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    @Override
    public void onCreate() {
        instance = this;
        //延时判断 整点前3秒内重新判断
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Time t=new Time();
                t.setToNow(); // 取得系统时间。
                int minute = t.minute;
                int second = t.second;
                // Only the first three seconds after each full hour trigger a new evaluation; with
                // 500 ms polling that is about six evaluations, e.g. 08:00:01 re-evaluates while
                // 08:00:05 or 08:30:00 do not. No prompt is played here.
                if(minute == 0 && second < 3) {
                    if(isLimit()){
                        MapService.isLimit = 1;
                        if(config.lc0){Log.i(TAG, "今日限行");}
                    }
                    else{
                        MapService.isLimit = 2;
                        if(config.lc0){Log.i(TAG, "今日不限行");}
                    }
                    // isLimit returns false on error, which the else branch records as 2, so the
                    // error flag is checked afterwards to override it with 0.
                    if(isLimitErr){MapService.isLimit = 0;}
                }
                // Reschedules itself only while this object is still the current instance, so a
                // destroyed or replaced service stops polling.
                if(instance == dlService.this){new Handler().postDelayed(this,500);}
            }
        },500);

        //启动时判断
        try {
            // errLog is created inside the try because the catch below logs through it.
            errLog = new errLogUtil(false);
            Log.i(TAG, "服务启动");
            serviceContext = this;
            //读取配置文件
            loadConfig();
            //配置播报引擎
            playerInit();
            //限行判断
            if(isLimit()){
                MapService.isLimit = 1;
                if(config.lc0){
                    // The prompt plays asynchronously: Play only starts preparation, and sound
                    // begins in the prepared listener.
                    Play(0);
                }
                Log.i(TAG, "今日限行");
            }
            else{
                MapService.isLimit = 2;
                if(config.lc0){Log.i(TAG, "今日不限行");}
            }
            if(isLimitErr){MapService.isLimit = 0;}

        } catch (Exception e) {
            e.printStackTrace();
            errLog.w(TAG, "限行服务运行失败 \n" + e.toString());
        }
    }

    //判断限行
    public boolean isLimit() {
        Time t=new Time();
        t.setToNow(); // 取得系统时间。
        // Time.month is zero-based, so 1 is added for the readable log text.
        int month = t.month + 1;
        int day = t.monthDay;
        int dayis = day%2;
        int pailing = 0;

        Date date=new Date();
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        // Calendar numbers Sunday 1 through Saturday 7; subtracting 1 and mapping 0 to 7 gives
        // Monday 1 through Sunday 7, the numbering the weekday checks below use.
        int dayofweek=cal.get(Calendar.DAY_OF_WEEK)-1;
        if(dayofweek==0){
            dayofweek=7;
        }
        limitLog="时间"+month+"月 "+day+"日 星期"+dayofweek+" ";
        try {
            if (config.lc1) {
                // A non-numeric limitNum throws NumberFormatException, which the catch turns into
                // isLimitErr. A negative number gives remainder -1, which is treated as odd.
                int limitNumis = Integer.parseInt(config.limitNum) % 2;
                limitLog = limitLog + "单双号限行开启 ";
                //确定车牌
                if(limitNumis != 0) {
                    //单号尾号
                    pailing = 1;
                    limitLog = limitLog + "车牌单号 ";
                }else {
                    //双号尾号
                    pailing = 0;
                    limitLog = limitLog + "车牌双号 ";
                }
                //确定日期
                if(dayis != 0){
                    limitLog = limitLog + "日期单号 ";
                }else{
                    limitLog = limitLog + "日期双号 ";
                }
                //生成今日是否限行
                toadyIsLimit = false;
                // Travel is allowed when plate parity matches date parity; e.g. plate 8 (even) on
                // day 14 (even) passes, while plate 7 on day 14 is restricted.
                if (pailing == dayis) {
                    toadyIsLimit = false;
                    limitLog = limitLog + "单双号:可通行 ";
                } else {
                    limitLog = limitLog + "单双号:限行 ";
                    if(config.lc2) {
                        // With lc2 set, Saturday (6) and Sunday (7) lift an odd-even restriction;
                        // on other days it stays.
                        if (dayofweek == 6 || dayofweek == 7) {
                            toadyIsLimit = false;
                            limitLog = limitLog + "周末:可通行 ";
                        } else {
                            limitLog = limitLog + "周末:限行 ";
                            toadyIsLimit = true;
                        }
                    }
                    else {
                        toadyIsLimit = true;
                    }
                    if(config.lc3){}
                }
            } else {
                toadyIsLimit = false;
                limitLog = limitLog + "单双号限行未开启 ";
            }
            // Weekday mode replaces the odd-even result entirely: it starts from false, and
            // because dayofweek is always 1 to 7 exactly one of the lines below sets the outcome,
            // with lc5 to lc11 (Monday to Sunday) meaning travel is allowed that day.
            if(config.lc4) {
                toadyIsLimit = false;
                limitLog = limitLog + "星期模式已开启 ";
                if(dayofweek == 1){if(config.lc5){toadyIsLimit = false;limitLog = limitLog + "星期一可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期一限行 ";}}
                if(dayofweek == 2){if(config.lc6){toadyIsLimit = false;limitLog = limitLog + "星期二可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期二限行 ";}}
                if(dayofweek == 3){if(config.lc7){toadyIsLimit = false;limitLog = limitLog + "星期三可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期三限行 ";}}
                if(dayofweek == 4){if(config.lc8){toadyIsLimit = false;limitLog = limitLog + "星期四可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期四限行 ";}}
                if(dayofweek == 5){if(config.lc9){toadyIsLimit = false;limitLog = limitLog + "星期五可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期五限行 ";}}
                if(dayofweek == 6){if(config.lc10){toadyIsLimit = false;limitLog = limitLog + "星期六可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期六限行 ";}}
                if(dayofweek == 7){if(config.lc11){toadyIsLimit = false;limitLog = limitLog + "星期日可通行 ";}else{toadyIsLimit = true;limitLog = limitLog + "星期日限行 ";}}
            }
            else {
                limitLog = limitLog + "星期模式未开启 ";
            }
            if(toadyIsLimit){
                limitLog = limitLog + "最终判断结果: 今日限行";
            }
            else {
                limitLog = limitLog + "最终判断结果: 今日不限行";
            }
            Log.i(TAG, "判断记录 " + limitLog);
            // A successful run clears any error left by an earlier failed evaluation.
            isLimitErr = false;
            return toadyIsLimit;
        } catch (Exception e) {
            limitLog = limitLog + "限行分析出错";
            Log.i(TAG, limitLog);
            // On failure the method reports no restriction and sets the flag so callers can tell
            // this false apart from a real result.
            isLimitErr = true;
            return false;
        }
    }

    ////////////////////////////////////////////////////读取配置文件
    private File configPath = new File(Environment.getExternalStorageDirectory() + "/keyhookconfig");
    /**
     * Set in onCreate to this service.
     */
    public static Context serviceContext;

    //读取配置文件
    public void loadConfig(){
        try {
            String loadConfig = readconfig();
            // An empty file yields "" rather than null; it parses to null and is handled below as
            // unparsable. Only an exception inside readconfig leads to the save branch.
            if (loadConfig != null) {
                //读取成功
                config = Objects.requireNonNull(new Gson().fromJson(loadConfig, Config.class));
                Log.i(TAG, "读取本地配置文件成功 " + loadConfig);
                // The activity is only notified when it currently exists, since the service can
                // run without it.
                if(MainActivity.mActivity != null){
                    MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件成功\n"));
                }
            } else {
                //读取失败
                Log.i(TAG, "读取本地配置文件失败 初始化配置");
                // An existing config object is kept so that a failed read does not discard
                // settings already in memory; the file is then rewritten from it.
                if (config == null) {
                    config = new Config();
                }
                saveConfig();
            }
        }catch (Exception e){
            //创建新的配置文件
            Log.i(TAG, "读取本地配置文件出错 尝试初始化");
            Log.i(TAG, e.toString());
            // Here any previous in-memory config is replaced by defaults before saving.
            config = new Config();
            saveConfig();
            if(MainActivity.mActivity != null){
                MainActivity.MainHandler.sendMessage(MainActivity.getMessage(4,"读取本地配置文件失败\n"));
            }
        }
    }

    public String Json = "";
    public static Config config;
    //保存配置信息
    private boolean saveConfig(){
        // Json is reset each call, so after a failure before serialization it stays empty.
        Json = "";
        //判断存储是否可用
        Boolean isSDCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if(isSDCardExist){
            try {
                // FileOutputStream truncates the existing file, so the appended JSON becomes the
                // whole content.
                OutputStreamWriter dataOutputStreamWriter = new OutputStreamWriter(new FileOutputStream(configPath), "utf-8");
                Json = new Gson().toJson(config);
                Log.w(TAG, Json);
                dataOutputStreamWriter.append(Json);
                dataOutputStreamWriter.close();
                Log.i(TAG, "本地信息保存成功");
                // Set only after the write and close succeeded.
                driving.needReloadWidget = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "本地信息保存失败");
                e.printStackTrace();
                return false;
            }
        }else{
            Log.w(TAG, "存储不可写");
            return false;
        }
    }

    //读取本地数据
    private String readconfig(){
        // Reads the whole file in 1024-byte chunks until read signals end of stream; an empty file
        // therefore yields an empty string, not null.
        ByteArrayOutputStream loadData = new ByteArrayOutputStream();
        try {
            FileInputStream dataFIS = new FileInputStream(configPath);
            byte[] buffer = new byte[1024];
            int len = dataFIS.read(buffer);
            while(len>0){
                loadData.write(buffer,0,len);
                len = dataFIS.read(buffer);
            }
            dataFIS.close();
            return  loadData.toString();
        } catch (Exception e) {
            // Any read failure, including a missing file, is reported through
            // MainActivity.MainHandler and turned into null, which makes loadConfig write
            // defaults.
            MainActivity.MainHandler.sendMessage(MainActivity.getMessage(3, "\n配置文件读取失败\n"));
            Log.w(TAG, "读取本地数据失败");
            e.printStackTrace();
            return null;
        }
    }

    ////////////////////////////////////////////////////语音播报
    //私有
    private MediaPlayer mPlayer;
    public void playerInit(){
        Log.i(TAG, "player 初始化");
        // One player is reused for every prompt; Play resets it before each use.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//设置音频流
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.i(TAG,"语音已经就绪");
                // Focus is requested before start, but playback starts whether or not the request
                // was granted.
                audioFocus();//申请音频焦点
                mPlayer.start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                Log.i(TAG,"播放结束 ");
                // Focus is given back as soon as the prompt finishes.
                unregAudio();//放弃音频焦点
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "OnError - Error code: " + what + " Extra code: " + extra);
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        Log.d(TAG, "MEDIA_ERROR_UNSUPPORTED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        Log.d(TAG, "MEDIA_ERROR_MALFORMED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_IO:
                        Log.d(TAG, "MEDIA_ERROR_IO");
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        Log.d(TAG, "MEDIA_ERROR_TIMED_OUT");
                        break;
                    case -38:
                        Log.d(TAG, "音乐未就绪");
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        Log.d(TAG, "MEDIA_ERROR_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        Log.d(TAG, "MEDIA_ERROR_SERVER_DIED");
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        Log.d(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_INFO_UNKNOWN:
                        Log.d(TAG, "MEDIA_INFO_UNKNOWN");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d(TAG, "MEDIA_INFO_BUFFERING_END");
                        break;
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");
                        break;
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");
                        break;
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");
                        break;
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                return true;
            }
        });
    }
    public void Play(int i){
        try {
            // reset returns the player to its idle state so a new data source can be set even if a
            // previous prompt is still loaded or playing.
            mPlayer.reset();//复位
            // Only 0 and 1 select a sound resource; any other value leaves url null.
            Uri url = null;
            if(i == 0){
                url = Uri.parse("android.resource://com.valrovo.keyhookbyexec/"+ R.raw.limit0);
            }else if(i == 1){
                url = Uri.parse("android.resource://com.valrovo.keyhookbyexec/"+ R.raw.limit1);
            }
            mPlayer.setDataSource(this, url);//指定音源
            Log.i(TAG,"播报限行");
            // Preparation runs in the background; the prepared listener starts playback, and
            // exceptions here are only printed.
            mPlayer.prepareAsync();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////播报管理音频焦点
    public static AudioManager mAudioManager;
    public void audioFocus(){
        // Stores the manager in a static field that unregAudio and the focus listener also use.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result=mAudioManager.requestAudioFocus(afChangeListener ,//监听音频焦点的改变
                AudioManager.STREAM_MUSIC,//占用音频流类型为音乐
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if(result==AudioManager.AUDIOFOCUS_REQUEST_GRANTED ){
            Log.i(TAG, "音频焦点获取成功 ");
        }
    }
    public void unregAudio(){
        // Relies on mAudioManager set by audioFocus, which always runs first because completion
        // follows preparation.
        mAudioManager.abandonAudioFocus(afChangeListener);//释放对音频焦点的影响
        Log.i(TAG, "取消音频注册 音频焦点放弃");
    }

    //音频焦点改变监听事件实现
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // 音频焦点变化事件 “暂时失去对焦点的控制但期长不确定”
                Log.i(TAG, "音频焦点变化事件 AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
            }else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
                // 音频焦点变化事件 重新获得对焦点的控制
                Log.i(TAG, "音频焦点变化事件 AudioManager.AUDIOFOCUS_GAIN");
            }else if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
                // 音频焦点变化事件 暂时失去对焦点的控制，但有一个较低级别允许继续以“安静模式”播放
                Log.i(TAG, "音频焦点变化事件 AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioManager.abandonAudioFocus(afChangeListener);//释放对音频焦点的影响
                Log.i(TAG, "音频焦点变化事件 AudioManager.AUDIOFOCUS_LOSS");
                Log.i(TAG, "音频焦点变化事件 停止播放 解除占用");
            } else {
                Log.i(TAG, "音频焦点变化事件 " + focusChange);
            }
        }
    };



    ////////////////////////////////////////////////////限行
    public static boolean toadyIsLimit = false;
    /**
     * True when the most recent isLimit run threw.
     */
    public static boolean isLimitErr = false;
    /**
     * Human-readable trace of the most recent evaluation, rebuilt from scratch on each run.
     */
    public static String limitLog;
}
