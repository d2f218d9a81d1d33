/*
 * Binds each PDFFileInfo to an item_pdf row: its name, its size formatted by FileUtil, its time
 * string, and a radio icon that shows the selected flag. Selection is changed elsewhere and
 * becomes visible when a row is bound again.
 */
package com.garnoren.cbiIntbank.scanpdf;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.library.utils.FileUtil;
import com.garnoren.cbiIntbank.R;
import com.garnoren.cbiIntbank.scanpdf.bean.PDFFileInfo;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class PDFAdapter extends BaseQuickAdapter<PDFFileInfo, BaseViewHolder> {

    public PDFAdapter(@Nullable List<PDFFileInfo> data) {
        super(R.layout.item_pdf, data);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, PDFFileInfo entity) {
        // A null entry leaves the recycled row's views showing whatever they held before.
        if (entity == null) {
            return;
        }
        // 设置各属性值
        helper.setText(R.id.tv_name, entity.getName());
        helper.setText(R.id.tv_size, FileUtil.formatFileSize(entity.getSize()));
        helper.setText(R.id.tv_time, entity.getTime());
        // 设置是否已被选中
        if (entity.isSelected()) {
            // Both branches set the background explicitly, because a recycled holder would
            // otherwise keep the previous row's icon.
            helper.getView(R.id.img_select).setBackgroundResource(R.drawable.icon_radio_active);
        }
        else {
            helper.getView(R.id.img_select).setBackgroundResource(R.drawable.icon_radio_normal);
        }
    }

}
