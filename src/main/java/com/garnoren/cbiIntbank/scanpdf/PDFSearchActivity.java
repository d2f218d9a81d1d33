/*
 * Lets the user pick up to three PDF files found on external storage and returns their paths to
 * the caller. Once storage permission is held, a background thread scans a fixed set of folders
 * into fileList, sorts it by time string in descending order and posts MSG_SEARCH_DONE. The
 * handler then fills the adapter and closes the progress dialog on the main thread. Each tap
 * toggles an item's selected flag and mirrors the change into selectedPaths. Confirm sends
 * selectedPaths back under "paths" with RESULT_OK.
 */
package com.garnoren.cbiIntbank.scanpdf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.FileUtil;
import com.fennoria.library.utils.LLog;
import com.fennoria.library.utils.MPermissionUtil;
import com.fennoria.library.utils.ViewHelper;
import com.fennoria.library.widget.SingleDialog;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.scanpdf.bean.PDFFileInfo;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PDFSearchActivity extends BaseCompatActivity {

    private PDFAdapter adapter;

    private View emptyView;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;

    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored there.
     */
    private static final int REQUEST_CODE_PERMISSION = 99;
    private static final int MSG_SEARCH_DONE = 1;

    // 缓存扫描到的PDF文件信息
    @NonNull
    private final List<PDFFileInfo> fileList = new ArrayList<>();

    // 需要访问的权限
    @NonNull
    private final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Holds paths in the order they were selected, kept in step with the selected flags in
     * fileList and handed back as the result.
     */
    @NonNull
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    /**
     * Created while the activity is constructed on the main thread, so messages posted from the
     * scan thread are handled where the adapter and dialog may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEARCH_DONE:
                    refreshList();
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 权限不足提示
     */
    private void showPermissionDeniedDialog() {
        // 对话框
        SingleDialog dialog = new SingleDialog.
                Builder(this)
                .setTitle(getString(R.string.str_tip))
                .setContent(getString(R.string.lack_warning))
                .setButtonText(getString(R.string.confirm))
                .setCancelable(false)
                .build();
        // Passes finish as the dialog callback, so the screen ends rather than staying on a list
        // it cannot fill.
        dialog.setCallback(this::finish);
        dialog.show();
    }

    /**
     * dismiss等待对话框
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field lets both the search-done message and onDestroy call this without
            // double-dismissing.
            progressDialog = null;
        }
    }

    /**
     * 跟踪扫描目标文件
     * @param dirPath 文件路径
     */
    private void scanDirectory(String dirPath, boolean recursive) {
        // Runs on the scan thread and appends to fileList. With recursive true it recurses into
        // every subdirectory; with false it reads only direct children. Matching ignores case, so
        // "A.PDF" counts.
        LLog.logDebug("search target file: " + dirPath);
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            LLog.logError("search target file not exist.");
            return;
        }
        if (!dirFile.isDirectory()) {
            LLog.logError("search target not dir.");
            return;
        }
        // listFiles returns null when the folder cannot be read; that case is logged and treated
        // like an empty folder.
        File[] searchFiles = dirFile.listFiles();
        if (null == searchFiles) {
            LLog.logError("search files null.");
            return;
        }
        for (File file : searchFiles) {
            if (file.isDirectory()) {
                if (recursive) {
                    scanDirectory(file.getPath(), recursive);
                }
            }
            else {
                if (file.getName().toLowerCase().endsWith(".pdf")){
                    PDFFileInfo fileInfo = createFileInfo(file);
                    fileList.add(fileInfo);
                    LLog.logInfo("pdf: " + fileInfo.getPath());
                }
            }
        }
    }

    /**
     * 构造PDF文档信息
     * @param file 文件
     * @return PDF文档信息
     */
    private static PDFFileInfo createFileInfo(File file) {
        // Every new entry starts unselected. Its time string becomes the sort key in searchFiles.
        PDFFileInfo fileInfo = new PDFFileInfo();
        fileInfo.setName(file.getName());
        fileInfo.setPath(file.getPath());
        fileInfo.setSize(file.length());
        fileInfo.setSelected(false);
        fileInfo.setTime(FileUtil.getFileTime(file));
        return fileInfo;
    }

    /**
     * 搜索PDF文件
     */
    private void searchFiles() {
        // The finally block posts MSG_SEARCH_DONE even if a scan throws, so the main thread still
        // closes the dialog and shows whatever was found.
        try {
            // 根目录
            String root = Environment.getExternalStorageDirectory().toString() + File.separator;
            // The storage root is read only one level deep, while Download below it is walked
            // through all subfolders. The remaining app folders are again read one level deep.
            scanDirectory(root, false);

            // 下载目录及子目录
            String downloadDir = root + "Download/";
            scanDirectory(downloadDir, true);

            // 微信文档目录
            String weChatDocDir = root + "Android/data/com.tencent.mm/MicroMsg/Download/";
            String weChatDocDir2 = root + "tencent/MicroMsg/Download/";
            scanDirectory(weChatDocDir, false);
            scanDirectory(weChatDocDir2, false);

            // QQ文档目录
            String qqDocDir = root + "Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/";
            String qqDocDir2 = root + "tencent/QQfile_recv/";
            scanDirectory(qqDocDir, false);
            scanDirectory(qqDocDir2, false);

			// QQ浏览器
            String qqBrowserDir = root + "/QQBrowser/editcopyfiles/";
			scanDirectory(qqBrowserDir, false);
		
            // list 按照时间倒序排序
            Collections.sort(fileList, (a, b) -> b.getTime().compareTo(a.getTime()));
        } finally {
            // 页面可能已销毁，handler 已被置空
            Handler currentHandler = handler;
            if (currentHandler != null) {
                currentHandler.sendEmptyMessage(MSG_SEARCH_DONE);
            }
        }
    }

    /**
     * Walks the whole list on each tap; onItemClick compares the result with the limit of three.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < fileList.size(); i++) {
            PDFFileInfo fileInfo = fileList.get(i);
            if (fileInfo.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 设置扫描结果列表
     */
    private void setupRecyclerView() {
        // The adapter starts without data; refreshList fills it from fileList once the scan
        // reports back.
        adapter = new PDFAdapter(null);
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        recyclerView.addItemDecoration(new LineDecoration(this, 1f));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // This runs before the scan starts, so fileList is still empty here and the empty view
        // shows until MSG_SEARCH_DONE arrives.
        refreshList();
        adapter.setOnItemClickListener(this::onItemClick);
    }

    /**
     * position is used directly as an index into fileList, so the adapter's rows must stay in
     * fileList's order.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        PDFFileInfo fileInfo = fileList.get(position);
        // 点击切换
        if (!fileInfo.isSelected()) {
            // 达到上限
            if (countSelected() >= 3) {
                // Example: after rows 0, 2 and 5 are selected, a tap on row 7 only shows this
                // toast. Row 7 can be chosen once one of the three is tapped again.
                Toast.makeText(this, "一次最多可选择3个文件", Toast.LENGTH_SHORT).show();
                return;
            }
            // The path is recorded before the flag flips. Deselecting removes the first equal path
            // string, which keeps selectedPaths matching the flags.
            selectedPaths.add(fileInfo.getPath());
        }
        else {
            selectedPaths.remove(fileInfo.getPath());
        }
        fileInfo.setSelected(!fileInfo.isSelected());
        // The same object is written back, and only that row is re-bound, which redraws its radio
        // icon through PDFAdapter.convert.
        fileList.set(position, fileInfo);
        this.adapter.notifyItemChanged(position);
    }

    private void initTitleBar() {
        // 设置状态栏透明
        ViewHelper.setStatusBarTransparent(this);

        findViewById(R.id.title_back).setOnClickListener(this::onBackClick);
        // Looked up here because onCreate calls setupRecyclerView next, and that method needs the
        // view.
        recyclerView = findViewById(R.id.ap_rv_pdf);
        // 标题
        ((TextView) findViewById(R.id.title_name)).setText(R.string.title_search);
        ((TextView) findViewById(R.id.title_func)).setText(R.string.confirm);
        ViewHelper.show(findViewById(R.id.title_func));
        findViewById(R.id.title_func).setOnClickListener(this::onConfirmClick);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onConfirmClick(View v) {
        // 是否有选择
        if (selectedPaths.isEmpty()) {
            // A confirm tap with nothing selected does nothing, so the caller never receives an
            // empty list.
            return;
        }
        // 返回路径数组
        Intent intent = new Intent();
        intent.putStringArrayListExtra("paths", selectedPaths);
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdfsearch);
        initTitleBar();
        setupRecyclerView();
        // Runs last because the search reports back into refreshList, which needs the adapter and
        // empty view set up just before.
        checkPermissions();
    }

    private void checkPermissions() {
        if (MPermissionUtil.checkPermissionsGranted(this, permissions))
            startSearch();
        else {
            // Only the permissions still missing are requested; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, MPermissionUtil.getDeniedPermissions(this, permissions).toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * The dialog is shown on the main thread before the scan thread starts, so the done message
     * finds it there to dismiss.
     */
    private void startSearch() {
        // 显示等待对话框
        showProgressDialog();
        // 开始扫描PDF文件
        new Thread(this::searchFiles).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        handler.removeMessages(MSG_SEARCH_DONE);
        // Clearing the handler makes searchFiles, which checks for null, skip posting once the
        // activity is gone.
        handler = null;
    }

    /**
     * 权限请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_CODE_PERMISSION:
                // On success, the same search starts as when permission was already held;
                // otherwise the blocking dialog is shown.
                if (MPermissionUtil.verifyPermissionResults(grantResults))
                    startSearch();
                else
                    showPermissionDeniedDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新扫描文件列表
     */
    private void refreshList() {
        // When nothing was found only the empty view is set, and the adapter's data is left as it
        // is.
        if (fileList.isEmpty()) {
            adapter.setEmptyView(emptyView);
        }
        else {
            adapter.setList(fileList);
        }
    }

    /**
     * 显示等待对话框
     */
    private void showProgressDialog() {
        // Neither back nor an outside touch cancels it, so it stays until the scan's done message
        // or onDestroy dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.str_searching));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
