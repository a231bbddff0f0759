/*
 * Shows every launcher activity on the device as an icon in a landscape, full-screen grid and
 * starts the tapped app through its launch intent. loadApps fills mApps before the adapter is
 * attached, and AppsAdapter reads that list for both its count and its icons, so the list must be
 * loaded first. Tapping this app's own entry, or the back button, sends a back key press instead
 * of launching anything.
 */
package com.valrovo.keyhookbyexec;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

public class apps_list extends Activity {

    private static final String TAG = "app_list";
    GridView mGrid;
    /**
     * Activities matching MAIN in the LAUNCHER category, in the order the package manager returns
     * them; grid positions index straight into this list.
     */
    private List<ResolveInfo> mApps;

    public Button back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadApps();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // From API 21 the status bar colour applies only when the window draws system bar
        // backgrounds, so that flag is added and translucency cleared before the bar is set black
        // and full screen is requested; older versions fall back to a translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.allapps);
        mGrid = (GridView) findViewById(R.id.apps_list);
        mGrid.setAdapter(new AppsAdapter());
        mGrid.setOnItemClickListener(listener);

        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ResolveInfo info = mApps.get(position);
            String packageName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            // Matches this app's own package, so its icon acts as back instead of launching itself
            // again.
            if (packageName.equals("com.valrovo.keyhookbyexec")) {
                Log.i(TAG, "返回");
                back();
            } else {
            	Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(intent);
            }
        }
    };

    private void back() {
        // Instrumentation's synchronous key injection refuses to run on the main thread, so the
        // back press is sent from a new thread and reaches this app's focused window.
        new Thread() {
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

    private void loadApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mApps = getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    public class AppsAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView i;
            // A recycled cell is reused as it is; a new one is a 100 by 120 pixel image view that
            // scales the icon to fit.
            if (convertView == null) {
                i = new ImageView(apps_list.this);
                i.setScaleType(ImageView.ScaleType.FIT_CENTER);
                i.setLayoutParams(new GridView.LayoutParams(100, 120));
            } else {
                i = (ImageView) convertView;
            }

            ResolveInfo info = mApps.get(position);
            i.setImageDrawable(info.activityInfo.loadIcon(getPackageManager()));
            return i;
        }

        @Override
        public final int getCount() {
            return mApps.size();
        }

        @Override
        public final Object getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Positions double as ids because the list holds no stable id of its own.
            return position;
        }
    }
}
