/*
 * Tracks the song playing on the device by reading the title and artist text straight out of the
 * custom layout of posted notifications, and publishes them, with any cover bitmap, through static
 * fields. When the title or artist changes, getMusicPic fetches cover data on a background thread,
 * stores the response body in musicPic and raises change so that code polling these fields knows a
 * new result is ready. Both notification callbacks also log the notification id for a few listed
 * package names. Only change and musicPic are volatile; song, singer and songPic are written
 * without synchronization.
 */
package com.valrovo.keyhookbyexec;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public class NotificationCollectorService extends NotificationListenerService {
    private static final String TAG = "NCS";
    /**
     * Null until the first readable notification, so the first title read always counts as a
     * change.
     */
    public static String song;
    public static String singer;
    public static Bitmap songPic;
    /**
     * Set true each time getMusicPic finishes, whether the lookup succeeded or not; nothing in
     * this class resets it to false.
     */
    public static volatile boolean change = false;
    public static volatile String musicPic;
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        Notification notification=sbn.getNotification();
        RemoteViews remoteViews = sbn.getNotification().contentView;
        if (remoteViews != null)
        {
            // A layout of another shape is skipped, with the track kept as it was.
            try
            {
                // apply inflates the remote layout into a real view tree in this service's context
                // so its children can be walked; with a null parent nothing is attached to the
                // screen.
                ViewGroup local = (ViewGroup) sbn.getNotification().contentView.apply(this, null);

                // Assumes the root's second child is a group whose first two children hold the
                // title and the artist; any other shape throws a cast or null error that the outer
                // catch logs.
                TextView notificationTitle = (TextView) ((ViewGroup) local.getChildAt(1)).getChildAt(0);
                TextView notificationMessage = (TextView) ((ViewGroup) local.getChildAt(1)).getChildAt(1);
                // Only a changed title or artist starts a lookup, so repeated posts for the same
                // track cost no network call. Example: with song "A" and singer "B", a post
                // reading "A" and "C" updates both fields and fetches again.
                if(!(notificationTitle.getText().toString().equals(song) && notificationMessage.getText().toString().equals(singer))){
                    song = notificationTitle.getText().toString();
                    singer = notificationMessage.getText().toString();
                    Log.i("包名：",sbn.getPackageName()+" 歌名:"+song+" 歌手:"+singer);
                    getMusicPic();
                }

                // A child that is not a TextView means the layout holds the cover image
                for (int j = 0; j < local.getChildCount(); j++)
                {
                    // Casting each top-level child to ViewGroup throws if one is a plain view,
                    // which ends the whole scan through the outer catch.
                    for (int i = 0; i < ((ViewGroup) local.getChildAt(j)).getChildCount(); i++)
                    {
                        try
                        {
                            TextView textView = (TextView) ((ViewGroup) local.getChildAt(j)).getChildAt(i);

                        } catch (Exception e)
                        {
                            // The bitmap always comes from the first child of the first group,
                            // whichever child failed the TextView cast, and is assigned again for
                            // each such child.
                            ImageView imageView = (ImageView) ((ViewGroup) local.getChildAt(0)).getChildAt(0);
                            Bitmap thumb = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            songPic = thumb;
                        }
                    }
                }

            } catch (Exception e)
            {
                Log.w(TAG, "通知布局读取失败 " + e);
            }
        }


        if(notification==null){
            return;
        }
        Bundle extras = null;
        String notificationTitle = "";
        String notificationMessage = "";

        // Notification.extras exists only from API 19; below that the extras stay null and the
        // title and text keep their empty defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
        }
        if (extras != null) {
            notificationTitle = extras.getString(Notification.EXTRA_TITLE, "");
            notificationMessage = extras.getString(Notification.EXTRA_TEXT, "");
            for (String key : extras.keySet()) {
            }
        }

        // Five fixed package names are logged, each under its own tag with the notification id;
        // every other package falls through with nothing done.
        switch (sbn.getPackageName()){
            case "com.tencent.mm":
                Log.i("微信",String.valueOf(sbn.getId()));
                break;
            case "com.android.incallui":
                Log.i("电话",String.valueOf(sbn.getId()));
                break;
            case "com.tencent.mqq":
                Log.i("qq",String.valueOf(sbn.getId()));
                break;
            case "com.tencent.tim":
                Log.i("tim",String.valueOf(sbn.getId()));
                break;
            case "com.android.mms":
                Log.i("短信信",String.valueOf(sbn.getId()));
                break;
            default:
                break;
        }


    }

    /**
     * Only logs; removing a notification leaves song, singer, songPic and musicPic as they were.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        Notification notification=sbn.getNotification();
        if(notification==null){
            return;
        }
        Bundle extras = null;
        String notificationTitle = "";
        String notificationMessage = "";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            extras = notification.extras;
        }
        if (extras != null) {
            notificationTitle = extras.getString(Notification.EXTRA_TITLE, "");
            notificationMessage = extras.getString(Notification.EXTRA_TEXT, "");
            Log.i("删包名：",sbn.getPackageName());
            }
        switch (sbn.getPackageName()){
            case "com.tencent.mm":
                Log.i("删微信",String.valueOf(sbn.getId()));
                break;
            case "com.android.incallui":
                Log.i("删电话",String.valueOf(sbn.getId()));
                break;
            case "com.tencent.mqq":
                Log.i("删qq",String.valueOf(sbn.getId()));
                break;
            case "com.tencent.tim":
                Log.i("删tim",String.valueOf(sbn.getId()));
                break;
            case "com.android.mms":
                Log.i("删短信",String.valueOf(sbn.getId()));
                break;
            default:
                break;
        }

    }

    public void getMusicPic(){
        // With the widget setting off the lookup is skipped entirely, so change is not raised and
        // musicPic keeps its previous value.
        if(!driving.config.widget5){
            Log.i(TAG, "获取歌曲图片取消 未启用音乐插件");
            return;
        }
        Log.i(TAG, "获取歌曲图片url http://pics.example/getqqmusicpic.php?key="+song);
        // Network access is not allowed on the main thread, so the request runs on a new one; song
        // is read when the thread runs, so a newer title may be sent, and a null song is sent as
        // the text "null".
        new Thread(){
            @Override
            public void run() {
                ByteArrayOutputStream builder = new ByteArrayOutputStream();
                try {
                    URL url = new URL("http://pics.example/getqqmusicpic.php?key="
                            + URLEncoder.encode(String.valueOf(song), "UTF-8"));
                    InputStream in = null;
                    in = url.openStream();
                    byte[] buff = new byte[1024];
                    int len = 0;
                    // Reads to end of stream in 1024-byte chunks, so the whole body is in memory
                    // before it is checked.
                    while((len = in.read(buff))!=-1){
                        builder.write(buff,0,len);
                    }
                    String temp = "网络请求获取数据成功";
                    Log.i(TAG, temp + builder.toString());
                    String picJson = builder.toString();
                    // A body containing the text "error" anywhere is treated as a failed lookup
                    // and clears musicPic.
                    if(!picJson.contains("error")){
                        musicPic  = picJson;
                        change = true;
                    }else{
                        Log.i(TAG, "数据解析失败");
                        musicPic = "";
                        change = true;
                    }

                    in.close();



                } catch (Exception e) {
                    Log.w(TAG, "获取网络数据失败");
                    e.printStackTrace();
                    // The previous track's cover is no longer shown.
                    musicPic = "";
                    change = true;
                }
            }
        }.start();

    }
}
