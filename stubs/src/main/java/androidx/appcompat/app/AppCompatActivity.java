package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves. The app's
 * screens use only what a plain Activity has, with the theme that the manifest gives.
 */
public class AppCompatActivity extends Activity {
}
