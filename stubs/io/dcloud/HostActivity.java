/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud;

import android.app.Activity;

/** The host page that modules and features run in. */
public class HostActivity extends Activity {
}
