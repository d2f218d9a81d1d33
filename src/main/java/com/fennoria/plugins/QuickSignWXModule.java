/*
 * Bridges script code to native fingerprint and gesture pages for quick login. It opens verify or
 * setup pages, stores login settings and codes through DataCompatHelper, and relays page outcomes
 * back to script. Pages report through EventBus MessageEvents, which this module receives on the
 * main thread after registering in its constructor. handleResultData maps each event code to a
 * JSON reply on the stored callback, kept alive so one callback can take several replies.
 * onActivityDestroy drops the callback, unregisters from EventBus and calls
 * ActivityStacks.finishAll.
 */
package com.fennoria.plugins;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.library.R;
import com.fennoria.library.utils.ActivityStacks;
import com.fennoria.library.utils.LLog;
import com.garnoren.cbiIntbank.quicklogin.config.Constant;
import com.garnoren.cbiIntbank.quicklogin.config.DataCompatHelper;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.config.OpenType;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerActivity;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerSetupActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureSetupActivity;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Keep
public class QuickSignWXModule extends WXModule {

    /**
     * Set by either open method and read by handleResultData; a later open replaces it.
     */
    private UniJSCallback mUniJSCallback;

    public QuickSignWXModule() {
        // Registered per instance and undone in destroyResource, so events reach this module only
        // until its activity is destroyed.
        EventBus.getDefault().register(this);
    }

    @JSMethod(uiThread = true)
    public void openSoterPageNative(String openType, UniJSCallback uniJSCallback) {
        mUniJSCallback = uniJSCallback;
        // Only the exact TOUCH_ID name picks the fingerprint page; any other value, null included,
        // opens the gesture page.
        Intent intent = new Intent(mUniSDKInstance.getContext(), getTarget(openType));
        // Started without a request code, so the outcome returns as an EventBus event rather than
        // through onActivityResult.
        mUniSDKInstance.getContext().startActivity(intent);
        ((Activity)mUniSDKInstance.getContext()).overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
        LLog.logDebug("openType: " + openType);
    }

    @JSMethod(uiThread = true)
    public void openSoterSetupPageNative(String openType, String routeUrl, UniJSCallback uniJSCallback) {
        mUniJSCallback = uniJSCallback;
        Intent intent = new Intent(mUniSDKInstance.getContext(),  getSetupTarget(openType));
        // The route URL reaches the setup page under "key_from_route".
        intent.putExtra("key_from_route", routeUrl);
        mUniSDKInstance.getContext().startActivity(intent);
        ((Activity)mUniSDKInstance.getContext()).overridePendingTransition(R.anim.slide_in_bottom, android.R.anim.fade_out);
        LLog.logDebug("openType: " + openType);
    }

    /**
     * 关闭登录页
     */
    @JSMethod(uiThread = true)
    public void closeSoterPageNative() {
        // Posts the same event as hideLoadingNative before ActivityStacks.finishAll runs.
        hideLoadingNative();
        ActivityStacks.finishAll();
    }

    @JSMethod(uiThread = true)
    public void setOpenTypeNative(String openType) {
        // The literal string "null", in any case, is stored as a real null.
        openType = "null".equalsIgnoreCase(openType) ? null : openType;
        DataCompatHelper.setOpenLoginType(openType);
        LLog.logDebug("openType: " + openType);
    }

    @JSMethod(uiThread = false)
    public String getOpenTypeNative() {
        return DataCompatHelper.getOpenLoginType();
    }

    @JSMethod(uiThread = true)
    public void setCellPhoneNative(String areaCode, String cellPhone) {
        // Checked against the stored code plus number; for example, "86" and "12345" give
        // "8612345". An equal value skips both writes.
        String newCellPhone = areaCode + cellPhone;
        String savedCellPhone = getCellPhoneNative();
        if (TextUtils.equals(newCellPhone, savedCellPhone)) {
            LLog.logDebug("cell phone exist. code: " + areaCode);
            return;
        }
        DataCompatHelper.setPhoneCode(areaCode);
        DataCompatHelper.setPhoneNo(cellPhone);
        LLog.logDebug("cell phone saved, code: " + areaCode);
    }

    @JSMethod(uiThread = false)
    public String getCellPhoneNative() {
        return DataCompatHelper.getPhoneCode() + DataCompatHelper.getPhoneNo(true);
    }

    @JSMethod(uiThread = true)
    public void setShowPathNative(String showPath) {
        // Either "Hidden" in any case or exactly "0" turns stealth on; anything else, null
        // included, turns it off.
        DataCompatHelper.setInStealth("Hidden".equalsIgnoreCase(showPath) || "0".equals(showPath));
    }

    @JSMethod(uiThread = false)
    public String getShowPathNative() {
        // Only "Hidden" or "Show" comes back, so a stored "0" reads back as "Hidden".
        return DataCompatHelper.isInStealth() ? "Hidden" : "Show";
    }

    @JSMethod(uiThread = false)
    public String readCheckRemindSetupNative() {
        boolean check = DataCompatHelper.isSetupRemindIgnored();
        // Inverted: an ignored remind reads as "0", and anything else as "1".
        return check ? "0" : "1";
    }

    @JSMethod(uiThread = false)
    public void setSoterCodeNative(String soterCode, String openType) {
        LLog.logDebug("setSoterCodeNative, openType: " + openType);
        // Only an exact TOUCH_ID name writes the finger code; every other openType, null included,
        // writes the gesture code. The remove and get methods use the same split.
        if (TextUtils.equals(openType, OpenType.TOUCH_ID.name())) {
            DataCompatHelper.setFingerCode(soterCode);
        } else {
            DataCompatHelper.setGestureCode(soterCode);
        }
    }

    @JSMethod(uiThread = true)
    public void removeSoterCodeNative(String openType) {
        LLog.logDebug("removeSoterCodeNative " + openType);
        if (TextUtils.equals(openType, OpenType.TOUCH_ID.name())) {
            // Writing null clears the stored code for that type.
            DataCompatHelper.setFingerCode(null);
        } else {
            DataCompatHelper.setGestureCode(null);
        }
    }

    @JSMethod(uiThread = false)
    public String getSoterCodeNative(String openType) {
        LLog.logDebug("getSoterCodeNative " + openType);
        String result;
        if (TextUtils.equals(openType, OpenType.TOUCH_ID.name())) {
            result = DataCompatHelper.getFingerCode();
        } else {
            result = DataCompatHelper.getGestureCode();
        }
        return result;
    }

    @JSMethod(uiThread = true)
    public void removeGestureErrorCountNative() {
        DataCompatHelper.setGestureErrorCount(0);
    }

    @JSMethod(uiThread = true)
    public void hideLoadingNative() {
        // This module is also subscribed, so the same event also reaches its own handleResultData.
        EventBus.getDefault().post(new MessageEvent(Constant.HTTP_SERVER_ERROR));
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        destroyResource();
    }

    /**
     * Unregistering here means the bus no longer delivers events to this module once its activity
     * is gone.
     */
    private void destroyResource() {
        mUniJSCallback = null;
        EventBus.getDefault().unregister(this);
        ActivityStacks.finishAll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull MessageEvent event) {
        // ThreadMode.MAIN delivers on the main thread, so the callback is invoked there.
        handleResultData(event.getCode(), event.getDetail());
    }

    private Class<?> getTarget(String openType) {
        if (TextUtils.equals(openType, OpenType.TOUCH_ID.name())) {
            return FingerActivity.class;
        }
        return GestureActivity.class;
    }

    private Class<?> getSetupTarget(String openType) {
        if (TextUtils.equals(openType, OpenType.TOUCH_ID.name())) {
            return FingerSetupActivity.class;
        }
        return GestureSetupActivity.class;
    }

    private void handleResultData(int msgType, String msgInfo) {
        LLog.logDebug("msgType: " + msgType + " ,msgInfo: " + msgInfo);
        // Every case returns silently when no callback is stored. Success replies add a "type"
        // key: "2" for the fingerprint cases and "3" for the gesture cases. Failure and fallback
        // replies have no type.
        switch (msgType) {
            case Constant.HTTP_OK: // 指纹验证成功
                if (mUniJSCallback == null) {
                    return;
                }
                JSONObject successData = Callback.success(msgInfo, "指纹验证成功");
                successData.put("type", "2");
                // invokeAndKeepAlive keeps the callback usable, so later events still reach
                // script.
                mUniJSCallback.invokeAndKeepAlive(successData);
                break;
            case Constant.HTTP_NO_CONTENT: // 指纹设置成功
                if (mUniJSCallback == null) {
                    return;
                }
                JSONObject settingData = Callback.success(msgInfo, "指纹设置成功");
                settingData.put("type", "2");
                mUniJSCallback.invokeAndKeepAlive(settingData);
                break;
            case Constant.HTTP_MULTIPLE_CHOICES: // 手势验证成功
                if (mUniJSCallback == null) {
                    return;
                }
                JSONObject gestLoginData = Callback.success(msgInfo, "手势验证成功");
                gestLoginData.put("type", "3");
                mUniJSCallback.invokeAndKeepAlive(gestLoginData);
                break;
            case Constant.HTTP_NOT_MODIFIED: // 手势设置成功
                if (mUniJSCallback == null) {
                    return;
                }
                JSONObject gestSetData = Callback.success(msgInfo, "手势设置成功");
                gestSetData.put("type", "3");
                mUniJSCallback.invokeAndKeepAlive(gestSetData);
                break;
            case Constant.HTTP_NOT_FOUND: // SOTER设置验证失败
                if (mUniJSCallback == null) {
                    return;
                }
                // The failure reply carries code "0" with the event detail as data.
                mUniJSCallback.invokeAndKeepAlive(Callback.failure(msgInfo, "设置/验证失败"));
                LLog.logError("maybe finish page, setup failed.");
                break;
            case Constant.HTTP_NOT_ACCEPTABLE:
            case Constant.HTTP_REQUEST_TIMEOUT:
                if (mUniJSCallback == null) {
                    return;
                }
                // HTTP_NOT_ACCEPTABLE maps to "QS001" and HTTP_REQUEST_TIMEOUT to "QS002"; both
                // carry the password or SMS login message.
                String code = (msgType == Constant.HTTP_NOT_ACCEPTABLE ? "QS001" : "QS002");
                mUniJSCallback.invokeAndKeepAlive(Callback.buildResult(code, msgInfo, "密码或短信验证码登录"));
                LLog.logError("pwd or sms login.");
                break;
            default:
                // Unknown codes are only logged, and the callback is not invoked.
                LLog.logError("invalid msgType: " + msgType + " ,msgInfo: " + msgInfo);
                break;
        }
    }

}
