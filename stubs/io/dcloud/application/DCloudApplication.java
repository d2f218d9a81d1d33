/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.application;

import android.app.Application;

/** The host's application class. */
public class DCloudApplication extends Application {
}
