/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.DHInterface;

/** The running app: passes system events to the listeners registered for them. */
public interface IApp {
    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

    void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
