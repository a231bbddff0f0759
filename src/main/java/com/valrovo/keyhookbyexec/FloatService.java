/*
 * Shows a draggable button over other apps while the service runs. onStartCommand adds the button
 * through WindowManager, a touch listener moves it by updating the shared layoutParams, and
 * onDestroy removes it. Clicking the button replaces its label with the current time in
 * milliseconds. The service cannot be bound, so it works only when started.
 */
package com.valrovo.keyhookbyexec;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

public class FloatService extends Service {
    private static final String TAG = "FloatService";
    /**
     * Set when the window is built; onStartCommand and onDestroy check its parent to tell whether
     * it is attached.
     */
    private Button button;
    private WindowManager windowManager;
    /**
     * Shared with the touch listener, which changes x and y in place and passes the same object to
     * updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    public FloatService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command adds the button only while none is shown.
        if (button == null || button.getParent() == null) {
            showFloatingWindow();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow(){
        try{
            windowManager = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE));
            button = new Button(FloatService.this.getApplicationContext());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w(TAG,"点击");
                    button.setText((System.currentTimeMillis())+"");
                }
            });
            button.setOnTouchListener(new FloatingOnTouchListener());
            button.setText("Floating Window");
            button.setBackgroundColor(Color.BLUE);

            // The size, type and format given here are all replaced below, so the window ends up
            // 500 by 100 pixels at offset 300, 300.
            layoutParams = new WindowManager.LayoutParams(
                    //控件宽度填满
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    //控件高度填满
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    //设置type(很重要)如果不是系统的type，必须设置权限
                    2024,
                    //设置Flags(很重要)，去掉焦点（防抢焦点），窗口可移动，防侧边键抢焦点，允许超出屏幕
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH,
                    //半透明
                    PixelFormat.TRANSLUCENT
            );
            // From API 26 non-system overlays must use TYPE_APPLICATION_OVERLAY. Without overlay
            // permission addView throws, and the catch leaves no window and logs the failure.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else{
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.width = 500;
            layoutParams.height = 100;
            layoutParams.x = 300;
            layoutParams.y = 300;

            windowManager.addView(button, layoutParams);
        }catch (Exception e){
            Log.w(TAG,"悬浮窗添加失败 " + e);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeView is called only for an attached button, because a failed addView leaves it
        // unattached.
        if (button != null && button.getParent() != null) {
            windowManager.removeView(button);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view itself moves, so
                    // coordinates relative to it would shift under the finger.
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();

                    break;
                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Example: a press at raw 100, 200 and a move to 130, 190 give a shift of 30
                    // and -10. The window goes from 300, 300 to 330, 290, and the next move is
                    // measured from 130, 190.
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    windowManager.updateViewLayout(view, layoutParams);

                    break;
            }
            // Returning false lets the button handle the event too, which is how its click
            // listener still fires.
            return false;
        }
    }
}
