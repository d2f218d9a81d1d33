/*
 * Checks the PDF search page under Robolectric through Host: each test seeds files under external
 * storage with put, opens the page by a call to ScanPdfFilesFeature or PdfViewerWXModule, waits in
 * scanned for the scan to end, and lays out the list. Rows are then picked with click, the title
 * button confirms, and the host's last reply is checked. Permissions are answered through the
 * host, granted ahead by grant, or refused through onRequestPermissionsResult.
 */
package com.garnoren.cbiIntbank.scanpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.host.Host;
import com.fennoria.host.HostRunner;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.scanpdf.bean.PDFFileInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(HostRunner.class)
public class PDFSearchActivityTest {

    /**
     * Root of every seeded file and of the expected paths in the replies.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * time is a day digit plus a clock time, appended to the year and month fixed in the pattern,
     * so "3 10:00" gives day 3 at 10:00 and only days 1 to 9 fit. size is the number of zero bytes
     * written, e.g. 2048 shows as "2.00KB".
     */
    private File put(String path, String time, int size) throws Exception {
        File f = new File(root, path);
        // Nested paths such as "tencent/QQfile_recv/y/f.pdf" need their folders first, because
        // Files.write does not create them.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        // Set after the write, since writing stamps the current time; the newest-first order
        // checks rest on these times.
        f.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-05-0" + time).getTime());
        return f;
    }

    /**
     * Granting both up front lets the page skip its request; the other tests answer through the
     * host or refuse.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Waits for the scan thread, then lays the list out. */
    private static RecyclerView scanned(Activity page) throws Exception {
        // Takes the newest dialog as the progress dialog, so this must run right after the page
        // starts. It polls up to 500 times with 10 ms sleeps (about 5 s), idling the main looper
        // each round so that results posted by the scan thread run and the dialog can close.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView rv = page.findViewById(R.id.ap_rv_pdf);
        // Until the RecyclerView is measured and laid out, no holders are bound and
        // findViewHolderForAdapterPosition returns null.
        lay(rv);
        return rv;
    }

    private static void click(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Laid out again so that rebound rows show the changed pick state.
        lay(rv);
    }

    private static void lay(RecyclerView rv) {
        // 4000 px of height fits every row these tests create, so every position gets a bound
        // holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
    }

    private static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, so the order checked is the list order rather than the
        // on-screen order.
        for (PDFFileInfo info : ((PDFAdapter) rv.getAdapter()).getData()) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void featureListsStoragePdfsNewestFirstAndGetsPickedFiles() throws Exception {
        // The days set the expected order: d (5), e (4), B (3), c (2), a (1). notes.txt is not a
        // PDF. f.pdf, though newest, lies below QQfile_recv and is left out, while
        // Download/x/d.pdf is found. B.PDF shows that the extension is matched without regard to
        // case.
        File a = put("a.pdf", "1 10:00", 10);
        put("B.PDF", "3 10:00", 2048);
        put("notes.txt", "6 10:00", 1);
        put("sub/deep.pdf", "6 10:00", 1);   // root is not searched in depth
        put("Download/c.pdf", "2 10:00", 1);
        File d = put("Download/x/d.pdf", "5 10:00", 1);
        put("tencent/QQfile_recv/e.pdf", "4 10:00", 1);
        put("tencent/QQfile_recv/y/f.pdf", "6 10:00", 1);
        Host host = Host.open();
        host.call("ScanPdfFilesFeature", "openOtherAppFile", "[\"cb1\"]");
        host.answerPermissions(true);
        Activity page = host.startPage();
        RecyclerView rv = scanned(page);
        assertEquals(Arrays.asList("d.pdf", "e.pdf", "B.PDF", "c.pdf", "a.pdf"), names(rv));
        // Position 2 is B.PDF, the 2048-byte file, and its time is shown with seconds added.
        View row = rv.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("2.00KB", ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
        assertEquals("2024-05-03 10:00:00", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());

        // Picks a.pdf (position 4) before d.pdf (position 0); the reply's files array keeps this
        // pick order, not the list order.
        click(rv, 4);
        click(rv, 0);
        Host.tap(page.findViewById(R.id.title_func));
        host.finishPage(page);
        // The feature replies with an int status and a payload that is itself a JSON string
        // holding "files"; callbackId echoes "cb1" from the call's argument array.
        JSONObject result = (JSONObject) host.lastReply().data;
        assertEquals("cb1", host.lastReply().callbackId);
        assertEquals(1, result.getInt("status"));
        // org.json writes "/" as "\/", so the replace makes the array comparable to plain paths.
        assertEquals("[\"" + a.getPath() + "\",\"" + d.getPath() + "\"]",
                new JSONObject(result.getString("payload")).getJSONArray("files").toString().replace("\\/", "/"));
    }

    @Test
    public void atMostThreePickedAndModuleGetsPickOrder() throws Exception {
        // Days 1 to 4 make the list p4, p3, p2, p1, so position 0 is p4 and position 3 is p1.
        for (int i = 1; i <= 4; i++) {
            put("Download/p" + i + ".pdf", i + " 10:00", 1);
        }
        grant();
        Host host = Host.open();
        host.call("PdfViewerWXModule", "openFileSearchNative");
        Activity page = host.startPage();
        RecyclerView rv = scanned(page);
        Host.tap(page.findViewById(R.id.title_func));   // nothing picked: stays
        assertFalse(page.isFinishing());
        // p2, p4 and p3 fill the three places, so the fourth click, on p1, is refused with a toast
        // and p1 stays unpicked.
        click(rv, 2);
        click(rv, 0);
        click(rv, 1);
        click(rv, 3);
        assertEquals("一次最多可选择3个文件", ShadowToast.getTextOfLatestToast());
        assertFalse(((PDFAdapter) rv.getAdapter()).getData().get(3).isSelected());
        click(rv, 0);   // unpick frees a place
        // p1 takes the place freed by p4, so the reply lists p2, p3, p1: the order of the picks
        // still held.
        click(rv, 3);
        Host.tap(page.findViewById(R.id.title_func));
        host.finishPage(page);
        // The module replies with a fastjson object whose code is the string "1" and whose data is
        // a list of paths.
        com.alibaba.fastjson.JSONObject reply = (com.alibaba.fastjson.JSONObject) host.lastReply().data;
        assertEquals("1", reply.getString("code"));
        String dir = new File(root, "Download").getPath() + "/";
        assertEquals(Arrays.asList(dir + "p2.pdf", dir + "p3.pdf", dir + "p1.pdf"), reply.get("data"));
    }

    @Test
    public void emptyStorageShowsEmptyView() throws Exception {
        grant();
        Host host = Host.open();
        host.call("PdfViewerWXModule", "openFileSearchNative");
        RecyclerView rv = scanned(host.startPage());
        assertTrue(((PDFAdapter) rv.getAdapter()).hasEmptyView());
        // With no files the adapter shows the single empty-view row, so exactly one child is laid
        // out.
        assertEquals(1, rv.getChildCount());
    }

    @Test
    public void refusedPermissionShowsDialogThatClosesPage() {
        Host host = Host.open();
        host.call("PdfViewerWXModule", "openFileSearchNative");
        Activity page = host.startPage();
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        // -1 is PackageManager.PERMISSION_DENIED for each permission asked; the test expects a
        // dialog to show.
        page.onRequestPermissionsResult(99, asked, new int[]{-1, -1});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the dialog's button is expected to finish the page.
        dialog.findViewById(com.fennoria.library.R.id.ds_button).performClick();
        assertTrue(page.isFinishing());
    }
}
