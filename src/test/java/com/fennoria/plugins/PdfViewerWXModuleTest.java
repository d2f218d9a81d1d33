/*
 * Opens the PDF viewer through PdfViewerWXModule with a JSON options object and checks the page it
 * starts. It covers the path handed on, the title, the tips view revealed by the title's function
 * button, and the replies. A second call with only a path shows the default title with no function
 * button, and leaving by back adds no reply.
 */
package com.fennoria.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.garnoren.cbiIntbank.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class PdfViewerWXModuleTest {

    @Test
    public void viewerTitledWithNameAndTipsClickGivesCode1() {
        Host host = Host.open();
        host.call("PdfViewerWXModule", "openFileViewerNative",
                "{\"filePath\":\"file:///sdcard/a.pdf\",\"fileName\":\"a.pdf\",\"checkRemind\":true}");
        Activity page = host.startPage();
        assertEquals("/sdcard/a.pdf", page.getIntent().getStringExtra("file_path"));
        assertEquals("a.pdf", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
        View tips = page.findViewById(R.id.apv_sfv_tips);
        Host.tap(page.findViewById(R.id.title_func));
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        // Clicking the tips view and finishing the page yields a reply with code "1".
        host.finishPage(page);
        assertEquals("1", ((JSONObject) host.lastReply().data).getString("code"));

        // No name: the default title, no tips button; the back arrow closes the page and sends nothing.
        host.call("PdfViewerWXModule", "openFileViewerNative", "{\"filePath\":\"/sdcard/b.pdf\"}");
        Activity plain = host.startPage();
        assertEquals("文件浏览", ((TextView) plain.findViewById(R.id.title_name)).getText().toString());
        assertEquals(View.GONE, plain.findViewById(R.id.title_func).getVisibility());
        Host.tap(plain.findViewById(R.id.title_back));
        assertTrue(plain.isFinishing());
        host.finishPage(plain);
        // Still one reply in total, so closing by back sent none.
        assertEquals(1, host.replies().size());
    }
}
