/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.feature.uniapp.bridge;

/** A JS callback: invoke answers once, invokeAndKeepAlive keeps it for later answers. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
