/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.DHInterface;

/**
 * Receives system events. Args: onActivityResult {requestCode, resultCode, Intent},
 * onRequestPermissionsResult {requestCode, permissions, grantResults}, as Object[].
 */
public interface ISysEventListener {
    enum SysEventType {
        onActivityResult,
        onRequestPermissionsResult
    }

    boolean onExecute(SysEventType pEventType, Object pArgs);
}
