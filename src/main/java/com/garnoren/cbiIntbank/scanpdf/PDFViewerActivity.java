/*
 * Shows one PDF from the path passed in the intent, titled with the passed file name or a
 * fallback. When check_remind is true, a more button toggles a tips view, and tapping that tip
 * finishes with RESULT_OK. Back and the title back button finish with RESULT_CANCELED. onDestroy
 * recycles the PDF view unless it is already recycled.
 */
package com.garnoren.cbiIntbank.scanpdf;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.library.base.BaseCompatActivity;
import com.fennoria.library.utils.ViewHelper;
import com.garnoren.cbiIntbank.R;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * 返回 0 代表取消 -1 代表点击了提示框
 */
public class PDFViewerActivity extends BaseCompatActivity {

    // 文件路径
    public static final String EXTRA_FILE_PATH = "file_path";
    // 文件名称
    public static final String EXTRA_FILE_NAME = "file_name";
    // 检查提醒
    public static final String EXTRA_CHECK_REMIND = "check_remind";

    // pdf阅读器
    private PDFView pdfView;
    // 提示框
    private View tipsView;

    private void onTitleBackClick(View view) {
        onBackPressed();
    }

    private void onMoreClick(View view) {
        // This listener is attached only when remind is true, which is also the only case where
        // tipsView is looked up.
        ViewHelper.toggleVisibility(tipsView);
    }

    private void onTipsClick(View view) {
        // 点击隐藏
        ViewHelper.hide(tipsView);
        // 返回并关闭当前窗口
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, R.anim.slide_out_left);
    }

    private void loadPdf(String path) {
        // Pages scroll vertically from page 0, with double-tap zoom, annotation rendering and
        // spacing of 8 between pages.
        pdfView.fromFile(new File(path))
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .spacing(8)
                .load();
    }

    @Override
    public void onBackPressed() {
        // The title back button routes here too, so every exit except the tip returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.activity_pdfviewer);

        // 设置状态栏透明
        ViewHelper.setStatusBarTransparent(this);

        // 获取参数
        pdfView = findViewById(R.id.apv_sfv_pdf);
        String filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        String fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        // remind defaults to false, which keeps the more button hidden and leaves tipsView unset.
        boolean remind = getIntent().getBooleanExtra(EXTRA_CHECK_REMIND, false);

        // 标题
        ((TextView) findViewById(R.id.title_name)).setText(TextUtils.isEmpty(fileName) ? "文件浏览" : fileName);
        // 返回
        findViewById(R.id.title_back).setOnClickListener(this::onTitleBackClick);
        // 更多
        if (remind) {
            ImageView moreView = findViewById(R.id.title_func);
            moreView.setImageDrawable(getDrawable(R.drawable.icon_more));
            ViewHelper.show(moreView);
            tipsView = findViewById(R.id.apv_sfv_tips);
            moreView.setOnClickListener(this::onMoreClick);
            tipsView.setOnClickListener(this::onTipsClick);
        }

        // 加载文件
        loadPdf(filePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling is skipped when the view has already released its resources.
        if (!pdfView.isRecycled()) {
            pdfView.recycle();
        }
    }
}
