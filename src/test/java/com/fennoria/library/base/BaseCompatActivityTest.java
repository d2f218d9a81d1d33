/*
 * Starts a BaseCompatActivity through QuickSignWXModule calls, after the phone number and page
 * type are set, and follows its lifecycle. The page registers on the default EventBus when
 * started, shows a LoadingDialog with the given text, and hides it on hideLoadingNative.
 * closeSoterPageNative finishes it, and it unregisters once the host finishes it.
 */
package com.fennoria.library.base;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.fennoria.library.R;
import com.fennoria.library.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class BaseCompatActivityTest {

    @Test
    public void loadingGoesOnA500AndCloseFinishesTrackedPages() {
        Host host = Host.open();
        host.call("QuickSignWXModule", "setCellPhoneNative", "[\"86\",\"13800138000\"]");
        host.call("QuickSignWXModule", "openSoterPageNative", "[\"GESTURE\"]");
        BaseCompatActivity page = (BaseCompatActivity) host.startPage();
        assertTrue(EventBus.getDefault().isRegistered(page));

        page.showLoading("登录中");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog && loading.isShowing());
        assertEquals("登录中", ((TextView) loading.findViewById(R.id.dl_text)).getText().toString());

        // The module call dismisses the same dialog instance the page showed, without going
        // through the page.
        host.call("QuickSignWXModule", "hideLoadingNative");
        assertFalse(loading.isShowing());

        host.call("QuickSignWXModule", "closeSoterPageNative");
        assertTrue(page.isFinishing());
        // Registration is checked again only after host.finishPage, not right after isFinishing
        // becomes true.
        host.finishPage(page);
        assertFalse(EventBus.getDefault().isRegistered(page));
    }
}
