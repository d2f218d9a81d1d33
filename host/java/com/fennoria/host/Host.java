/*
 * Runs uni-app and Weex modules and features under Robolectric from one opened HostActivity.
 * open() builds the page; call() finds or creates one instance per class, invokes a module's
 * @JSMethod or a feature's (IWebview, JSONArray) method, and then drains the main looper. Answers
 * collect in the shared replies list, through a Recorder handed to module callback parameters or
 * through Web.onCallback for features, while features register SysEvent listeners on Web into the
 * listeners map. startPage records each page's starter, request code and controller in pages, and
 * finishPage needs that entry, so a page must go through startPage before finishPage.
 */
package com.fennoria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.HostActivity;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The uni-app / Weex host's part under Robolectric: one host page (io.dcloud.HostActivity) that
 * modules and features run in. Use it inside a test run by {@link HostRunner} (the app is already
 * created). Posted main-thread work is run after every call, page result and permission answer.
 */
public class Host {

    /** One answer to JS: a JSCallback/UniJSCallback invoke or a JSUtil.execCallback. */
    public static class Reply {
        /** The feature's callback id; for a module's callback, the method name. */
        public final String callbackId;
        /** What was handed over: fastjson JSONObject, org.json JSONObject, String, ... */
        public final Object data;
        /** JSUtil.OK / JSUtil.ERROR; a module callback counts as JSUtil.OK. */
        public final int status;
        /** invokeAndKeepAlive, or execCallback with keepAlive true. */
        public final boolean keepAlive;

        /**
         * Package-private, so only Recorder and Web create replies.
         */
        Reply(String callbackId, Object data, int status, boolean keepAlive) {
            this.callbackId = callbackId;
            this.data = data;
            this.status = status;
            this.keepAlive = keepAlive;
        }

        public String callbackId() { return callbackId; }
        public Object data() { return data; }
        public int status() { return status; }
        public boolean keepAlive() { return keepAlive; }

        @Override
        public String toString() {
            // For example, callbackId "cb", status 1, keepAlive true and data {"a":1} print as "cb
            // status=1 keepAlive: {"a":1}"; when keepAlive is false that word is dropped.
            return callbackId + " status=" + status + (keepAlive ? " keepAlive" : "") + ": " + data;
        }
    }

    /**
     * Context for every module's WXSDKInstance and the activity Web hands to features; it is never
     * destroyed by this class.
     */
    private final Activity activity;
    /**
     * A single object serves as web view, frame and app, so listeners registered through any of
     * these roles land in the same map.
     */
    private final Web web = new Web();
    /**
     * Keyed by class and kept in creation order, which is the order modules receive
     * onActivityResult and onRequestPermissionsResult.
     */
    private final Map<Class<?>, Object> instances = new LinkedHashMap<>();
    /**
     * Grows for the Host's whole life and is never cleared.
     */
    private final List<Reply> replies = new ArrayList<>();
    /**
     * A type's list is created on its first registration.
     */
    private final Map<SysEventType, List<ISysEventListener>> listeners = new EnumMap<>(SysEventType.class);
    /** Started page -> {starter, request code, controller}. */
    private final Map<Activity, Object[]> pages = new HashMap<>();

    private Host(Activity activity) {
        this.activity = activity;
    }

    /** Opens the host page (created, started, resumed, visible). */
    public static Host open() {
        // setup() drives the page through create, start, resume and visible before any module
        // exists.
        return new Host(Robolectric.buildActivity(HostActivity.class).setup().get());
    }

    /** The host page: the modules' instance context and the features' activity. */
    public Activity activity() {
        return activity;
    }

    /** The web view handed to features; its frame's app keeps their SysEvent listeners. */
    public IWebview webview() {
        return web;
    }

    /** {@link #call(String, String, String)} with no arguments. */
    public Object call(String name, String method) {
        // A null argument text gives features an empty JSONArray and modules no values.
        return call(name, method, null);
    }

    /**
     * Calls a JS method and returns what it returns.
     *
     * @param name   module or feature class: simple name (com.fennoria.plugins / features) or full name;
     *               one instance per class per Host
     * @param method a public @JSMethod of a WXModule, or a public (IWebview, JSONArray) method of a
     *               StandardFeature
     * @param args   JSON text (or null). A JSON array is the argument list, anything else is one
     *               argument (text that is not JSON is one string). Module arguments: object -> fastjson
     *               JSONObject, array -> List, string -> String, others cast to the parameter type;
     *               JSCallback/UniJSCallback parameters get a recording callback. Features get the
     *               arguments as an org.json JSONArray.
     */
    public Object call(String name, String method, String args) {
        // Resolves or creates the instance first, so an unknown name throws
        // IllegalArgumentException before anything runs, and module state carries over between
        // calls.
        Object target = instance(name);
        try {
            Object ret = null;
            if (target instanceof StandardFeature) {
                JSONArray array;
                if (args == null) {
                    array = new JSONArray();
                } else if (args.trim().startsWith("[")) {
                    array = new JSONArray(args);
                } else {
                    Object one;
                    try {
                        // Text that parses, such as {"a":1}, becomes one JSONObject; text that
                        // fails to tokenize falls back to the raw string as the single argument.
                        one = new JSONTokener(args).nextValue();
                    } catch (Exception e) {
                        one = args;
                    }
                    array = new JSONArray().put(one);
                }
                // Only a public method with exactly these two parameter types matches; a missing
                // one raises NoSuchMethodException, which escapes unchecked.
                ret = target.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(target, web, array);
            } else {
                // The first public @JSMethod with this name in getMethods order is used, so
                // overloads are not told apart.
                Method m = jsMethod(target.getClass(), method);
                List<?> values = args == null ? List.of() : values(args);
                Class<?>[] types = m.getParameterTypes();
                Object[] params = new Object[types.length];
                // next counts only the values used so far, because callback parameters take none;
                // for (String, JSCallback, int) with ["a",3] the parameters get "a", a Recorder
                // and 3.
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (UniJSCallback.class.isAssignableFrom(types[i])) {
                        // The Recorder is named after the method, so its replies carry the method
                        // name as callbackId.
                        params[i] = new Recorder(method);
                    } else if (next < values.size()) {
                        Object v = values.get(next++);
                        // A value that already fits passes unchanged; any other is converted by
                        // fastjson, so an Integer 3 given for a long parameter becomes 3L.
                        params[i] = v == null || types[i].isInstance(v) ? v
                                : TypeUtils.cast(v, types[i], ParserConfig.getGlobalInstance());
                    }
                }
                ret = m.invoke(target, params);
            }
            // Drains posted main-thread work before returning, so callbacks a module posts through
            // a Handler are already in replies.
            idle();
            return ret;
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper, so the caller sees the module's own exception,
            // rethrown without a checked declaration.
            throw sneaky(e.getCause());
        } catch (Exception e) {
            throw sneaky(e);
        }
    }

    /** Every reply so far, in order. */
    public List<Reply> replies() {
        // Returns the live list rather than a copy, so later replies show up in it.
        return replies;
    }

    /** The latest reply, or null. */
    public Reply lastReply() {
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** Starts (setup()) the next activity the host page started; null if none. */
    public Activity startPage() {
        return startPage(activity);
    }

    /** Starts (setup()) the next activity that {@code from} started; null if none. */
    public Activity startPage(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        // Starts are taken from the for-result queue, which also carries plain starts; finishPage
        // treats a negative request code as a plain start.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        // Drops the same start from the plain queue too, so a later peekNextStartedActivity does
        // not see it again.
        shadow.getNextStartedActivity();
        try {
            // The intent must name an explicit component; its class has to be loadable and an
            // Activity.
            Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // The new page is driven to resumed with the very intent it was started with.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, started.intent).setup();
            pages.put(controller.get(), new Object[]{from, started.requestCode, controller});
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw sneaky(e);
        }
    }

    /**
     * Hands the page's result code and intent to its starter, with the request code of its start
     * (none for a plain startActivity): for the host page to every module's onActivityResult and to
     * the onActivityResult listeners (args {requestCode, resultCode, Intent}); for another page to
     * its onActivityResult. Then destroys the page if it is finishing.
     */
    public void finishPage(Activity page) {
        // The entry is removed here, so each page can be finished only once and must have come
        // from startPage.
        Object[] start = pages.remove(page);
        int requestCode = (Integer) start[1];
        // Whatever the page passed to setResult; with no call, the shadow's defaults.
        int resultCode = shadowOf(page).getResultCode();
        Intent data = shadowOf(page).getResultIntent();
        if (requestCode >= 0) {
            if (start[0] == activity) {
                // Iterates over a copy, so an instance created during a callback does not disturb
                // the loop.
                for (Object o : new ArrayList<>(instances.values())) {
                    if (o instanceof WXModule) {
                        ((WXModule) o).onActivityResult(requestCode, resultCode, data);
                    }
                }
                // Listeners run after every module; the array order is requestCode, resultCode,
                // Intent.
                fire(SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
            } else {
                // A page started by another page answers its own starter through Robolectric's
                // callOnActivityResult.
                shadowOf((Activity) start[0]).callOnActivityResult(requestCode, resultCode, data);
            }
        }
        // A page that never called finish is left running but has lost its entry, so it cannot be
        // passed here again.
        if (page.isFinishing()) {
            ((ActivityController<?>) start[2]).pause().stop().destroy();
        }
        idle();
    }

    /**
     * Answers the host page's last permission request (dropping the system permission page it
     * started, if that is the latest start): grants or denies the permissions in the app,
     * then calls every module's onRequestPermissionsResult and the onRequestPermissionsResult
     * listeners (args {requestCode, permissions, grantResults}).
     */
    public void answerPermissions(boolean granted) {
        ShadowActivity shadow = shadowOf(activity);
        // Requires that the host page has requested permissions; only the most recent request is
        // answered.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        Intent asked = shadow.peekNextStartedActivity();
        // Both queues are consumed only when the latest start is the system permission intent, so
        // startPage will not later try to build it.
        if (asked != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(asked.getAction())) {
            shadow.getNextStartedActivity(); // the system's permission page: answered here
            shadow.getNextStartedActivityForResult();
        }
        if (granted) {
            // Recorded on the application so later permission checks return the same answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        }
        int[] results = new int[permissions.length];
        // Every permission gets the same result; two denied permissions give {DENIED, DENIED}.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        for (Object o : new ArrayList<>(instances.values())) {
            if (o instanceof WXModule) {
                ((WXModule) o).onRequestPermissionsResult(request.requestCode, permissions, results);
            }
        }
        // Listener arguments are requestCode, permissions and grantResults, the same arrays the
        // modules received.
        fire(SysEventType.onRequestPermissionsResult, new Object[]{request.requestCode, permissions, results});
        idle();
    }

    /**
     * Touches the view's centre as a finger would: a down and an up at that point of the screen,
     * dispatched through the activity's window, so that whatever lies on top there takes it.
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // For a 50x30 view at window position (100,200), the touch lands at (125,215).
        float y = at[1] + view.getHeight() / 2f;
        // The view's context must be the Activity itself; any other context fails this cast.
        Activity activity = (Activity) view.getContext();
        // Down and up share one timestamp, so the touch has zero duration and no long press
        // occurs.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lets click handlers that post work finish before the method returns.
        idle();
    }

    /** The texts of the activity's shown TextViews (and subclasses), non-empty, in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Starting from the decor view covers everything in the window, including views outside
        // the content area.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown requires the view and all its ancestors to be visible; TextViews with empty text
        // are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first pre-order walk: a parent's text comes before its children's, and siblings
        // follow child index.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private Object instance(String name) {
        Class<?> cls = null;
        // The full name is tried first, then the plugins package, then features; the first hit
        // wins, so a simple name present in both packages resolves to plugins.
        for (String prefix : new String[]{"", "com.fennoria.plugins.", "com.fennoria.features."}) {
            try {
                cls = Class.forName(prefix + name);
                break;
            } catch (ClassNotFoundException ignored) {
            }
        }
        if (cls == null) {
            throw new IllegalArgumentException("no module or feature " + name);
        }
        // One instance per class per Host; creation requires a public no-argument constructor.
        return instances.computeIfAbsent(cls, c -> {
            try {
                Object o = c.getConstructor().newInstance();
                if (o instanceof WXModule) {
                    // Each module gets its own WXSDKInstance on the host page, stored in both SDK
                    // fields.
                    WXSDKInstance instance = new WXSDKInstance(activity);
                    ((WXModule) o).mWXSDKInstance = instance;
                    ((WXModule) o).mUniSDKInstance = instance;
                }
                return o;
            } catch (Exception e) {
                throw sneaky(e);
            }
        });
    }

    /**
     * getMethods covers public methods, inherited ones included.
     */
    private static Method jsMethod(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no @JSMethod " + cls.getSimpleName() + "." + name);
    }

    private static List<?> values(String args) {
        Object parsed;
        try {
            // fastjson turns an object into a JSONObject and an array into a JSONArray, which is a
            // List; text that is not JSON becomes the raw string.
            parsed = JSON.parse(args);
        } catch (Exception e) {
            parsed = args;
        }
        // An array is spread into arguments, so "[1,\"a\"]" gives two values; anything else, such
        // as {"k":1}, is a single value.
        return parsed instanceof List ? (List<?>) parsed : Collections.singletonList(parsed);
    }

    private void fire(SysEventType type, Object args) {
        // Loops over a copy, so a listener that unregisters inside onExecute does not disturb the
        // iteration.
        for (ISysEventListener l : new ArrayList<>(listeners.getOrDefault(type, List.of()))) {
            l.onExecute(type, args);
        }
    }

    private static void idle() {
        // Runs every task already due on the main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** A module's callback: records each answer. */
    private class Recorder implements JSCallback {
        private final String id;

        Recorder(String id) {
            this.id = id;
        }

        @Override
        public void invoke(Object data) {
            // Module callbacks always count as JSUtil.OK; invoke closes the reply and
            // invokeAndKeepAlive marks it kept alive.
            replies.add(new Reply(id, data, JSUtil.OK, false));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            replies.add(new Reply(id, data, JSUtil.OK, true));
        }
    }

    /** The features' web view, its frame and the app. */
    private class Web implements IWebview, IFrameView, IApp {
        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public IFrameView obtainFrameView() {
            // obtainFrameView().obtainApp() ends at this same object, which is where features
            // register their listeners.
            return this;
        }

        @Override
        public IApp obtainApp() {
            return this;
        }

        @Override
        public void onCallback(String callbackId, Object data, int status, boolean keepAlive) {
            // Feature replies from JSUtil.execCallback arrive here with their own status and
            // keepAlive.
            replies.add(new Reply(callbackId, data, status, keepAlive));
        }

        @Override
        public void registerSysEventListener(ISysEventListener listener, SysEventType type) {
            // Duplicates are kept, so a listener registered twice fires twice.
            listeners.computeIfAbsent(type, t -> new ArrayList<>()).add(listener);
        }

        @Override
        public void unregisterSysEventListener(ISysEventListener listener, SysEventType type) {
            // Removes only the first occurrence; for a type never registered it acts on a
            // throwaway list and changes nothing.
            listeners.getOrDefault(type, new ArrayList<>()).remove(listener);
        }
    }
}
