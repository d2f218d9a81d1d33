/*
 * Opens a secure password keyboard from script calls and streams what the user types back to the
 * web page through a kept-alive callback. Each open method sets the cipher type and checks that
 * its key arguments are present, answering with a failed status if they are not. It then hands the
 * argument array to basicInit, which builds and shows the keyboard for the edit id and attaches
 * the text watcher. Every text change posts a delayed task that reads the edit's text, cipher
 * text, length and digest and sends them through the callback stored by the last open. The
 * manager, webview, id, callback id and result object are shared fields, so each open replaces
 * those of the previous one.
 */
package com.fennoria.features;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import androidx.annotation.Keep;

import cn.passguard.PassGuardEdit;
import cn.passguard.PassGuardManager;
import cn.passguard.doAction;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class PGKeyboardFeature extends StandardFeature {

    /**
     * Set by basicInit and used for every callback; getLicense also reads the license asset
     * through it, so it must be set before getLicense runs.
     */
    private IWebview iWebview;
    private PassGuardManager passGuardManager;
    private String id;
    /**
     * Handler on the thread that created this feature; clearKeyboard drops every task still
     * pending on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Callback id from index 0 of the last open call; all input reports go to it.
     */
    private String CallBackID;
    /**
     * Cached license text; it stays empty until the asset has been read once successfully.
     */
    private String license;

    static {
        // Loads the native PassGuard library when the class is first loaded, before any keyboard
        // call can run.
        System.loadLibrary("PassGuard");
    }

    /**
     * 回调结果
     */
    private JSONObject result;

    /**
     * 加密类型
     */
    private Type type;

    /**
     * Chosen by each open method; handleInputContent picks the cipher-text call from it.
     */
    enum Type {
        MD5, AES, RSAAES, SM2, SM3, SM4
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires once per edit, so each keystroke or deletion queues its own report.
            handleInput();
        }
    };

    private void handleInput() {
        // Deferred by 30 ms instead of being read inside the watcher; typing three characters
        // quickly queues three reports, and each reads the edit's state at the moment it runs.
        mHandler.postDelayed(this::handleInputContentSafely, 30L);
    }

    private void handleInputContentSafely() {
        try {
            handleInputContent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取输入内容
     */
    private void handleInputContent() throws JSONException {
        // The read uses the id field as it is when the delayed task runs, and basicInit
        // overwrites that field.
        PassGuardEdit passGuardEdit = passGuardManager.c.get(id);
        // When the edit is empty this stays {} and is still sent, so an emptied field is reported
        // with payload "{}".
        JSONObject payload = new JSONObject();
        if (passGuardEdit.getLength() != 0) {
            // 文本
            payload.put("text", passGuardManager.getText(id));
            // 密文
            if (type == Type.AES) {
                payload.put("cipherText", passGuardManager.getOutput1(id));
            } else if (type == Type.MD5) {
                payload.put("cipherText", passGuardManager.getMD5(id));
            } else if (type == Type.RSAAES) {
                payload.put("cipherText", passGuardManager.c.get(id).getRSAAESCiphertext());
            } else if (type == Type.SM2) {
                payload.put("cipherText", passGuardManager.c.get(id).getSM2Ciphertext());
            } else if (type == Type.SM4) {
                payload.put("cipherText", passGuardManager.c.get(id).getSM4Ciphertext());
            }
            payload.put("length", passGuardEdit.getLength());
            payload.put("md5", passGuardEdit.getMD5());
        }
        // The payload goes out as a JSON string, not a nested object. The result object is the one
        // created by the open call and is reused, so its keys are overwritten on every report.
        result.put("payload", payload.toString());
        result.put("status", true);
        result.put("message", "成功");
        // The keep-alive flag is true, so one open can deliver many reports through the same
        // callback.
        JSUtil.execCallback(iWebview, CallBackID, result, JSUtil.OK, true);
    }

    /**
     * MD5加密
     */
    @Deprecated
    public String openMD5Keyboard(IWebview pWebview, JSONArray array) {
        this.result = new JSONObject();
        this.type = Type.MD5;
        // No keys are passed here; the cipher text later comes from getMD5.
        basicInit(array, pWebview, null, null, null);
        return null;
    }

    /**
     * RSAAES加密
     */
    @Deprecated
    public String openRSAAESKeyboard(IWebview pWebview, JSONArray array) {
        this.result = new JSONObject();
        this.type = Type.RSAAES;

        // Index 0 is the callback id, 10 the symmetric cipher key and 11 the RSA public key;
        // basicInit reads the remaining indexes.
        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        String publicKey = array.optString(11, "");
        // Both keys are required; if either is missing the callback gets status false and no
        // keyboard opens.
        if (TextUtils.isEmpty(cipherKey) || TextUtils.isEmpty(publicKey)) {
            try {
                result.put("status", false);
                result.put("message", "无加密因子和RSA加密公钥");
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", e.toString());
            }
            return null;
        }
        basicInit(array, pWebview, cipherKey, publicKey, null);
        return null;
    }

    /**
     * AES加密
     */
    public String openAESKeyboard(IWebview pWebview, JSONArray array) {
        this.result = new JSONObject();
        this.type = Type.AES;

        CallBackID = array.optString(0);
        String cipherKey = array.optString(10);
        Activity activity = pWebview.getActivity();
        if (activity != null) {
            // Only AES locks the activity to portrait, and it does so before the key check, so the
            // lock stays even when the key is missing.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (TextUtils.isEmpty(cipherKey)) {
            try {
                result.put("status", false);
                result.put("message", "无加密因子");
                // Unlike the other open methods, this failure callback is not kept alive.
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, false);
            } catch (JSONException e) {
                Log.i("", e.toString());
            }
            return null;
        }
        basicInit(array, pWebview, cipherKey, null, null);
        return null;
    }

    /**
     * SM2加密
     */
    @Deprecated
    public String openSM2Keyboard(IWebview pWebview, JSONArray array) {
        this.result = new JSONObject();
        this.type = Type.SM2;

        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        // Here index 11 holds the SM2 key, which is passed on as the ECC key.
        String eccKey = array.optString(11, "");
        if (TextUtils.isEmpty(eccKey) || TextUtils.isEmpty(cipherKey)) {
            try {
                result.put("status", false);
                result.put("message", "无加密因子和SM2公钥");
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", e.toString());
            }
            return null;
        }
        basicInit(array, pWebview, cipherKey, null, eccKey);
        return null;
    }

    /**
     * SM4加密
     */
    @Deprecated
    public String openSM4Keyboard(IWebview pWebview, JSONArray array) {
        this.result = new JSONObject();
        this.type = Type.SM4;

        CallBackID = array.optString(0);
        String cipherKey = array.optString(10, "");
        // SM4 needs only the symmetric key at index 10.
        if (TextUtils.isEmpty(cipherKey)) {
            try {
                result.put("status", false);
                result.put("message", "无加密因子");
                JSUtil.execCallback(pWebview, CallBackID, result, JSUtil.OK, true);
            } catch (JSONException e) {
                Log.i("", e.toString());
            }
            return null;
        }
        basicInit(array, pWebview, cipherKey, null, null);
        return null;
    }

    /**
     * Reads indexes 0 to 9: callback id, edit id, number pad, reorder mode, max length, three
     * flags and two regexes. It then configures and shows a new keyboard for that id. For example,
     * [cb, pwd1] gives a full keyboard with reorder mode 1, at most 100 characters, outside
     * touches and key feedback on, and no regex checks.
     */
    private void basicInit(JSONArray array, IWebview pWebview, String cipherKey, String publicKey, String eccKey) {
        this.iWebview = pWebview;
        // Read again here so that MD5, which skips its own read, also gets its callback id.
        CallBackID = array.optString(0);
        // Overwrites the id of any earlier keyboard; later input reads use this one.
        id = array.optString(1);
        boolean useNumberPad = array.optBoolean(2, false);
        int reorder = array.optInt(3, 1);
        int maxLength = array.optInt(4, 100);
        boolean EditTextAlwaysShow = array.optBoolean(5, false);
        boolean WatchOutside = array.optBoolean(6, true);
        boolean ButtonPress = array.optBoolean(7, true);
        String MatchRegex = array.optString(8);
        String InputRegex = array.optString(9);

        passGuardManager = PassGuardManager.c();
        passGuardManager.d(iWebview.getActivity());
        // getLicense depends on iWebview, which is assigned just above.
        PassGuardEdit.setLicense(getLicense());
        PassGuardEdit.setNO_OFF(true);
        passGuardManager.newPassGuard(id);
        passGuardManager.EditTextAlwaysShow(id, EditTextAlwaysShow); // EditText 始终带密码框
        passGuardManager.setWatchOutside(id, WatchOutside); // 触摸外部关闭
        passGuardManager.setButtonPress(id, ButtonPress); // 打开按键震动和声音
        passGuardManager.setMaxLength(id, maxLength); // 设置EditText的最大长度
        passGuardManager.useNumberPad(id, useNumberPad); // 使用9宫格  false全键盘
        passGuardManager.setReorder(id, reorder); // 乱序方式
        // Empty or null keys are skipped, so the MD5 path sets none of them.
        if (!TextUtils.isEmpty(cipherKey)) {
            passGuardManager.setCipherKey(id, cipherKey); // 对称加密因子
        }
        if (!TextUtils.isEmpty(publicKey)) {
            passGuardManager.c.get(id).setPublicKey(publicKey);// RSA加密公钥。
        }
        if (!TextUtils.isEmpty(eccKey)) {
            passGuardManager.setEccKey(id, eccKey); // ECC加密公钥。
        }
        if (!TextUtils.isEmpty(MatchRegex)) {
            passGuardManager.setMatchRegex(id, MatchRegex); // 密码复杂度校验正则表达式
        }
        if (!TextUtils.isEmpty(InputRegex)) {
            passGuardManager.setInputRegex(id, InputRegex); // 输入限制正则表达式
        }
        // All options are applied before the keyboard is initialised and started.
        passGuardManager.initPassGuardKeyBoard(id);
        passGuardManager.StartPassGuardKeyBoard(id);
        // The watcher is added after the keyboard starts and is removed when this keyboard hides,
        // so reports stop once it closes.
        passGuardManager.c.get(id).addTextChangedListener(this.textWatcher);
        final String editId = id;
        passGuardManager.c.get(id).setKeyBoardHideAction(new doAction() {
            @Override
            public void a() {
                // The edit of this open, whatever a later open has set the id field to.
                passGuardManager.c.get(editId).removeTextChangedListener(PGKeyboardFeature.this.textWatcher);
            }
        });
    }

    /**
     * Depends on the manager created by an earlier open call. Index 0 names the edit to test
     * against the match regex given at index 8 when it was opened.
     */
    public boolean checkMatch(IWebview pWebview, JSONArray array) {
        String EditId = array.optString(0);
        return passGuardManager.checkMatch(EditId);
    }

    public void clearKeyboard(IWebview pWebview, JSONArray array) {
        // A local id: the field that input reads use stays on the open keyboard.
        String id = array.optString(0);
        // Only acts on an id the manager knows; unknown ids leave every edit untouched.
        if (passGuardManager.hasPassGuard(id)) {
            passGuardManager.c.get(id).m();
        }
        // Drops every pending input report, including those for other ids, so no stale text is
        // sent after clearing.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void hideKeyboard(IWebview pWebview, JSONArray array) {
        // Stops all keyboards at once; the array is not read, so no single keyboard can be chosen.
        if (passGuardManager.hasKeyBoardShowing()) {
            passGuardManager.StopPassGuardKeyBoardAll();
        }
    }

    @Override
    public void dispose(String appid) {
        // Destroys every edit the manager holds when the app is disposed; there are none if no
        // keyboard was opened.
        if (passGuardManager == null) return;
        Iterator<Map.Entry<String, PassGuardEdit>> iterator = passGuardManager.c.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PassGuardEdit> next = iterator.next();
            String id = next.getKey();
            passGuardManager.destory(id);
        }
    }

    /**
     * Reads the license asset once and keeps it in the license field. A failed read returns null
     * and leaves the cache empty, so the next call tries again.
     */
    public String getLicense() {
        if (!TextUtils.isEmpty(license)) {
            return license;
        }
        try {
            InputStream is = iWebview.getContext().getAssets().open("microdone.lsc");
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            int read;
            // Copies one byte at a time until end of stream; toString then decodes the bytes with
            // the platform default charset.
            while ((read = is.read()) != -1) {
                bao.write(read);
            }
            return license = bao.toString();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
        return null;
    }
}
