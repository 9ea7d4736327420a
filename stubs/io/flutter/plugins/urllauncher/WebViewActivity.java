// Stand-in for the URL launcher plugin's web view activity: a plain Activity.
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
