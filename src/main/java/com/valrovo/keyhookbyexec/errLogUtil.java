/*
 * Appends timestamped log entries to a single file at the root of external storage. The
 * constructor can delete the old file first. w and i each build an entry from a level marker, the
 * current time and the caller's tag, and writeLog appends it, creating the file if needed.
 */
package com.valrovo.keyhookbyexec;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

//日志记录

public class errLogUtil {

    //错误日志记录单元

    private static final String TAG = "errLogUtil";
    //日志文件名
    private String logFileName = "CarTool_log";
    //路径设定
    private File logFile = new File(Environment.getExternalStorageDirectory() + "/" + logFileName);

//构造函数
    public errLogUtil(boolean withClear) {
        Log.i(TAG, "错误日志记录单元初始化！");
        // true starts a fresh log, while false keeps the earlier entries and appends after them.
        if (withClear) {//是否需要清除旧日志
            if (logFile.exists()) {
                if (logFile.delete()) {
                    Log.i(TAG, "删除log文件成功！");
                } else {
                    Log.e(TAG, "删除log文件失败！");
                }
            }
        }
    }

    public void w(String TAG, String log) {
        //记录错误日志
        log = "====warn====" + getNowTime() + "====" + TAG + "====\n" + log + "\n";

        writeLog(log);
    }

    public void i(String TAG, String log) {
        //记录普通日志
        log = "====info====" + getNowTime() + "====" + TAG + "====\n" + log + "\n";
        writeLog(log);
    }

    //获取当前时间
    private String getNowTime() {
        // A new formatter is built on each call and uses the device's default time zone with a
        // 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    //写入log文件
    private boolean writeLog(String log) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                if (!logFile.exists()) {//文件不存在，创建之
                    // The return value of createNewFile is ignored, so an existing file is left as
                    // it is.
                    logFile.createNewFile();
                }
                // The file is opened in append mode and closed after each entry. Nothing is
                // written, and false is returned, when storage is not mounted.
                //以追加形式写文件
                OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(logFile, true), "utf-8");


                write.append(log);

                write.close();
                Log.i(TAG, "\nLog信息保存成功");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Log信息保存失败");
                e.printStackTrace();
                // Returns false on any exception, and the caller's entry is lost without being
                // retried.
                return false;
            }
        } else {
            Log.w(TAG, "存储不可写");
            return false;
        }
    }
}
