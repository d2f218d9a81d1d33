/*
 * Base activity that adds each instance to ActivityStacks on create and removes it on destroy. It
 * registers with the default EventBus only when a subclass declares an @Subscribe method, and it
 * owns at most one LoadingDialog at a time. onDestroy closes the dialog and then undoes onCreate's
 * steps in reverse order.
 */
package com.fennoria.library.base;

import android.app.Activity;
import android.os.Bundle;

import com.fennoria.library.utils.ActivityStacks;
import com.fennoria.library.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * 页面基类：记录页面栈，订阅 EventBus（有 @Subscribe 方法的页面），显示加载框
 */
public class BaseCompatActivity extends Activity {

    private LoadingDialog loadingDialog;
    /**
     * Set only after a successful register, so onDestroy unregisters just what was registered.
     */
    private boolean subscribed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStacks.add(this);
        // EventBus rejects registering an object with no @Subscribe methods, so pages without
        // subscribers skip it.
        if (hasSubscribeMethod()) {
            EventBus.getDefault().register(this);
            subscribed = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the window goes away.
        dismissLoading();
        if (subscribed) {
            EventBus.getDefault().unregister(this);
            subscribed = false;
        }
        ActivityStacks.remove(this);
        super.onDestroy();
    }

    public void showLoading(String message) {
        // Any dialog already showing is closed first, so only the newest one stays.
        dismissLoading();
        loadingDialog = new LoadingDialog(this, message);
        loadingDialog.show();
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    private boolean hasSubscribeMethod() {
        // Checks declared methods of any visibility, from the concrete class up to but not
        // including this class.
        for (Class<?> c = getClass(); c != BaseCompatActivity.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
