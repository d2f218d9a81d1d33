/* Stand-in for the uni-app/Weex host (not served): only the members the plugins call. */
package io.dcloud.common.DHInterface;

/** The frame holding a web view. */
public interface IFrameView {
    IApp obtainApp();
}
