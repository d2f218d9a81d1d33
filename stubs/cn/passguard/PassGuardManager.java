/*
 * Stand-in for the PassGuard secure keyboard SDK's manager (cn.passguard.PassGuardManager): keeps
 * the input fields by id. The keyboard stays behind its licence, which the stand-in refuses
 * (see PassGuardEdit).
 */
package cn.passguard;

import android.app.Activity;
import android.text.InputFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PassGuardManager {

    private static PassGuardManager instance;
    /** Fields by id; callers iterate it while destroying. */
    public final Map<String, PassGuardEdit> c = new ConcurrentHashMap<>();
    private Activity activity;

    public static synchronized PassGuardManager c() {
        if (instance == null) {
            instance = new PassGuardManager();
        }
        return instance;
    }

    public void d(Activity activity) {
        this.activity = activity;
    }

    public void newPassGuard(String id) {
        c.put(id, new PassGuardEdit(activity));
    }

    public boolean hasPassGuard(String id) {
        return c.containsKey(id);
    }

    public void destory(String id) {
        c.remove(id);
    }

    // keyboard look and key options: no keyboard is drawn and no cipher engine is carried here
    public void EditTextAlwaysShow(String id, boolean show) {
    }

    public void setWatchOutside(String id, boolean watch) {
    }

    public void setButtonPress(String id, boolean press) {
    }

    public void useNumberPad(String id, boolean numberPad) {
    }

    public void setReorder(String id, int reorder) {
    }

    public void setCipherKey(String id, String key) {
    }

    public void setEccKey(String id, String key) {
    }

    public void setInputRegex(String id, String regex) {
    }

    public void setMaxLength(String id, int maxLength) {
        c.get(id).setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setMatchRegex(String id, String regex) {
        c.get(id).matchRegex = regex;
    }

    public void initPassGuardKeyBoard(String id) {
        c.get(id).initPassGuardKeyBoard();
    }

    /** Shows the keyboard of a field set up past its licence. */
    public void StartPassGuardKeyBoard(String id) {
        PassGuardEdit edit = c.get(id);
        edit.showing = edit.initialised;
    }

    public boolean hasKeyBoardShowing() {
        for (PassGuardEdit edit : c.values()) {
            if (edit.showing) return true;
        }
        return false;
    }

    public void StopPassGuardKeyBoardAll() {
        for (PassGuardEdit edit : c.values()) {
            if (edit.showing && edit.hideAction != null) edit.hideAction.a();
            edit.showing = false;
        }
    }

    public boolean checkMatch(String id) {
        PassGuardEdit edit = c.get(id);
        return edit.matchRegex == null || edit.getText().toString().matches(edit.matchRegex);
    }

    public String getText(String id) {
        return c.get(id).getText().toString();
    }

    public String getMD5(String id) {
        return c.get(id).getMD5();
    }

    public String getOutput1(String id) {
        throw new UnsupportedOperationException("no cipher engine in the stand-in");
    }
}
